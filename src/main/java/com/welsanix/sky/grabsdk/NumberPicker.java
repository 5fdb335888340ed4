/*
 * A quantity control that inflates the numberpicker layout into itself and wires the minus and
 * plus images to one shared count. Each click changes the count, rewrites the text view and
 * reports the new value to the listener. All three constructors run the same setup.
 */
package com.welsanix.sky.grabsdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class NumberPicker extends LinearLayout {
    /**
     * Count shared by both click handlers; it starts at 1 and getNumber returns it.
     */
    int number = 1;
    TextView currentNumberView;
    ImageView plusSignView;
    ImageView minusSignView;
    private NumberPicker.NumberPickerListner listner;

    public NumberPicker(Context context) {
        super(context);
        initViews();
    }
    public NumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Set this before the first click, since updateControls calls the listener on every change.
     */
    public void setListner(NumberPickerListner listner){
        this.listner = listner;
    }

    private void initViews(){
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.numberpicker, this);

        currentNumberView= (TextView) findViewById(R.id.current_number);
        plusSignView = (ImageView) findViewById(R.id.plus_sign);
        minusSignView = (ImageView) findViewById(R.id.minus_sign);

        // At zero a click leaves the count unchanged but still refreshes the text and notifies the
        // listener.
        minusSignView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(number >0){ // Minimum quantity is zero
                    number--;
                }
                updateControls();
            }
        });

        plusSignView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                number++;
                updateControls();
            }
        });
    }

    private void updateControls(){
        currentNumberView.setText(Integer.toString(number));
        listner.onNumberChanged(number);
    }

    public int getNumber(){
        return number;
    }

    public interface NumberPickerListner{
        void onNumberChanged(int number);
    }
}
