/*
 * Auto-complete field that manages its own end compound drawable. init loads the clear icon and
 * adds a text watcher that shows the icon while there is text and forwards each change.
 * onTouchEvent treats touches over the icon's area as presses of it. Clearing goes through
 * setText, so the watcher hides the icon and notifies the text listener before the clean-button
 * listener runs.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Text field with suggestions (places), and a clear button at its end that shows while the field
 * holds text: a tap on it empties the field and tells the clean-button listener.
 */
public class EditTextAutoCompleteTVMtrip extends AppCompatAutoCompleteTextView {

    /**
     * Told after each change of the text.
     */
    public interface OnTextChangeListener {
        void afterTextChanged(Editable text);
    }

    private View.OnClickListener cleanBtnListener;

    private OnTextChangeListener textChangeListener;

    private Drawable cleanIcon;

    public EditTextAutoCompleteTVMtrip(Context context) {
        super(context);
        init();
    }

    public EditTextAutoCompleteTVMtrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditTextAutoCompleteTVMtrip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Bounds must be set here, because setCompoundDrawables draws the icon with its bounds as
        // given; for 24 px text the icon is 36 by 36 px.
        cleanIcon = ContextCompat.getDrawable(getContext(), android.R.drawable.ic_menu_close_clear_cancel);
        if (cleanIcon != null) {
            int size = (int) (getTextSize() * 1.5f);
            cleanIcon.setBounds(0, 0, size, size);
        }
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every change, including setText and a picked suggestion, so the icon
                // always follows the current length.
                showCleanButton(s.length() > 0);
                if (textChangeListener != null) {
                    textChangeListener.afterTextChanged(s);
                }
            }
        });
        // Matches the icon to any text present when construction ends; an empty field also loses
        // any end drawable set in XML.
        showCleanButton(getText().length() > 0);
    }

    public void setCleanBtnOnClickListener(View.OnClickListener listener) {
        cleanBtnListener = listener;
    }

    public void setOnTextChange(OnTextChangeListener listener) {
        textChangeListener = listener;
    }

    private void showCleanButton(boolean show) {
        Drawable[] drawables = getCompoundDrawables();
        // Keeps the start, top and bottom drawables and swaps only the end slot.
        setCompoundDrawables(drawables[0], drawables[1], show ? cleanIcon : null, drawables[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable end = getCompoundDrawables()[2];
        // The hit area is the icon's width measured in from the right padding, over the full
        // height; it exists only while the icon is shown and the field is enabled.
        if (end != null && isEnabled()
                && event.getX() >= getWidth() - getPaddingRight() - end.getBounds().width()) {
            // The text is cleared on release inside the area, wherever the press began.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                setText("");
                if (cleanBtnListener != null) {
                    cleanBtnListener.onClick(this);
                }
            }
            // Every event in the icon area is consumed, so super never sees it and the field does
            // not take focus or move its cursor there.
            return true;
        }
        return super.onTouchEvent(event);
    }
}
