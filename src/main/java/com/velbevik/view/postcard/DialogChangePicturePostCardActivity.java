/*
 * Dialog-style activity for choosing a postcard picture: pick one from the album, take one with
 * the camera when a camera exists, or keep the current POI picture. Each choice returns its result
 * to the caller through setResult and then finishes. The keep button shows only after a background
 * check finds the POI named by the intent's "ID_POI_KEY" extra and finds that it has an image.
 * Subclasses can swap the layout with getLayoutId and turn off the keep option with
 * isKeepButtonAllowed.
 */
package com.velbevik.view.postcard;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.model.FileManager;
import com.velbevik.model.Poi;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;

import java.io.File;

@Deprecated
public class DialogChangePicturePostCardActivity extends BaseMtripActivity {

	@Override
	public final void onBackRequested() {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Non-OK results do not finish, so the dialog stays open for another choice.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// picture chosen from the album
			case 81:
				setResult(Activity.RESULT_OK, data);
				finish();
				break;
			// picture written to the image file
			case 84:
				Intent intent = new Intent();
				// This result is built from the file path stored in preferences, not from data.
				Uri uri = AppUtils.getUriForFile(getApplicationContext(), new File(userPrefs.getString("C_IMAGE_FILE_NAME_")));
				intent.setData(uri);
				setResult(Activity.RESULT_OK, intent);
				finish();
				break;
			}
		}
		// Runs for every result, handled or not.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public final void onLocationResult(int resultCode, int errorCode,
			Location location) {

	}
	
	@Override
	protected void startBackgroundServices(final Bundle savedInstanceState){
		super.startBackgroundServices(savedInstanceState);
		
		setContentView(getLayoutId());
		
		findViewById(R.id.fromYourAlbumBtn).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ActivityLauncher.pickImageActivity(DialogChangePicturePostCardActivity.this);
			}
		});
		
		final View takeAPictureView = findViewById(R.id.takeAPictureBtn);
		if(AppUtils.isCameraAvailable(getApplicationContext())){
			takeAPictureView.setVisibility(View.VISIBLE);
			takeAPictureView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					ActivityLauncher.openCamera(DialogChangePicturePostCardActivity.this);
				}
			});
		} else {
			// Some layouts may not have the separator, so it is null-checked.
			View separator = findViewById(R.id.separatorTakePicture);
			if (separator != null) {
				separator.setVisibility(View.GONE);
			}
			takeAPictureView.setVisibility(View.GONE);
		}
		
		final View keepYourPhotoView = findViewById(R.id.keepYourPhotoBtn);		
		
		// The layout may lack the keep button, so it is null-checked here and in the callbacks.
		if (isKeepButtonAllowed() && keepYourPhotoView != null) {
			keepYourPhotoView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					// No data Uri is set; the action string alone tells the caller to keep the
					// existing picture.
					intent.setAction("is_mtrip_picture_key");
					setResult(RESULT_OK, intent);
					finish();
				}
			});
			
			// Until this check finishes, the button keeps the visibility it has in the layout.
			new AsyncTask<Void, Void, Boolean>(){

				@Override
				protected Boolean doInBackground(Void... params) {
					try{
						// A missing extra gives -10. Any exception, missing POI or missing image
						// returns false, which hides the button.
						final int pictureId = getIntent().getIntExtra("ID_POI_KEY", -10);
						Poi poi = Poi.getById(pictureId, DatabaseManager.getInstance(getApplicationContext()));
					    if(poi != null){
							if (FileManager.hasImage(DatabaseManager.getInstance(getApplicationContext()), poi.picture)){
								return true;
							}
					    }
					} catch(Exception ex){}
					return false;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					// The query can finish after the dialog has begun closing; then the view is
					// left unchanged.
					if(!isFinishing() && keepYourPhotoView!=null){
						keepYourPhotoView.setVisibility(result ? View.VISIBLE : View.GONE);
					}
				}
				
			}.execute();
		} else {
			if(keepYourPhotoView!=null)keepYourPhotoView.setVisibility(View.GONE);
		}
		
		View rootLayout = findViewById(android.R.id.content);
		// A tap on the background outside the buttons closes the dialog like back, with no result
		// set.
		rootLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onBackRequested();
			}
		});	
	}
	
	public int getLayoutId() {
		return R.layout.dialog_change_picture_post_card_activity;
	}
	
	public boolean isKeepButtonAllowed() {
		return true;
	}
	
}
