/*
 * Runs a Facebook login as soon as the screen starts, with its layout kept invisible, then
 * exchanges the access token with the account API off the main thread and passes the resulting
 * status to handleLoginResult. startBackgroundServices starts the login as request 309. When
 * handleRequest is later called with 309, it starts that exchange. onActivityResult finishes with
 * RESULT_OK once a login has come back successful.
 */
package com.velbevik.view.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;
import android.view.View;

import java.net.HttpURLConnection;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.sync.AccountApi;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseFacebookActivity;

public class LoginModeSelectionActivity extends BaseFacebookActivity {
	/**
	 * Read from the MODE_KEY extra, or -1 when absent, and passed to super.handleRequest after
	 * every request.
	 */
	private int mode;
	
	@Override
	protected final void startBackgroundServices(Bundle savedInstanceState) {
		super.startBackgroundServices(savedInstanceState); 
		
		setContentView(R.layout.guide_chooser_mtrip_login);
		new DarkTypefaceSpan();
		findViewById(R.id.instruction1TV).setVisibility(View.GONE);
		
		Intent i = getIntent();
		mode = i.getIntExtra("MODE_KEY", -1);

		// INVISIBLE rather than GONE, so the layout is still measured but nothing of it is seen
		// while the login runs.
		findViewById(android.R.id.content).setVisibility(View.INVISIBLE);

		// 309: Facebook login request
		startFacebookLogin(309);
	}


	@Override
	protected final void handleRequest(int requestId) {
		// Any other request id only closes progress dialog 93; request 309 opens it and starts the
		// token exchange.
		if (requestId != 309) {
			hideProgressDialog(93);
		} 
		else {
			showProgressDialog(93);
			new AsyncTask<Void, Integer, Integer>() {

				@Override
				protected Integer doInBackground(Void... params) {
					return login();
				}

				private Integer login() {
					int status;
					try {
						status = AccountApi.loginWithFacebook(getApplicationContext(), getAccessToken(), DatabaseManager.getInstance(getApplicationContext()));
					} 
					catch (Exception e) {
						// Any exception becomes status -1, which handleLoginResult receives like
						// any other non-200 code.
						AppUtils.logException(e, false);
						status = -1;
					}
					return status;

				}

				@Override
				protected void onPostExecute(Integer result) {
					// Once the activity is finishing, the dialog and result handling are skipped,
					// so a closing screen is not touched.
					if(isFinishing()) return;
					hideProgressDialog(93);

					if(result != HttpURLConnection.HTTP_OK){
					}

					handleLoginResult(result);
				}
			}.execute();
		}
		// Runs for both branches right after execute returns, so before the background login has
		// produced a result.
		super.handleRequest(mode);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// While request 309 is still pending, the result is left to the base class alone.
		if(pendingRequestCode == 309) return;  
		
		//else return after login
		if(resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK);
			finish();
		} 
	}

	@Override
	public final void close() { finish(); }

	@Override
	public final void onLocationUpdate(int requestCode, int resultCode, Location loc) {}

	@Override
	public final boolean isGpsRequired() { return false;}

	private class DarkTypefaceSpan extends TypefaceSpan {
		public DarkTypefaceSpan() {
			super("");
		}
		@Override
		public void updateDrawState(TextPaint tp) {
			applyDarkColor(tp);
		}
		@Override
		public void updateMeasureState(TextPaint tp) {
			applyDarkColor(tp);
		}
		private void applyDarkColor(Paint paint) {
			int color = AppUtils.getColor(getApplicationContext(), R.color.darkGreyColor);
			paint.setColor(color);
		}
	}
}
