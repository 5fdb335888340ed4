package com.velbevik.view;


public class BaseFacebookActivity extends BaseMtripActivity {
}
