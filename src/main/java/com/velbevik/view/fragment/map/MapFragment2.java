package com.velbevik.view.fragment.map;

import android.support.v4.app.Fragment;
public class MapFragment2 extends Fragment {
}
