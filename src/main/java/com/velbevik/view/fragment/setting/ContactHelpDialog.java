/*
 * Shows a full-screen contact-help dialog with a close icon and a call button. It logs a
 * "Contact-Help" view once the activity is created and can open the phone dialer with the
 * emergency number from the string resources.
 */
package com.velbevik.view.fragment.setting;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.tools.AnalyticsEvents;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.fragment.dialog.ResultDialogFragment;

public class ContactHelpDialog extends ResultDialogFragment {
	public static ContactHelpDialog showContactHelp(FragmentManager fragmentManager) {
		// Any dialog already shown under this class's tag is removed first, so only one instance
		// stays on screen.
		removeFragmentByTag(fragmentManager, ContactHelpDialog.class.toString());

		final ContactHelpDialog fragment = new ContactHelpDialog();
		fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
		fragment.setArguments(new Bundle());

		fragment.show(fragmentManager, ContactHelpDialog.class.toString());
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the dialog fragment attaches the returned view itself.
		return inflater.inflate(R.layout.contact_help_dialog, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.findViewById(R.id.closeIcon).setOnClickListener(new CloseClickListener(this));
		view.findViewById(R.id.callBtn).setOnClickListener(new CallClickListener(this));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		AnalyticsEvents.logActivityView("Contact-Help");
	}

	static void callEmergencyPhone(ContactHelpDialog fragment) {
		// ACTION_DIAL only opens the dialer with the number filled in and leaves placing the call
		// to the user, so no call permission is needed; the string is turned into a tel: URI
		// first.
		fragment.startActivity(new Intent("android.intent.action.DIAL", GuideUtils.toTelUri(fragment.getString(R.string.emergency_phone))));
	}
}
