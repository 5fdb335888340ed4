/*
 * Shows a full-screen dialog, anchored to the bottom, that sums up an order before it is placed.
 * getInstance packs the store, gate, ready time, amounts and a warning flag into the arguments
 * Bundle. onCreateView reads them back, fills the layout, shows or hides the optional rows,
 * applies the colors from Grab.getGrabStyles(), and reads a cached "cursus" JSON file to decide
 * whether to show a VAT disclaimer. Both buttons dismiss the dialog first and then notify the
 * cancel or confirm listener if one is set. The listeners live only in fields, so they must be set
 * on the instance after getInstance.
 */
package com.welsanix.sky.grabsdk.GuestCheckout;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welsanix.sky.grabsdk.CursusData;
import com.welsanix.sky.grabsdk.Grab;
import com.welsanix.sky.grabsdk.R;
import com.welsanix.sky.grabsdk.StringHelpers;
import com.welsanix.sky.grabsdk.StyledTextView;
import com.welsanix.sky.grabsdk.Utils;
import com.welsanix.sky.grabsdk.util.format.CurrencyFormatter;

import org.json.JSONObject;

public class OrderConfirmationDialogFragment extends DialogFragment {
	private String _storeName;
	private String _nearestGate;
	private String _estimatedReadyTime;
	private double _subtotal;
	private double _taxes;
	private double _discount;
	private double _total;
	private boolean _showMultLocWarning;

	/**
	 * These listeners are not stored in the arguments Bundle, so a fragment the system recreates
	 * comes back with both null, and its buttons then only dismiss.
	 */
	private DialogCancelListener _cancelListener = null;
	private DialogConfirmListener _confirmListener = null;

	/**
	 * Each key written in getInstance is read back with the same key in onCreateView, so renaming
	 * one side alone loses that value.
	 */
	private static final String KEY_STORE_NAME = "KEY_STORE_NAME";
	private static final String KEY_NEAREST_GATE = "KEY_NEAREST_GATE";
	private static final String KEY_READY_TIME = "KEY_READY_TIME";
	private static final String KEY_SUBTOTAL = "KEY_SUBTOTAL";
	private static final String KEY_TAXES = "KEY_TAXES";
	private static final String KEY_DISCOUNT = "KEY_DISCOUNT";
	private static final String KEY_TOTAL = "KEY_TOTAL";
	private static final String KEY_SHOW_MULT_LOC_WARNING = "KEY_SHOW_MULT_LOC_WARNING";

	/**
	 * The values go through setArguments rather than fields so they survive the fragment being
	 * recreated. STYLE_NO_FRAME drops the standard dialog frame, so the layout draws its own
	 * chrome.
	 */
	public static OrderConfirmationDialogFragment getInstance(final String storeName,
	                                                          String nearestGate,
	                                                          String readyTime,
	                                                          double subtotal,
	                                                          double taxes,
	                                                          double discount,
	                                                          double total,
	                                                          final boolean shouldShowMultipleLocationsWarning) {
		final OrderConfirmationDialogFragment dialog = new OrderConfirmationDialogFragment();

		Bundle bundle = new Bundle();
		bundle.putString(KEY_STORE_NAME, storeName);
		bundle.putString(KEY_NEAREST_GATE, nearestGate);
		bundle.putString(KEY_READY_TIME, readyTime);
		bundle.putDouble(KEY_SUBTOTAL, subtotal);
		bundle.putDouble(KEY_TAXES, taxes);
		bundle.putDouble(KEY_DISCOUNT, discount);
		bundle.putDouble(KEY_TOTAL, total);
		bundle.putBoolean(KEY_SHOW_MULT_LOC_WARNING, shouldShowMultipleLocationsWarning);
		dialog.setArguments(bundle);
		dialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomProgressDialogNoDim);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// If no arguments were set, the strings stay null and every amount stays 0, so the
		// subtotal, tax and discount rows hide and the total shows 0.
		if (getArguments() != null) {
			_storeName = getArguments().getString(KEY_STORE_NAME);
			_nearestGate = getArguments().getString(KEY_NEAREST_GATE);
			_estimatedReadyTime = getArguments().getString(KEY_READY_TIME);
			_subtotal = getArguments().getDouble(KEY_SUBTOTAL);
			_taxes = getArguments().getDouble(KEY_TAXES);
			_discount = getArguments().getDouble(KEY_DISCOUNT);
			_total = getArguments().getDouble(KEY_TOTAL);
			_showMultLocWarning = getArguments().getBoolean(KEY_SHOW_MULT_LOC_WARNING);
		}
		View view = inflater.inflate(R.layout.dialog_order_confirmation, container, false);

		// A color of 0 means none is configured. Window.setStatusBarColor exists only from API 21,
		// hence the version check; the bar gets the pressed (darker) variant of the navigation
		// color.
		if (Grab.getGrabStyles().getNavigationControllerBackgroundColor() != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getDialog().getWindow().setStatusBarColor(Utils.getPressedColor(Grab.getGrabStyles().getNavigationControllerBackgroundColor()));
		}

		((StyledTextView) view.findViewById(R.id.txtConfirmationStore)).setText(_storeName);

		((StyledTextView) view.findViewById(R.id.txtNearestGate)).setText(StringHelpers.isNullOrEmpty(_nearestGate) ? "" : String.format(getResources().getString(R.string.dialog_order_confirmation_near_gate_format), _nearestGate));

		((StyledTextView) view.findViewById(R.id.txtEstimatedReady)).setText(String.format(getResources().getString(R.string.dialog_order_confirmation_estimated_ready_format), _estimatedReadyTime));

		// The multiple-locations warning shows only when the caller passed true.
		StyledTextView multipleLocations = (StyledTextView) view.findViewById(R.id.txtConfirmationMultLocations);
		if (_showMultLocWarning) {
			multipleLocations.setVisibility(View.VISIBLE);
		} else {
			multipleLocations.setVisibility(View.GONE);
		}

		View whenToOrderBox = view.findViewById(R.id.dialog_order_confirmation_when_should_order_box);
		View tooSoonBox = view.findViewById(R.id.dialog_order_confirmation_too_soon_box);
		// Exactly one of the two boxes is visible at a time, chosen by a global Grab setting
		// rather than by anything about this order.
		if (Grab.shouldShowWhenToOrderConfirmationMessage()) {
			whenToOrderBox.setVisibility(View.VISIBLE);
			tooSoonBox.setVisibility(View.GONE);
		} else {
			whenToOrderBox.setVisibility(View.GONE);
			tooSoonBox.setVisibility(View.VISIBLE);
		}

		// Used as a boolean: any nonzero value shows the VAT message further down.
		int showVATDisclaimer = 0;
		String vatDisclaimer = "";

		// Only the total is formatted with this symbol; subtotal, tax and discount use an empty
		// symbol.
		String currencySymbol = CursusData.retrieveCurrencySymbolForCurrentAirport();
		JSONObject cursusFile = null;

		// The disclaimer shows whenever currentAirport's grabDataCenter is not "US", compared
		// case-insensitively, and a missing field counts as "". For example "us" hides it and "EU"
		// shows euVATDisclaimer, which may itself be empty. Any failure to read or parse the file
		// is caught and leaves the flag at 0, so the message stays hidden.
		try {
			cursusFile = new JSONObject(CursusData.readFromFile(inflater.getContext(), "cursus"));
			if (cursusFile != null) {
				JSONObject currentAirport = cursusFile.optJSONObject("currentAirport");

				if (currentAirport != null) {
					if (!currentAirport.optString("grabDataCenter", "").equalsIgnoreCase("US")) {
						showVATDisclaimer = 1;
						vatDisclaimer = cursusFile.optString("euVATDisclaimer", "");
					}
				}
			}
		} catch (Exception vde) {
		}

		// setLevel(1) picks a level for level-list drawables. mutate() comes before setColorFilter
		// so the green tint applies only to this copy and not to other users of the same drawable
		// resource.
		Drawable dIconBtnCheck = getResources().getDrawable(R.drawable.icon_check_scaled_xsmall);
		dIconBtnCheck.setLevel(1);
		Rect r = dIconBtnCheck.getBounds();
		dIconBtnCheck.setBounds((int) Math.floor(r.left * .5), (int) Math.floor(r.top * .5), (int) Math.floor(r.right * .5), (int) Math.floor(r.bottom * .5));
		dIconBtnCheck.mutate().setColorFilter(getResources().getColor(R.color.primaryColor_green), PorterDuff.Mode.SRC_IN);

		// Same treatment as the check icon, but tinted red, for the "when not to order" line.
		Drawable dIconBtnX = getResources().getDrawable(R.drawable.icon_utility_dark_x_scaled_xsmall);
		dIconBtnX.setLevel(1);
		dIconBtnX.setBounds(0, 0, 4, 4);
		dIconBtnX.mutate().setColorFilter(getResources().getColor(R.color.primaryColor_red), PorterDuff.Mode.SRC_IN);

		StyledTextView txtWhenToOrder = (StyledTextView) view.findViewById(R.id.txtConfirmationWhenToOrder);
		txtWhenToOrder.setCompoundDrawablesWithIntrinsicBounds(dIconBtnCheck, null, null, null);
		// The 3 dp gap is converted to pixels for the current screen density.
		txtWhenToOrder.setCompoundDrawablePadding(Utils.convertDpToPixelInt(getContext(), 3));

		StyledTextView txtWhenToNotOrder = (StyledTextView) view.findViewById(R.id.txtConfirmationWhenNotToOrder);
		txtWhenToNotOrder.setCompoundDrawablesWithIntrinsicBounds(dIconBtnX, null, null, null);
		txtWhenToNotOrder.setCompoundDrawablePadding(Utils.convertDpToPixelInt(getContext(), 3));

		StyledTextView subTotalAmount = (StyledTextView) view.findViewById(R.id.txtSubtotalAmount);
		StyledTextView subtotalHeader = (StyledTextView) view.findViewById(R.id.txtSubtotalHeader);

		// The subtotal row only adds information when something sits between it and the total. For
		// example subtotal 10 with taxes 0 and discount 0 hides it, while subtotal 10 with taxes
		// 0.8 shows it.
		if (_subtotal > 0 && (_taxes > 0 || _discount > 0)) {
			subTotalAmount.setText(CurrencyFormatter.format(_subtotal,""));
			subTotalAmount.setVisibility(View.VISIBLE);
			subtotalHeader.setVisibility(View.VISIBLE);
		} else {
			subTotalAmount.setVisibility(View.GONE);
			subtotalHeader.setVisibility(View.GONE);
		}

		StyledTextView taxesAmount = (StyledTextView) view.findViewById(R.id.txtTaxAmount);
		StyledTextView taxesHeader = (StyledTextView) view.findViewById(R.id.txtTaxHeader);

		if (_taxes > 0) {
			taxesAmount.setText(CurrencyFormatter.format(_taxes,""));
			taxesAmount.setVisibility(View.VISIBLE);
			taxesHeader.setVisibility(View.VISIBLE);
		} else {
			taxesAmount.setVisibility(View.GONE);
			taxesHeader.setVisibility(View.GONE);
		}

		StyledTextView discountHeader = (StyledTextView) view.findViewById(R.id.txtDiscountHeader);
		StyledTextView discountAmount = (StyledTextView) view.findViewById(R.id.txtDiscountAmount);

		// A zero or negative discount hides both views.
		if (_discount > 0) {
			// The discount is shown negated, so 2.5 is formatted from -2.5.
			discountAmount.setText(CurrencyFormatter.format(_discount * -1d,""));
			discountHeader.setVisibility(View.VISIBLE);
			discountAmount.setVisibility(View.VISIBLE);
		} else {
			discountHeader.setVisibility(View.GONE);
			discountAmount.setVisibility(View.GONE);
		}

		// The total is written into the header view itself, as "Total " followed by the amount
		// with the airport currency symbol.
		StyledTextView totalAmount = (StyledTextView) view.findViewById(R.id.txtTotalHeader);
		totalAmount.setText(String.format("Total %s", CurrencyFormatter.format(_total,currencySymbol)));

		Button backButton = (Button) view.findViewById(R.id.btnConfirmationBack);
		// dismiss() runs before the listener, so the dialog closes whether or not a listener was
		// set.
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (_cancelListener != null) {
					_cancelListener.onDialogCancelled();
				}
			}
		});

		Button placeOrderButton = (Button) view.findViewById(R.id.btnConfirmationPlaceOrder);
		placeOrderButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (_confirmListener != null) {
					_confirmListener.onDialogConfirmed();
				}
			}
		});

		// Applies the decision made from the cursus file above.
		TextView txtVATMessage = (TextView) view.findViewById(R.id.txtVATMessage);
		if (showVATDisclaimer != 0) {
			txtVATMessage.setVisibility(View.VISIBLE);
			txtVATMessage.setText(vatDisclaimer);
		} else {
			txtVATMessage.setVisibility(View.GONE);
		}

		// A highlight color of 0 means unset, and the layout's own color is kept.
		if (Grab.getGrabStyles().getGrabHighlightedTextColor() != 0) {
			((TextView) view.findViewById(R.id.txtConfirmationTitle)).setTextColor(Grab.getGrabStyles().getGrabHighlightedTextColor());
			((TextView) view.findViewById(R.id.txtTotalHeader)).setTextColor(Grab.getGrabStyles().getGrabHighlightedTextColor());
		}
		// The place-order button is restyled only when a continue-button color is configured. The
		// configured color, its pressed variant and a light gray are each passed twice to build
		// the state background.
		if (Grab.getGrabStyles().getGrabContinueButtonBackgroundColor() != 0) {

			int pressedColor = Utils.getPressedColor(Grab.getGrabStyles().getGrabContinueButtonBackgroundColor());
			placeOrderButton.setBackground(Utils.getButtonBackgroundWithStates(Grab.getGrabStyles().getGrabContinueButtonBackgroundColor(),
					Grab.getGrabStyles().getGrabContinueButtonBackgroundColor(),
					pressedColor,
					pressedColor,
					getResources().getColor(R.color.grab_text_light_gray),
					getResources().getColor(R.color.grab_text_light_gray),
					0, 0));
		}

		return view;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The window sits at the bottom center and fills the screen in both directions.
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return dialog;
	}

	/**
	 * Called after the dialog is dismissed from the back button.
	 */
	public interface DialogCancelListener {
		public void onDialogCancelled();
	}

	public DialogCancelListener getCancelListener() {
		return _cancelListener;
	}

	public void setCancelListener(DialogCancelListener cancelListener) {
		_cancelListener = cancelListener;
	}

	/**
	 * Called after the dialog is dismissed from the place-order button.
	 */
	public interface DialogConfirmListener {
		public void onDialogConfirmed();
	}

	public DialogConfirmListener getConfirmListener() {
		return _confirmListener;
	}

	public void setConfirmListener(DialogConfirmListener confirmListener) {
		_confirmListener = confirmListener;
	}
}
