/*
 * Full-screen dialog for publishing the main journal. The user names the journal, picks a privacy
 * level and toggles auto-sync. Publishing renames the journal, checks the connection and starts a
 * progress activity. Results chain: success of that activity (request 36) opens the share-link
 * activity (request 86), and success there closes this dialog. Privacy is stored through the data
 * store as 0 public, 1 friends only and 2 private.
 */
package com.velbevik.view.fragment.journal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.SwitchButton;
import com.velbevik.view.fragment.dialog.ResultDialogFragment;
import com.velbevik.view.journal.GuideTripJournalShareJournalLinkDialogActivity;
import com.velbevik.view.progress.ShareJournalProgressActivity;

/**
 * screen fragment to publish journal
 * 
 */
public class PublishJournalDialog extends ResultDialogFragment {

	public static PublishJournalDialog newInstance(FragmentManager fragmentManager) {
		// The remove-then-show pattern uses the same class-name tag in both calls.
		ResultDialogFragment.removeFragmentByTag(fragmentManager, PublishJournalDialog.class.toString());
		PublishJournalDialog fragment = new PublishJournalDialog();
		fragment.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
		Bundle args = new Bundle();
		fragment.setArguments(args);
		fragment.show(fragmentManager, PublishJournalDialog.class.toString());
		return fragment;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only RESULT_OK advances the chain; a cancelled result at either step leaves the dialog
		// open.
		if (Activity.RESULT_OK == resultCode && 36 == requestCode) {
			startActivityForResult(new Intent(getContext(), GuideTripJournalShareJournalLinkDialogActivity.class), 86);
		} else if (Activity.RESULT_OK == resultCode && 86 == requestCode) {
			// dismiss() would throw IllegalStateException if state was already saved; this variant
			// dismisses anyway.
			super.dismissAllowingStateLoss();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View containerView = inflater.inflate(R.layout.guide_publish_journal_activity, container, false);
		return containerView;
	}

	/**
	 * Package-private so publishJournal can read it; it is null after onDestroy.
	 */
	EditText tripNameEditText;

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		v.findViewById(R.id.backBtn).setOnClickListener(new JournalBackClickListener(this));
		tripNameEditText = (EditText) v.findViewById(R.id.yourTripNameET);
		v.findViewById(R.id.publishJournalBtn).setOnClickListener(new JournalPublishClickListener(this));
		RadioGroup radioGroup = (RadioGroup) v.findViewById(R.id.tripJournalPrivacyRG);
		// check the stored privacy option once the group is laid out
		radioGroup.post(new JournalPrivacyRunnable(this, radioGroup));
		radioGroup.setOnCheckedChangeListener(new JournalPrivacyChangeListener(this));
		SwitchButton switchButton = (SwitchButton) v.findViewById(R.id.autoSyncJournalSB);
		// The switch is set before its listener is attached, so the initial value is not written
		// back to preferences.
		switchButton.setChecked(AppPreferences.isAutoSyncEnabled(getActivity().getApplicationContext()));
		switchButton.setOnCheckedChangeListener(new AutoSyncSwitchListener(this));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		tripNameEditText = null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// load the journal state in background
		new JournalStateTask(this).execute();
	}

	void publishJournal() {
		// The rename happens before the connectivity check, so the new name is kept even when
		// offline and nothing is published.
		getDataStore().renameMainJournal(tripNameEditText.getText().toString());
		BaseMtripActivity activity = (BaseMtripActivity) getActivity();
		if (activity.checkInternetConnection(R.string.You_are_not_connected_to_the_Internet)) {
			startActivityForResult(new Intent(activity, ShareJournalProgressActivity.class), 36);
		}
	}

	/**
	 * Any stored value other than 1 or 2 selects public. If the group's change listener is already
	 * set, check() also calls onPrivacyChecked, which writes the same value back.
	 */
	void selectPrivacyRadio(RadioGroup radioGroup) {
		switch (getDataStore().getMainJournalPrivacy()) {
			case 0:
				radioGroup.check(R.id.publicJournalRB);
				return;
			case 1:
				radioGroup.check(R.id.onlyFriendsJournalRB);
				return;
			case 2:
				radioGroup.check(R.id.privateJournalRB);
				return;
			default:
				radioGroup.check(R.id.publicJournalRB);
				return;
		}
	}

	/**
	 * Ids other than the three buttons, such as -1 after the selection is cleared, leave the
	 * stored privacy unchanged.
	 */
	void onPrivacyChecked(int checkedId) {
		if (checkedId == R.id.onlyFriendsJournalRB) {
			getDataStore().setPrivacy(1);
		} else if (checkedId == R.id.privateJournalRB) {
			getDataStore().setPrivacy(2);
		} else if (checkedId == R.id.publicJournalRB) {
			getDataStore().setPrivacy(0);
		}
	}
}
