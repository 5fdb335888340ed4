package com.velbevik.view;


public class BaseMainMtripActivity extends BaseParseActivity {
}
