/*
 * Static entry points that open guide screens, favorites and PDF documents. The guide and
 * favorites calls all end in ActivityLauncher.openBrowserList with the last argument fixed at -1,
 * differing only in subject id, add mode and start flag. openTourGuide and openPdf do their slow
 * work on an AsyncTask and act on the main thread only when the result allows it. openPdf keeps
 * each downloaded file in the PDF temp directory and falls back to the browser whenever the file
 * cannot be shown.
 */
package com.velbevik.handler;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.velbevik.ActivityLauncher;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.handler.http.HttpResponse;
import com.velbevik.types.AddMode;
import com.velbevik.model.ActivityDateHelper;
import com.velbevik.model.Poi;
import com.velbevik.sync.FileDownloader;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMainMtripActivity;

import java.io.File;

public final class GuideLauncher
{

	public static void openTourGuide(final Context context) {
		
		new AsyncTask<Void, Void, Integer>()
		{

			@Override
			protected Integer doInBackground(Void... params) {
				
				return countTourGuides();
			}
		    
		    @Override
		    protected void onPostExecute(Integer count) {

		    	super.onPostExecute(count);
		    	
		    	// A failed count gives -1 and zero tours also open nothing; the count itself is
		    	// passed on as the destination id.
		    	if(count != null && count.intValue() > 0){
		    		// The subject of the tours is opened.
		    		openGuide(
		    				count.intValue(), 
		    				context);
		    	}
		    }
		    
		    private Integer countTourGuides(){
		    	
		    	try{
		    		 return ActivityDateHelper.countByType(
		    				 					DatabaseManager.getInstance(context),
		    				 					"tour");
					
				}catch(Exception ex){
					AppUtils.logException(ex, false);
				}
		    	
		    	return -1;
		    }
		    
		}.execute();
	}
	
	public static void openGuide(
				final int pDestinationId,
				final Context pContext) {
		
		launchGuideActivity(
				pDestinationId,
				pContext,
				AddMode.GUIDE);
	}
	
	private static void launchGuideActivity(
				final int pDestinationId,
				final Context pContext,
				final AddMode pAddMode) {
		
		ActivityLauncher.openBrowserList(
				pContext, 
				true,
				pAddMode, 
				pDestinationId, 
				-1);
	}

	public static void openFavorites(final Context pContext) {
		
		launchGuideActivity(
				Poi.SUBJECT_FAVORITES,
				pContext,
				AddMode.FAVORITE_LIST);
	}
	
	/**
	 * Like launchGuideActivity, but lets the caller choose the start flag instead of fixing it at
	 * true.
	 */
	public static void launchGuideActivityFlagged(
						final int pDestinationId,
						final Context pContext,
						final boolean pStartGuide,
						final AddMode pAddMode) {
		
		ActivityLauncher.openBrowserList(
				pContext, 
				pStartGuide,
				pAddMode, 
				pDestinationId, 
				-1);
	}

	/**
	 * Returns true as soon as the task is queued; the outcome of the download is never reported
	 * back to the caller.
	 */
	public static boolean openPdf(
			final BaseMainMtripActivity activity, 
			final String url) {

		new AsyncTask<Void, Void, HttpResponse<String>>() {
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
				// 95 is the code that ActivityMessageHandler answers by showing the waiting
				// dialog.
				if(activity != null && !activity.isFinishing())
					activity.postEmptyMessage(95);
			}

			@Override
			protected HttpResponse<String> doInBackground(Void... params) {

				return downloadPdf();
			}

			@Override
			protected void onPostExecute(HttpResponse<String> downloadResponse) {

				super.onPostExecute(downloadResponse);
				
				if (activity != null && !activity.isFinishing()) {

					activity.sendNotificationMessage(95);
					
					// A null response (the download code threw), a status the response does not
					// count as successful, such as -500, or an empty path all skip the viewer and
					// reach the browser fallback.
					if (downloadResponse != null
							&& downloadResponse.isSuccessful()
							&& !StringUtils.isEmpty(downloadResponse.filePath)) {

						try{
							final File pdfFile = new File(downloadResponse.filePath);
							final Intent intent = new Intent(Intent.ACTION_VIEW);
								
							intent.setDataAndType(
									AppUtils.getFileUri(activity.getApplicationContext(), pdfFile),
									"application/pdf");
							
							// setFlags replaces all flags, so it must come before addFlags; in the
							// reverse order the read grant that lets the viewer open the file URI
							// would be lost.
							intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							
							activity.startActivity(intent);
							
							return;

						} catch (ActivityNotFoundException e) {
							// no pdf viewer installed, fall back to the browser
						}
					}

					ActivityLauncher.openUrlInBrowser(url, activity);
				}
			}

			private HttpResponse<String> downloadPdf() {

				try {

					final HttpResponse<String> pdfResult = new HttpResponse<String>();

					// The name keeps the slash found by lastIndexOf; a url with no slash makes
					// substring(-1) throw, which returns null and leads to the browser.
					final String fileName = url
											.substring(url.lastIndexOf("/"));

					final String filePath = AppPaths.getInstance(
							activity.getApplicationContext())
							.getPdfTempDir()
							+ "/"
							+ fileName;

					pdfResult.filePath = filePath;

					// the pdf has not been downloaded so far, download now
					final File localFile = new File(filePath);

					// An existing file of the same name is reused without downloading.
					if (!localFile.exists()) {

						final boolean success = FileDownloader.download(
								url, 
								filePath,
								activity.getApplicationContext());

						if (!success)
							pdfResult.status = -500;
						else
							pdfResult.status = 200;
					} else
						pdfResult.status = 200;

					return pdfResult;

				} catch (final Exception e) {

				}

				return null;
			}
		}.execute();

		return true;
	}
}
