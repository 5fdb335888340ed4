package com.velbevik.view.component;

import android.view.View;
import android.widget.ToggleButton;

/**
 * Two toggle buttons used as a pair of tabs: exactly one of them is on. The first tab is the
 * POI one on the search screen and the kilometres one in the settings.
 */
public class TabToggle {

    private final ToggleButton first;

    private final ToggleButton second;

    public TabToggle(ToggleButton first, ToggleButton second) {
        this.first = first;
        this.second = second;
    }

    /**
     * @param firstSelected true turns the first tab on and the second off, false the reverse
     */
    public void setSelected(boolean firstSelected) {
        first.setChecked(firstSelected);
        second.setChecked(!firstSelected);
    }

    public void setPoiSelected(boolean poiSelected) {
        setSelected(poiSelected);
    }

    public void setFirstListener(View.OnTouchListener listener) {
        first.setOnTouchListener(listener);
    }

    public void setSecondListener(View.OnTouchListener listener) {
        second.setOnTouchListener(listener);
    }

    public void setPoiTouchListener(View.OnTouchListener listener) {
        setFirstListener(listener);
    }

    public void setStreetTouchListener(View.OnTouchListener listener) {
        setSecondListener(listener);
    }

    public void setFirstLabel(String label) {
        setLabel(first, label);
    }

    public void setSecondLabel(String label) {
        setLabel(second, label);
    }

    private static void setLabel(ToggleButton button, String label) {
        button.setTextOn(label);
        button.setTextOff(label);
        button.setText(label);
    }
}
