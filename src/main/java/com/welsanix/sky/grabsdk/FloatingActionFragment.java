/*
 * Builds a RelativeLayout-based floating action button menu: one open/close button rotates and
 * reveals a column of action buttons, their text labels and a tinted backdrop. setupView inflates
 * either a custom or the default layout, collects the action buttons and labels found inside the
 * fab_container_grid GridLayout, and restyles them from Grab's styles. On the first pre-draw it
 * records how far each action button sits from the open/close button and parks every button there,
 * hidden. Each click on the open/close button then builds and plays one AnimatorSet that slides,
 * fades and rotates everything together, and it flips isExpanded.
 */
package com.welsanix.sky.grabsdk;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.GridLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.b.a.a;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Material styled FAB menu
 *
 */

public class FloatingActionFragment extends RelativeLayout {
    private Context mContext = null;

    private int mFabLayoutId = 0;
    private int mFabOpenCloseButtonId = 0;
    private FloatingActionButton mOpenCloseActionButton;
    /**
     * Vertical distance from the open/close button to each action button, kept in the same order
     * as mActionButtonList; it stays null until the first pre-draw pass fills it.
     */
    private List<Float>                   mActionButtonVertOffsets;
    private List<FloatingActionButton>    mActionButtonList;
    private List<TextView>                mTextViewList;
    /**
     * Flipped by the open/close click handler after each animation starts; onTouchEvent also reads
     * it to decide whether this layout swallows touches.
     */
    private boolean isExpanded = false;
    /**
     * Guards setupView so it runs only once, even though the chained constructors and
     * onFinishInflate all call it.
     */
    private boolean isSetup;

    private a mAirportTextDrawable;

    /**
     * Zero means no colour has been chosen yet, and getBackgroundAnimators then picks one the next
     * time it runs.
     */
    private int mModalBackgroundColor               = 0;
    /**
     * Runs when the expand animation starts; it must make the views VISIBLE first, because
     * setInitialOffsets or an earlier collapse left them GONE and GONE views would not show the
     * slide and fade.
     */
    private Animator.AnimatorListener mExpandAnimatorListner = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart( Animator animator ) {
            for( Iterator<FloatingActionButton> floatingActionButtonIterator = mActionButtonList.iterator(); floatingActionButtonIterator.hasNext(); ) {
                FloatingActionButton floatingActionButton = floatingActionButtonIterator.next();
                floatingActionButton.setVisibility(View.VISIBLE);
            }
            for( Iterator<TextView> textViewIterator = mTextViewList.iterator(); textViewIterator.hasNext(); ) {
                TextView textView = textViewIterator.next();
                textView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAnimationCancel( Animator animator ) {
        }

        @Override
        public void onAnimationEnd( Animator animator ) {
        }

        @Override
        public void onAnimationRepeat( Animator animator ) {
        }
    };
    /**
     * Runs when the collapse animation ends; it sets the views GONE so that after a collapse they
     * leave the layout and no longer take taps.
     */
    private Animator.AnimatorListener mCollapseAnimatorListner = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart( Animator animator ) {
        }

        @Override
        public void onAnimationCancel( Animator animator ) {
        }

        @Override
        public void onAnimationEnd( Animator animator ) {
            for( Iterator<FloatingActionButton> floatingActionButtonIterator = mActionButtonList.iterator(); floatingActionButtonIterator.hasNext(); ) {
                FloatingActionButton floatingActionButton = floatingActionButtonIterator.next();
                floatingActionButton.setVisibility(View.GONE);
            }
            for( Iterator<TextView> textViewIterator = mTextViewList.iterator(); textViewIterator.hasNext(); ) {
                TextView textView = textViewIterator.next();
                textView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onAnimationRepeat( Animator animator ) {
        }
    };
    private static final String TRANSLATION_Y = "translationY";
    private static final String ALPHA         = "alpha";
    private static final String ROTATION      = "rotation";

    /**
     * Instantiates a new Material floating action menu.
     *
     * @param context the context
     */
    public FloatingActionFragment(Context context) {
        // Each constructor chains down to the three-argument one, which already calls setupView;
        // the repeated setupView calls here return at once because isSetup is set.
        this(context, null);
        this.mContext = context;

        setupView(context);
    }

    public FloatingActionFragment(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.mContext = context;

        setupView(context);
    }

    public FloatingActionFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;

        setupView(context);
    }

    /**
     * <p>Set modal background color.</p>
     *
     * @param color the color
     */
    public void setModalBackgroundColor(final int color) {
        mModalBackgroundColor = color;
        // The new colour is not painted here; it takes effect when the next expand or collapse
        // builds its background animator.
        invalidate();
    }

    public void setModalBackgroundColorResource(final int colorResource){
        mModalBackgroundColor = getResources().getColor( colorResource );
        invalidate();
    }

    public int getModalBackgroundColor(){
        return mModalBackgroundColor;
    }

    /**
     * Linear search of the collected action buttons only; returns the first button with a matching
     * id, or null if none matches. The open/close button is never in this list.
     */
    public FloatingActionButton getFABByResId(int resId){
        FloatingActionButton floatingActionButton = null;

        for(FloatingActionButton searchActionButton : mActionButtonList){
            if(searchActionButton.getId() == resId){
                floatingActionButton = searchActionButton;
                break;
            }
        }

        return floatingActionButton;
    }

    /**
     * Same linear search over the collected labels; returns null when no label has that id.
     */
    public TextView getFABTextByResId(int resId){
        TextView fabTextView = null;

        for(TextView searchTextView : mTextViewList){
            if(searchTextView.getId() == resId){
                fabTextView = searchTextView;
                break;
            }
        }

        return fabTextView;
    }

    /**
     * Stores the ids that setupView reads when it inflates; setupView works only once, so these
     * ids have an effect only if they are set before that run.
     */
    public void setCustomLayout(int layout, int fabOpenClose){
        mFabLayoutId = layout;
        mFabOpenCloseButtonId = fabOpenClose;
    }

    @Override
    protected void onFinishInflate() {
        // Calls setupView before the superclass hook; when isSetup is already true, this call does
        // nothing.
        setupView(getContext());

        super.onFinishInflate();
    }

    public void setupView(final Context context) {
        if(isSetup)
            return;
        isSetup = true;

        View inflatedView = null;

        // A custom layout is used only when its id is non-zero; the open/close button is then
        // looked up by the custom id.
        if(mFabLayoutId != 0){
            inflatedView = LayoutInflater.from(context).inflate(mFabLayoutId, this, true);
            mOpenCloseActionButton = (FloatingActionButton) inflatedView.findViewById(mFabOpenCloseButtonId);
        }

        if(inflatedView == null) {
            // Falls back to the built-in layout and its fab_open_button whenever no custom layout
            // was inflated.
            inflatedView = LayoutInflater.from(context).inflate(R.layout.fab_fragment, this, true);
            mOpenCloseActionButton = (FloatingActionButton) inflatedView.findViewById(R.id.fab_open_button);
        }

        if(inflatedView instanceof ViewGroup) {
            mActionButtonList = new ArrayList<FloatingActionButton>();
            mTextViewList     = new ArrayList<TextView>();
            // Whichever layout was inflated must contain a GridLayout with the id
            // fab_container_grid, because this cast and the later calls on it depend on it.
            final ViewGroup layoutWrapper = (GridLayout) findViewById(R.id.fab_container_grid);
            // The layout editor's preview skips the search and the restyling, so both lists stay
            // empty there.
            if(!layoutWrapper.isInEditMode()){
                searchForFABsAndTextViews( layoutWrapper );
            }
            // View positions are only known after layout, so offsets are measured in the first
            // pre-draw pass; the listener removes itself so that later frames do not reset the
            // buttons.
            layoutWrapper.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            layoutWrapper.getViewTreeObserver().removeOnPreDrawListener(this);
                            setInitialOffsets();
                            return true;
                        }
                    });
        }

        if (mOpenCloseActionButton != null) {
            mOpenCloseActionButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The animation chosen depends on the state before the flip, so a click while
                    // expanded collapses and the state then becomes false.
                    if (!isExpanded) {
                        expandActions();
                    } else {
                        collapseActions();
                    }
                    isExpanded = !isExpanded;
                }
            });
        }
        invalidate();
        requestLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While expanded, the layout consumes every touch that reaches it, so taps on the backdrop
        // do not fall through to views below; when collapsed it lets them pass.
        return isExpanded;
    }

    public void checkForDisabledFABButtons(){
        // Walks backwards so that removing an element does not shift the indices still left to
        // visit. Disabled buttons and labels are hidden and dropped, which keeps them out of later
        // animations.
        for(int fab = mActionButtonList.size()-1; fab >= 0; --fab){
            if(!mActionButtonList.get(fab).isEnabled()){
                mActionButtonList.get(fab).setVisibility(GONE);
                mActionButtonList.remove(fab);
            }
        }

        for(int fabText = mTextViewList.size()-1; fabText >= 0; --fabText){
            if(!mTextViewList.get(fabText).isEnabled()){
                mTextViewList.get(fabText).setVisibility(GONE);
                mTextViewList.remove(fabText);
            }
        }
    }

    public void expandActions() {
        AnimatorSet animatorSet = new AnimatorSet();
        // Only an initial capacity: with 3 buttons and 3 labels it reserves 10, while 6 + 3 + 1 +
        // 1 = 11 animators are added and the list grows as needed.
        ArrayList<Animator> animators = new ArrayList<Animator>(mActionButtonList.size() * 3 + 1);

        getActionButtonAnimators(false, animators);
        getFabAnimators(false, animators);
        getTextViewAnimators(false, animators);
        getBackgroundAnimators(false, animators);

        animatorSet.playTogether(animators);
        animatorSet.addListener(mExpandAnimatorListner);
        animatorSet.start();
    }

    public void collapseActions() {
        AnimatorSet animatorSet = new AnimatorSet();
        ArrayList<Animator> animators = new ArrayList<Animator>(mActionButtonList.size() * 3 + 1);

        getActionButtonAnimators(true, animators);
        getFabAnimators(true, animators);
        getTextViewAnimators(true, animators);
        getBackgroundAnimators(true, animators);

        animatorSet.playTogether(animators);
        animatorSet.addListener(mCollapseAnimatorListner);
        animatorSet.start();
    }

    /**
     * Slides from the resting position (0) back down by the stored offset, which puts the button
     * over the open/close button.
     */
    private Animator createCollapseAnimator(View view, float offset) {
        return ObjectAnimator.ofFloat(view,
                TRANSLATION_Y,
                0,
                offset)
                .setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
    }

    /**
     * The reverse of the collapse slide: it starts stacked on the open/close button and ends at
     * the button's laid-out position.
     */
    private Animator createExpandAnimator(View view, float offset) {
        return ObjectAnimator.ofFloat(view,
                TRANSLATION_Y,
                offset,
                0)
                .setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
    }

    /**
     * Fades from fully opaque to transparent; the delay lets a fade begin after its slide is
     * already under way.
     */
    private Animator createFadeAnimator(View view, int duration, int startDelay){
        Animator fadeAnimator = ObjectAnimator.ofFloat(view, ALPHA, 1, 0).setDuration(duration);
        fadeAnimator.setStartDelay(startDelay);
        return fadeAnimator;
    }

    /**
     * Takes the id of a duration resource rather than a duration, and resolves it here.
     */
    private Animator createShowAnimator(View view, int animTime){
        return ObjectAnimator.ofFloat(view,
                ALPHA,
                0.0f, 1.0f
        ).setDuration(getResources().getInteger(animTime));
    }

    private void getActionButtonAnimators(boolean isCollapsing, ArrayList<Animator> animators){
        // Offsets are paired with buttons by position, so this needs mActionButtonVertOffsets
        // built by setInitialOffsets from the same list before any expand or collapse.
        Iterator<Float> offsetIterator = mActionButtonVertOffsets.iterator();
        for (FloatingActionButton fab : mActionButtonList)
        {
            Float offset = offsetIterator.next();
            if (!isCollapsing) {
                    animators.add(createExpandAnimator(fab, offset));
                animators.add(createShowAnimator(fab, android.R.integer.config_shortAnimTime));
            } else {
                animators.add(createCollapseAnimator(fab, offset));
                // On collapse the buttons slide for the medium time, but their fade waits the
                // short time and then lasts the short time, so they vanish as they reach the
                // open/close button.
                animators.add(createFadeAnimator(fab, getResources().getInteger(android.R.integer.config_shortAnimTime), getResources().getInteger(android.R.integer.config_shortAnimTime)));
            }
        }
    }

    private void getFabAnimators(boolean isCollapsing, ArrayList<Animator> animators){
        // A 45-degree turn on expand and the same turn undone on collapse, over the medium
        // duration.
        animators.add((!isCollapsing) ?
                ObjectAnimator.ofFloat(mOpenCloseActionButton, ROTATION, 0, 45).setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime)) :
                ObjectAnimator.ofFloat(mOpenCloseActionButton, ROTATION, 45, 0).setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime)));
    }

    private void getTextViewAnimators(boolean isCollapsing, ArrayList<Animator> animators){
        for (TextView tv : mTextViewList) {
            // Labels do not move; they fade in over the medium time or fade out at once over the
            // short time.
            animators.add(!isCollapsing ? createShowAnimator(tv, android.R.integer.config_mediumAnimTime) : createFadeAnimator(tv, getResources().getInteger(android.R.integer.config_shortAnimTime), 0));
        }
    }

    private void getBackgroundAnimators(boolean isCollapsing, ArrayList<Animator> animators){
        final View backgroundView = findViewById(R.id.fab_container_background);
        // Resolved lazily and then cached in the field, so later calls and setModalBackgroundColor
        // override it.
        if(mModalBackgroundColor == 0){
            if(Grab.getGrabStyles().getGrabWebServiceModalActivityViewBackgroundColor() != 0){
                // Keeps the style colour's RGB but forces alpha 204 of 255; for example 0xFF112233
                // becomes 0xCC112233.
                mModalBackgroundColor = Color.argb(204,
                        Color.red(Grab.getGrabStyles().getGrabWebServiceModalActivityViewBackgroundColor()),
                        Color.green(Grab.getGrabStyles().getGrabWebServiceModalActivityViewBackgroundColor()),
                        Color.blue(Grab.getGrabStyles().getGrabWebServiceModalActivityViewBackgroundColor()));
            } else {
                mModalBackgroundColor = getResources().getColor(R.color.baf_background);
            }
        }
        // Transparent white, so the backdrop fades between nothing and the modal colour.
        int clearColor = Color.parseColor("#00FFFFFF");
        int colorFrom = (!isCollapsing) ? clearColor : mModalBackgroundColor;
        int colorTo = (!isCollapsing) ? mModalBackgroundColor : clearColor;
        animators.add( createBackgroundColorAnimatorAlt( backgroundView, colorFrom, colorTo ) );
    }

    /**
     * Interpolates hue, saturation, value and alpha separately rather than blending raw ARGB ints,
     * and paints the view's background on each frame.
     */
    private Animator createBackgroundColorAnimatorAlt( final View view, final int colorFrom, final int colorTo ) {
        final float[] from = new float[3],
                to   = new float[3];
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));

        Color.colorToHSV(colorFrom, from);
        Color.colorToHSV(colorTo, to);

        final int fromAlpha = Color.alpha(colorFrom);
        final int toAlpha = Color.alpha(colorTo);
        final float[] hsv = new float[3];

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Hue is interpolated as a plain number; transparent white converts to hue 0 and
                // saturation 0, so a collapse moves toward those values as it fades out.
                hsv[0] = from[0] + (to[0] - from[0])*animation.getAnimatedFraction();
                hsv[1] = from[1] + (to[1] - from[1])*animation.getAnimatedFraction();
                hsv[2] = from[2] + (to[2] - from[2])*animation.getAnimatedFraction();
                // Alpha is interpolated and rounded on its own, for example 0 to 204 at fraction
                // 0.5 gives 102.
                int alpha = fromAlpha + Math.round((toAlpha - fromAlpha) * animation.getAnimatedFraction());
                view.setBackgroundColor(Color.HSVToColor(alpha, hsv));
            }
        });

        return animator;
    }

    /**
     * Recursive depth-first walk that collects every action button and text label below the grid
     * and applies Grab's style colours, where a value of 0 means no colour is set.
     */
    private void searchForFABsAndTextViews(ViewGroup parentView){
        final int childCount = parentView.getChildCount();
        for (int currentTraverseIndex = 0; currentTraverseIndex <= childCount; currentTraverseIndex++)
        {
            View childView = parentView.getChildAt(currentTraverseIndex);
            if (childView instanceof ViewGroup) {
                searchForFABsAndTextViews((ViewGroup) childView);
            } else if (childView instanceof FloatingActionButton) {
                // Skips the open/close button: the default id when no custom id is set, otherwise
                // the custom id, so it is neither animated nor restyled as an action.
                if((mFabOpenCloseButtonId == 0 && childView.getId() == R.id.fab_open_button) || childView.getId() == mFabOpenCloseButtonId){
                    continue;
                }
                mActionButtonList.add((FloatingActionButton) childView);

                FloatingActionButton fab = (FloatingActionButton) childView;
                // The icon is tinted with SRC_IN, so its shape is kept and its pixels take the
                // style colour.
                if(Grab.getGrabStyles().getFabIconColor() != 0 && fab.getDrawable() != null){
                    fab.getDrawable().setColorFilter(Grab.getGrabStyles().getFabIconColor(), PorterDuff.Mode.SRC_IN);
                }
                if(Grab.getGrabStyles().getFabBackgroundColor() != 0) {
                    fab.setBackgroundTintList(ColorStateList.valueOf(Grab.getGrabStyles().getFabBackgroundColor()));
                }
            } else if (childView instanceof TextView){
                mTextViewList.add((TextView) childView);
                TextView fabTV = (TextView) childView;
                if(Grab.getGrabStyles().getFabLabelColor() != 0){
                    fabTV.setTextColor(Grab.getGrabStyles().getFabLabelColor());
                }
            }
        }
    }

    /**
     * Parks each action button exactly over the open/close button: if that button is at y=800 and
     * an action button at y=600, the offset is 200 and translationY 200 moves it down onto it.
     */
    private void setInitialOffsets(){
        mActionButtonVertOffsets = new ArrayList<Float>(mActionButtonList.size());
        for (FloatingActionButton fab : mActionButtonList)
        {
            Float initialOffset = mOpenCloseActionButton.getY() - fab.getY();
            mActionButtonVertOffsets.add(initialOffset);
            fab.setTranslationY(initialOffset);
            fab.setVisibility(View.GONE);
        }

        for (TextView tv : mTextViewList)
        {
            tv.setVisibility(View.GONE);
            // Alpha is set to 0 so that the first expand's 0-to-1 fade starts from fully
            // transparent.
            tv.setAlpha(0);
        }
    }

}
