/*
 * Shows a two-bar progress screen for a sync run that it starts through AutoSyncLauncher with
 * action 9 once the views are bound. Incoming intents reach showCancelDialog, which reads the
 * fbMode extra. Depending on that value it updates the overall bar, updates the per-step bar and
 * speed, shows status text or a message dialog, or ends the activity with a result code. The
 * cancel button only opens the abort dialog. Back asks for sync action 4 and leaves with
 * RESULT_CANCELED.
 */
package com.velbevik.view.progress;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.dao.services.AutoSyncLauncher;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;

@Deprecated
public class ShareJournalProgressActivity extends BaseMtripActivity {

	/**
	 * The main bar and primaryTitle show overall progress (fbMode 124). The secondary bar,
	 * secondaryText and speedText show the current step (fbMode 123). All of them stay null until
	 * startBackgroundServices runs, and showCancelDialog checks them before use.
	 */
	private ProgressBar mainProgressBar;
	private ProgressBar secondaryProgressBar;
	private TextView primaryTitle;
	private TextView secondaryText;
	private TextView speedText;

	@Override
	protected void startBackgroundServices(final Bundle savedInstanceState) {
		super.startBackgroundServices(savedInstanceState);
		
		setContentView(R.layout.mtrip_progress_activity);
		
		((TextView)findViewById(R.id.mainTitleTV)).setText(getString(R.string.Creating_your_online_trip_journal));

		primaryTitle = (TextView)findViewById(R.id.primaryTitleTV);
		secondaryText = (TextView)findViewById(R.id.secondaryTV);
		speedText = (TextView)findViewById(R.id.speedTV);
		// speedText may be missing from the layout, so every use of it checks for null.
		if (speedText != null)
		{
			speedText.setText("");
		}
		mainProgressBar = (ProgressBar) findViewById(R.id.main_bar);
		secondaryProgressBar = (ProgressBar) findViewById(R.id.secondary_bar);
		
		// Both bars start at 2 of 100 so a sliver shows before the first update. The secondary bar
		// stays hidden until an fbMode 123 intent reports non-zero progress.
		mainProgressBar.setMax(100);
		mainProgressBar.setProgress(2);
		secondaryProgressBar.setMax(100);
		secondaryProgressBar.setProgress(2);
		secondaryProgressBar.setVisibility(View.INVISIBLE);
		findViewById(R.id.cancelBtn).setOnClickListener(new CancelClickListener(this));

		AutoSyncLauncher.startAutoSyncAction(this, 9);
	}
	
	@Override
	protected boolean isNotificationAllowed() {
		return true;
	}
	
	@Override
	protected void showCancelDialog(final Intent intent) {
		if (null == intent) {
			return;
		}
		AppUtils.logTrace();
		if (this.isFinishing()) {
			return;
		}
		try {
			switch (intent.getIntExtra("fbMode", -1)) {
			case 124:
				
				int mainProgressValue[] = intent.getIntArrayExtra("BRODCAST_INFO_INTENT");
				if (this.isFinishing()) {
					break;
				}
				if (mainProgressBar == null || primaryTitle == null) {
					break;
				}
				if (mainProgressValue == null) {
					break;
				}
				if(secondaryProgressBar == null || secondaryText == null) {
					break;
				}
	
				this.mainProgressBar.setMax(mainProgressValue[0]);
				this.mainProgressBar.setProgress(mainProgressValue[1]);
				
				// value has a floor of max/100, so a positive max shows at least about 1%. For
				// example, max 200 and current 0 give value max(0, 2.0) = 2.0 and (int)(2.0 / 200
				// * 100) = 1%. Only a result of 0 hides the bar and label below.
				final double value = Math.max(mainProgressValue[1], Math.abs(mainProgressValue[0]/100.0));
				final int progressInPercent = (int) (value/mainProgressValue[0]*100.0);
				primaryTitle.setText(progressInPercent+"%");
				if(progressInPercent == 0)
				{
					mainProgressBar.setVisibility(View.GONE);
					primaryTitle.setVisibility(View.GONE);
				}
				else
				{
					mainProgressBar.setVisibility(View.VISIBLE);
					primaryTitle.setVisibility(View.VISIBLE);
				}
				
				// Overall updates hide the per-step widgets; the next fbMode 123 intent shows them
				// again.
				secondaryProgressBar.setVisibility(View.INVISIBLE);
				secondaryText.setVisibility(View.INVISIBLE);
				break;
			case 123:
				
				int secondaryProgressValue[] = intent.getIntArrayExtra("BRODCAST_INFO_INTENT");

				if (this.isFinishing()) {
					break;
				}

				if (secondaryProgressBar == null || secondaryText == null) {
					break;
				}
				
				if (secondaryProgressValue == null) {
					break;
				}
				
				this.secondaryProgressBar.setMax(secondaryProgressValue[0]);
				this.secondaryProgressBar.setProgress(secondaryProgressValue[1]);
				
				// This is a plain ratio with no floor. With max 400, current 3 gives (int)(0.75) =
				// 0, which hides the bar; current 4 gives 1%.
				final int percentProgress = (int) (((double)secondaryProgressValue[1])/secondaryProgressValue[0]*100.0);
				
				if(percentProgress == 0)
				{
					secondaryProgressBar.setVisibility(View.GONE);
					secondaryText.setVisibility(View.GONE);
				}
				else
				{
					secondaryProgressBar.setVisibility(View.VISIBLE);
					secondaryText.setVisibility(View.VISIBLE);
				}

				// A third element, when present, is an average speed formatted by
				// AppUtils.formatSpeed; without it the speed text is cleared.
				if (secondaryProgressValue.length > 2 && speedText != null) {
					long averageSpeed = (long) secondaryProgressValue[2];
					speedText.setText(AppUtils.formatSpeed(averageSpeed, getApplicationContext()));
				} else if (speedText != null) {
					speedText.setText("");
				}
				
				secondaryText.setText(String.format("%d%%", percentProgress));
				// This makes the percentage label visible even when percentProgress is 0 and the
				// branch above set it GONE; in that case only the bar stays hidden.
				secondaryText.setVisibility(View.VISIBLE);
				break;

			// Codes 126 and 129 are accepted but change nothing.
			case 126:

				break;
			case 129:

				break;
			case 122:
				AppUtils.logTrace();
				setResult(RESULT_OK);
				finish();
				return;
			case 130:
				// Code 130 carries a String under the same extra key, not an int array.
				String statusText = intent.getStringExtra("BRODCAST_INFO_INTENT");
				showStatusText(statusText);
				break;

			case 125:
				AppUtils.logTrace();
				setResult(RESULT_CANCELED);
				finish();
				return;

			case 121:
				AppUtils.logTrace();
				setResult(-9);
				finish();
				return;
				
			case 131:
				showMessageDialog(intent);
				break;
			default:
				return;
			}
		} catch (Exception e) {
			AppUtils.logException(e, false);
		}
	}

	@Override
	protected boolean shouldReleaseDao() {
		return false;
	}

	@Override
	public void onLocationResult(int requestCode, int resultCode, Location location) {
	}

	@Override
	public void onBackRequested() {
		// Back requests sync action 4 before leaving with RESULT_CANCELED, unlike the cancel
		// button, which only opens the abort dialog.
		AutoSyncLauncher.startAutoSyncAction(getApplicationContext(), 4);
		setResult(RESULT_CANCELED);
		finish();
	}
}
