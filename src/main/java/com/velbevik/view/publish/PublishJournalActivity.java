/*
 * Lets the user rename the main trip journal, choose its privacy, publish it and toggle auto-sync.
 * The name field is filled from the DAO and written back only when publish is tapped, which then
 * opens the share progress screen. Privacy changes and the auto-sync switch are saved as soon as
 * they change. onActivityResult routes two request codes onward and passes everything else to the
 * base class.
 */
package com.velbevik.view.publish;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.tools.AnalyticsEvents;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.FontUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.SwitchButton;

public class PublishJournalActivity extends BaseMtripActivity {

	@Override
	protected void startBackgroundServices(final Bundle savedInstanceState) {
		super.startBackgroundServices(savedInstanceState);
		setContentView(R.layout.guide_publish_journal_activity);
		AnalyticsEvents.logActivityView("Publish journal");
		DatabaseManager.getInstance(getApplicationContext());
		
		final EditText tripNameEdit = (EditText)findViewById(R.id.yourTripNameET);
		tripNameEdit.setText(getOrCreateDao().getMainJournalName());
		tripNameEdit.setTypeface(FontUtils.getTypeface(getApplicationContext()));
		findViewById(R.id.publishJournalBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The new name is stored before the progress screen opens.
				getOrCreateDao().renameMainJournal(tripNameEdit.getText().toString());
				ActivityLauncher.openShareProgress(PublishJournalActivity.this);
			}
		});

		final View group = findViewById(R.id.tripJournalPrivacyRG);
		// The initial check is posted, so it runs after the change listener below is attached.
		// Checking a button therefore also fires that listener and writes the stored privacy back.
		// For example, a stored 7 falls to default, checks public and saves 0.
		group.post(new Runnable() {
			public void run() {
				// Set initial value
				switch (getOrCreateDao().getMainJournalPrivacy())
				{
				case 0:
					((RadioGroup)group).check(R.id.publicJournalRB);
					break;
					
				case 1:
					((RadioGroup)group).check(R.id.onlyFriendsJournalRB);
					break;
					
				case 2:
					((RadioGroup)group).check(R.id.privateJournalRB);
					break;
					
				default:
					((RadioGroup)group).check(R.id.publicJournalRB);
					break;
				}
			}
		});
		
		((RadioGroup)group).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			// Maps the three radio ids to privacy 0, 1 and 2; any other id saves nothing.
			public void onCheckedChanged(final RadioGroup group, final int checkedId) {
				if (checkedId == R.id.publicJournalRB) {
					getOrCreateDao().setPrivacy(0);
				}
				else
				if (checkedId == R.id.onlyFriendsJournalRB) {
					getOrCreateDao().setPrivacy(1);
				}
				else
				if (checkedId == R.id.privateJournalRB) {
					getOrCreateDao().setPrivacy(2);
				}
			}
		});

		final SwitchButton autoSyncButton = (SwitchButton)findViewById(R.id.autoSyncJournalSB);
		autoSyncButton.setChecked(AppPreferences.isAutoSyncEnabled(getApplicationContext()));
		autoSyncButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean value) {
				AppPreferences.setAutoSyncEnabled(getApplicationContext(), value);
			}
		});
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		// Only RESULT_OK is handled here. Request 36 opens the share-link screen, and request 86
		// finishes with RESULT_OK (-1). All other results go to the base class.
		if (android.app.Activity.RESULT_OK == resultCode) {
			if (36 == requestCode) {
				ActivityLauncher.openShareJournalLink(this);
				return;
			} else if (86 == requestCode) {
				setResult(-1);
				finish();
				return;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}


	@Override
	public void onBackRequested() {
		// Back opens the journal main screen instead of finishing this one.
		ActivityLauncher.openJournalMain(PublishJournalActivity.this);
	}

	@Override
	public void onLocationResult(int requestCode, int resultCode, Location location) {
	}
}
