package com.velbevik.view.fragment.guide.nearby.page;

/**
 * One page of the "nearby" pager: the places of one subject around the user.
 */
public interface PageFragment {

    /**
     * The compass heading of the device, in degrees from north, or -1 when unknown.
     */
    void setHeading(float heading);
}
