package com.velbevik.view.fragment.map;


public class BaseMapFragment extends MapFragment2 {
}
