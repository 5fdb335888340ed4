/*
 * Base dialog fragment for point-of-interest screens whose top bar fades in as a parallax header
 * scrolls away. onCreate splits the theme colors into RGB parts, and initViews binds the bar
 * buttons and registers this fragment as the scroll listener. Each scroll event goes through
 * onScrollChanged to applyScrollColors, which rebuilds the banner background and the button text
 * colors from the scroll offset. Subclasses that return true from isParallaxDisabled skip all of
 * this scroll handling.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.component.ScrollViewParallaxAnim;
import com.velbevik.view.fragment.dialog.ResultDialogFragment;

public abstract class BasePoiFragment extends ResultDialogFragment implements ScrollViewParallaxAnim.OnScrollChangedListener {

    protected TextView backButton;
    protected TextView editButton;
    protected TextView shareButton;
    protected TextView   deleteButton;

    private ScrollView parallaxScrollView;
    private View bannerView;

    /**
     * ColorStateList takes the first state set that matches, so the empty set, which matches any
     * state, must stay last; every stateColors array below follows this order: pressed, disabled,
     * default.
     */
    protected int[][] stateColorStates = {
            new int[]{android.R.attr.state_pressed}, // pressed
            new int[]{-android.R.attr.state_enabled}, // disabled
            new int[]{}/* enabled */
    };
    /**
     * Red, green and blue parts of the bar colors, kept apart so applyScrollColors can recombine
     * them with a computed alpha.
     */
    protected int topBarRed,topBarGreen,topBarBlue;
    protected int shadowRed,shadowGreen,shadowBlue;
    protected int bottomBarRed,bottomBarGreen,bottomBarBlue;
    protected int pressedIconColor;
    protected int lightGreyColor;
    protected int darkGreyColor;

    public BasePoiFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context c = getActivity().getApplicationContext();

        /* Couleurs de la barre du haut, de l'ombre et de la barre du bas */
        int colorValue = AppUtils.getColor(c, R.color.TGTopBarBkgColor);
        // The shifts and masks drop the alpha byte of the packed ARGB int, because alpha is chosen
        // later from the scroll position.
        topBarRed = (colorValue >> 16) & 0xFF;  // Extraire la partie rouge
        topBarGreen = (colorValue >> 8) & 0xFF; // Extraire la partie verte
        topBarBlue = (colorValue) & 0xFF;  // Extraire la partie bleue


        colorValue = AppUtils.getColor(getActivity().getApplicationContext(), R.color.darkGreyColor_shadow);
        shadowRed = (colorValue >> 16) & 0xFF;  // Extraire la partie rouge
        shadowGreen = (colorValue >> 8) & 0xFF; // Extraire la partie verte
        shadowBlue = (colorValue) & 0xFF;  // Extraire la partie bleue


        colorValue = AppUtils.getColor(c, R.color.bottomBarTextIconColor);
        bottomBarRed = (colorValue >> 16) & 0xFF;  // Extraire la partie rouge
        bottomBarGreen = (colorValue >> 8) & 0xFF; // Extraire la partie verte
        bottomBarBlue = (colorValue) & 0xFF;  // Extraire la partie bleue

        pressedIconColor = AppUtils.getColor(c, R.color.bottomBarTextIconColor_pressed);
        lightGreyColor = AppUtils.getColor(c, R.color.ultraLightGreyColor);
        darkGreyColor = AppUtils.getColor(c, R.color.darkGreyColor);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    protected void initViews(View view) {
        view.findViewById(R.id.backBtn).setOnClickListener(clickView -> dismiss());
        // The view under parallaxId must be a ScrollViewParallaxAnim for this cast, but it is only
        // looked up when parallax is enabled.
        if (! isParallaxDisabled()){
            parallaxScrollView = (ScrollView) view.findViewById(R.id.parallaxId);
            ScrollViewParallaxAnim parallaxScrollView1 = (ScrollViewParallaxAnim) parallaxScrollView;
            parallaxScrollView1.setOnScrollChangedListener(this);
            parallaxScrollView1.setParallaxView(R.id.travelHeaderIV);
        }

        bannerView = view.findViewById(R.id.bannerPoiViewFL);
        // Returning true consumes every touch on the banner, so taps on it never reach the content
        // beneath; color 0 keeps it fully transparent until the first scroll.
        bannerView.setOnTouchListener( (block, event) -> true);
        bannerView.setBackgroundColor(0);

        backButton = (TextView) view.findViewById(R.id.backBtn);
        shareButton = (TextView) view.findViewById(R.id.shareBtn);
        editButton = (TextView) view.findViewById(R.id.editBtn);
        editButton.setVisibility(View.GONE);
        deleteButton = (TextView) view.findViewById(R.id.deleteBtn);

        if (! isParallaxDisabled()){
            int[] stateColors = { pressedIconColor, lightGreyColor, Color.WHITE };
            ColorStateList colorStateList = new ColorStateList(stateColorStates, stateColors);

            deleteButton.setTextColor(colorStateList);
            shareButton.setTextColor(colorStateList);
            editButton.setTextColor(colorStateList);
            backButton.setTextColor(colorStateList);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // applyScrollColors checks backButton for null, so a scroll event that arrives after this
        // point does nothing.
        backButton = null;
        editButton = null;
        shareButton = null;
        deleteButton = null;
        bannerView = null;
        parallaxScrollView = null;
        stateColorStates = null;
    }
    @Override
    public final void onScrollChanged(int poiScrollY) {
        applyScrollColors(poiScrollY);
    }

    protected void applyScrollColors(int poiScrollY) {
        if (isParallaxDisabled() || isActivityFinishing() || backButton == null){
            return;
        }
        // The fade spans four button heights. For example, with a 50 px button targetHeight is
        // 200, a scroll of 100 gives 100/200*255 = 127 as the banner alpha, and any scroll of 200
        // or more gives 255. With a zero height both float divisions are 0/0, and the NaN casts to
        // 0.
        int targetHeight = backButton.getHeight()*4;
        float percent = (Math.min(poiScrollY, targetHeight) / (float)targetHeight) * 255;
        int mixedAlpha = Math.max(0, Math.min(0xFF, (int) percent));

        // The icon ramp covers half that span, with the scroll clamped to at least 60. At a scroll
        // of 0 and alphaDiv2 100, it gives 60/100*255 = 153, so the white icons get alpha 255-153
        // = 102.
        int alphaDiv2 = targetHeight/2;
        float percent2 = (Math.min(Math.max(poiScrollY, 60), alphaDiv2) / (float)alphaDiv2) * 255;
        int mixedAlpha2 = Math.max(0, Math.min(0xFF, (int) percent2));

        if(bannerView != null){
            bannerView.setBackgroundColor( Color.argb(mixedAlpha, topBarRed, topBarGreen, topBarBlue));
        }

        int[] stateColors;
        ColorStateList colorStateList;
        // Below half opacity the icons stay white and fade as the ramp grows, never under alpha
        // 35; from banner alpha 127 on they take the bottom bar color.
        if(mixedAlpha<127){
            stateColors = new int[]{ pressedIconColor, lightGreyColor, Color.argb(Math.max(35, 255-mixedAlpha2), 255, 255, 255) };
            colorStateList = new ColorStateList(stateColorStates, stateColors);
        }else{
            // Here the ramp runs on the distance left to targetHeight, clamped to at least 60.
            // With targetHeight 200, a scroll of 100 gives 255 and an alpha of max(30, 0) = 30,
            // while a scroll of 200 gives 153 and an alpha of 102.
            mixedAlpha2 = Math.max(0, Math.min(0xFF, (int) ((Math.min(Math.max(targetHeight-poiScrollY, 60), alphaDiv2) / (float)alphaDiv2) * 255)));
            stateColors = new int[]{ pressedIconColor, lightGreyColor, Color.argb(Math.max(30, 255-mixedAlpha2), bottomBarRed, bottomBarGreen, bottomBarBlue) };
            colorStateList = new ColorStateList(stateColorStates, stateColors);
        }
        if(editButton != null){
            editButton.setTextColor(colorStateList);
        }
        if(shareButton != null){
            shareButton.setTextColor(colorStateList);
        }
        if(deleteButton != null){
            deleteButton.setTextColor(colorStateList);
        }
        if(backButton != null){
            backButton.setTextColor(colorStateList);
        }
    }

    /**
     * Hook for subclasses: returning true skips the parallax view lookup, the initial white colors
     * and every scroll color update.
     */
    protected boolean isParallaxDisabled() {
        return false;
    }

    /**
     * Format string with four %f placeholders, filled in order with pickup latitude, pickup
     * longitude, destination latitude and destination longitude.
     */
    protected final String lyftUrlTemplate = "https://lyft.com/ride?id=lyft&pickup[latitude]=%f&pickup[longitude]=%f&destination[latitude]=%f&destination[longitude]=%f";
}
