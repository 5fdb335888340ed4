package com.velbevik.view;


public class BaseMtripActivity extends BaseMainMtripActivity {
}
