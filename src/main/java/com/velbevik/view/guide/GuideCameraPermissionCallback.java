/*
 * Adapts the augmented reality button's when-enabled permission check to
 * GuideActivityFragment.checkAugmentedRealityPermissions, which requests missing permissions and
 * always answers false.
 */
package com.velbevik.view.guide;

import com.velbevik.view.component.OnClickWhenDisableButton;

final class GuideCameraPermissionCallback implements OnClickWhenDisableButton.OnClickWhenEnabledListener {

    private final GuideActivityFragment fragment;

    public GuideCameraPermissionCallback(GuideActivityFragment fragment) {
        this.fragment = fragment;
    }

    @Override public final boolean checkPermission() {
        return GuideActivityFragment.checkAugmentedRealityPermissions(fragment);
    }

}
