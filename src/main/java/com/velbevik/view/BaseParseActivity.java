package com.velbevik.view;


public class BaseParseActivity extends BaseInAppActivity {
}
