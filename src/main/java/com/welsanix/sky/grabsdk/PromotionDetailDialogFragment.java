/*
 * Shows a promotion's title and detail text from a RetailInventoryItem in a centered dialog
 * fragment. showPromotionDetail builds the fragment through the two-argument constructor and shows
 * it with the activity's fragment manager. That constructor copies both strings into the arguments
 * bundle, and onCreateView reads them only from there, so a fragment recreated through the empty
 * constructor still shows the same text. onResume sizes the window to a fraction of the display.
 */
package com.welsanix.sky.grabsdk;

import android.app.DialogFragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

public class PromotionDetailDialogFragment extends DialogFragment {

    private FragmentActivity				mFragmentActivity;

    private Resources				 		mResources;
    private RetailInventoryItem inventoryItem;

    public static void showPromotionDetail(RetailInventoryItem inventoryItem, FragmentActivity mFragmentActivity)
    {
        PromotionDetailDialogFragment addressDialogFragment = new PromotionDetailDialogFragment(mFragmentActivity, inventoryItem);
        addressDialogFragment.show(mFragmentActivity.getFragmentManager(), "");
    }
    
    /**
     * The empty constructor is the one the system uses to recreate the fragment, for example after
     * rotation; the title and detail shown are kept in the arguments, which it restores.
     */
    public PromotionDetailDialogFragment()
    {
    }

    /**
     * The activity, resources and item fields are set only here; a fragment the system recreates
     * has them null, which is why the view is built from the arguments instead.
     */
    public PromotionDetailDialogFragment(FragmentActivity mFragmentActivity, RetailInventoryItem inventoryItem)
    {

        this.mFragmentActivity = mFragmentActivity;
        this.inventoryItem = inventoryItem;
        this.mResources = mFragmentActivity.getResources();
        Bundle arguments = new Bundle();
        arguments.putString("retailPromotionTitle", inventoryItem.retailPromotionTitle);
        arguments.putString("retailPromotionDetail", inventoryItem.retailPromotionDetail);
        setArguments(arguments);
    }

    @Override
    public void onResume() {
        super.onResume();

        Window window = getDialog().getWindow();
        int screenHeight = window.getWindowManager().getDefaultDisplay().getHeight();
        int screenWidth = window.getWindowManager().getDefaultDisplay().getWidth();
        // Each dimension is divided by 10 in integer math before multiplying, so the window is
        // about 60% of the display height and 80% of its width: a 1080x1920 display gives 108 * 8
        // = 864 by 192 * 6 = 1152.
        int dialogHeight = (int)(screenHeight/10) * 6;
        int dialogWidth  = (int)(screenWidth/10)  * 8;

        window.setLayout(dialogWidth, dialogHeight);
        window.setGravity(Gravity.CENTER);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	// Do not display the title bar (containing dialog title and close button)
    	getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    	// Allows for closing dialog box by touching outside the pop-up dialog.
    	getDialog().setCanceledOnTouchOutside(true);
    	
        // Inflate the layout to use as dialog or embedded fragment
        View promotionDetailDialogView = inflater.inflate(R.layout.retail_promotion_detail_dialog, container,false);
        
        // A null or empty title or detail is shown as empty text.
        if(StringHelpers.isNullOrEmpty(getArguments().getString("retailPromotionTitle"))){
        	((StyledTextView)promotionDetailDialogView.findViewById(R.id.retail_promotion_detail_dialog_title)).setText("");
        } else {
        	((StyledTextView)promotionDetailDialogView.findViewById(R.id.retail_promotion_detail_dialog_title)).setText(getArguments().getString("retailPromotionTitle"));
        }
        if(StringHelpers.isNullOrEmpty(getArguments().getString("retailPromotionDetail"))){
        	((StyledTextView)promotionDetailDialogView.findViewById(R.id.retail_promotion_detail_dialog_detail)).setText("");
        } else {
        	((StyledTextView)promotionDetailDialogView.findViewById(R.id.retail_promotion_detail_dialog_detail)).setText(getArguments().getString("retailPromotionDetail"));
        }
        
        // The close view dismisses the dialog, as does a touch outside it.
        promotionDetailDialogView.findViewById(R.id.retail_promotion_detail_close_textview)
		.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                dismiss();
			}
		});
    	
        return promotionDetailDialogView;
    }

 }
