package com.velbevik.view;

import android.support.v7.app.AppCompatActivity;
public class BaseInAppActivity extends AppCompatActivity {
}
