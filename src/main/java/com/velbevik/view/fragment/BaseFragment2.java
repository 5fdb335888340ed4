package com.velbevik.view.fragment;

import android.support.v4.app.Fragment;
public class BaseFragment2 extends Fragment {
}
