/*
 * Hub screen for journals. It hosts the journal list fragment and toggles the top banner from the
 * fragment's empty-state callback. It also gathers the ways a journal is started: the create
 * dialog's choices, the subject picker for check-ins, the note options dialog, the album and the
 * camera. Picture results from the album or camera are imported on a background task, and a
 * created journal is made the main one before trip mode opens. Most paths set the new-journal
 * preference to true first, while opening a journal sets it to false.
 */
package com.velbevik.view.journal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.location.LocationProvider;
import com.velbevik.model.Journal;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.browse.GuideBrowserCheckInListActivity;
import com.velbevik.view.fragment.actionpicker.SubjectListDialog;
import com.velbevik.view.fragment.dialog.SingleChoiceListDialog;
import com.velbevik.view.fragment.journal.JournalMainFragment;
import com.velbevik.view.fragment.journal.JournalOptionsDialog;

import java.io.File;

public class GuideTripJournalMainActivity extends BaseMtripActivity implements SubjectListDialog.OnSubjectSelectedListener, SingleChoiceListDialog.ItemChoiceListener, JournalMainFragment.EmptyStateListener, JournalOptionsDialog.OptionsListener {
    private View addJournalButton;
    /**
     * Package-visible so AddJournalClickListener can clear its pending undo. It is null before
     * initViews finds it and after onDestroy.
     */
    JournalMainFragment journalFragment;
    private View topBanner;

    @Override
    public final void onBackRequested() {
        ActivityLauncher.openExplorationMap((Activity) this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        journalFragment = null;
        topBanner = null;
        addJournalButton = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results of -1 are handled. Request 84 builds the image from the file name saved
        // under the preference key, while any other request only reloads the list when the
        // fragment exists.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == -1) {
            // 81 is a gallery pick and 83 the add-picture dialog's, both carrying a Uri; a null
            // intent is ignored.
            if (requestCode == 81 || requestCode == 83) {
                if (data != null) {
                    AppPreferences.getInstance(getApplicationContext()).setBoolean("PREF_IS_NEW_JOURNAL", true);
                    importImage(data.getData());
                    return;
                }
                return;
            } else if (requestCode == 84) {
                AppPreferences.getInstance(getApplicationContext()).setBoolean("PREF_IS_NEW_JOURNAL", true);
                importImage(AppUtils.createImageUri(getApplicationContext(), new File(preferences.getString("C_IMAGE_FILE_NAME_"))));
                return;
            } else if (journalFragment != null) {
                journalFragment.reloadJournal();
            }
        }
    }

    private void importImage(Uri uri) {
        // onPreExecute posts message 93, and onPostExecute sends it after reloading the list. The
        // background step waits 1500 ms, builds a new entry with a generated local id and the last
        // known location, and saves it from the Uri; any exception yields null.
        new AsyncTask<Void, Void, Journal>() {
            @Override
            protected final void onPostExecute(Journal journal) {
                if (!isFinishing()) {
                    if (journalFragment != null) {
                        journalFragment.reloadJournal();
                    }
                    sendNotificationMessage(93);
                    // A saved entry opens as the main journal; a null result falls back to the
                    // create dialog only when there is no fragment.
                    if (journal != null) {
                        openJournal(journal.journalId);
                    } else if (journalFragment == null) {
                        if (!isFinishing()) {
                            showCreateJournal();
                        }
                    }
                }
            }

            @Override
            protected final void onPreExecute() {
                if (!isFinishing()) {
                    postEmptyMessage(93);
                }
            }

            @Override
            protected final Journal doInBackground(Void[] params) {
                try {
                    Thread.sleep(1500);
                    Journal journal = new Journal(1);
                    journal.setIdLocal(StringUtils.generateId());
                    Location location = LocationProvider.getInstance().getLastLocation();
                    if (location != null) {
                        journal.setLatitude(location.getLatitude());
                        journal.setLongitude(location.getLongitude());
                    }
                    getOrCreateDao().saveJournalEntryFromUri(journal, uri, getApplicationContext(), GuideTripJournalMainActivity.this, DatabaseManager.getInstance(getApplicationContext()));
                    return journal;
                } catch (Exception e) {
                    return null;
                }
            }
        }.execute((Void[]) new Void[0]);
    }

    /**
     * Offers the ways to start a journal (check-in, note, album picture, camera); the choice comes
     * back to onItemChosen under 1044.
     */
    private void showCreateJournal() {
        ActivityLauncher.showJournalDialog(this);
    }

    /**
     * An id of 0 or less shows the create dialog instead. Otherwise the new-journal flag is
     * cleared, the id becomes the main journal, and trip mode opens.
     */
    private void openJournal(int journalId) {
        if (journalId <= 0) {
            showCreateJournal();
            return;
        }
        AppPreferences.getInstance(getApplicationContext()).setBoolean("PREF_IS_NEW_JOURNAL", false);
        getOrCreateDao().setMainJournal(journalId);
        ActivityLauncher.openTripMode(this, true);
    }

    @Override
    protected final void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        setContentView(R.layout.guide_trip_journal_main_activity_alternative);
        topBanner = findViewById(R.id.topBanner);
        addJournalButton = findViewById(R.id.addNewJournalBtn);
        addJournalButton.setOnClickListener(new AddJournalClickListener(this));
        // Other methods null-check journalFragment, since this lookup can return null.
        journalFragment = (JournalMainFragment) getSupportFragmentManager().findFragmentById(R.id.guideTripJournalMainFragment);
    }

    @Override
    public final void setEmptyState(boolean showEmptyState) {
        if (topBanner != null) {
            topBanner.setVisibility(showEmptyState ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public final void onItemChosen(int requestCode, int choiceId) {
        // Choices from other request codes are ignored. Each known choice opens one starter:
        // 12111111 the subject list, 12111112 the note options, 12111113 the album picker and
        // 12111114 the camera. Unknown choices do nothing after the flag is set.
        if (requestCode == 1044) {
            AppPreferences.getInstance(getApplicationContext()).setBoolean("PREF_IS_NEW_JOURNAL", true);
            switch (choiceId) {
                case 12111111:
                    SubjectListDialog.showDialog(getSupportFragmentManager());
                    return;
                case 12111112:
                    JournalOptionsDialog.show(getSupportFragmentManager());
                    return;
                case 12111113:
                    ActivityLauncher.openAddJournalPicture(this);
                    return;
                case 12111114:
                    ActivityLauncher.openJournalCamera(this);
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The camera opens only for request 12 with a non-empty result whose first entry is 0;
        // anything else goes to the base class.
        if (requestCode != 12 || grantResults == null || grantResults.length <= 0 || grantResults[0] != 0) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            ActivityLauncher.openJournalCamera(this);
        }
    }

    @Override
    public final void onSubjectSelected(int subjectId) {
        // The chosen subject is stored under a key made from the check-in list activity's class
        // name and the current city, before the check-in list opens. Nothing happens once the
        // activity is finishing.
        if (!isFinishing()) {
            String name = GuideBrowserCheckInListActivity.class.getName();
            AppSettings.getInstance(getApplicationContext());
            preferences.setInt("KY_CURRENT_SUBJECT_" + name + "_" + AppSettings.getCity(), subjectId);
            ActivityLauncher.openCheckInList((Context) this);
        }
    }

    @Override
    public final void onJournalCreated(int id, long date) {
        openJournal(id);
    }

    @Override
    public final void onLocationResult(int action, int requestId, Location location) {
    }

    @Override
    public final boolean shouldRegisterLocationReceiver() {
        return false;
    }
}
