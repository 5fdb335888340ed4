/*
 * Shows the documents listed in the main voyage's wiki configuration as swipeable pages with tabs,
 * and lets the user share the current page. onCreate wires the views and starts loader 0, whose
 * background job parses the JSON configuration into DocumentItem objects. onLoadFinished hands
 * that list to DocumentPagerAdapter, which asks DocumentViewerDialog for one fragment per item.
 * The nested image, text and fallback fragments get their file name, folder and URL through
 * argument bundles and read them back in onAttach. Sharing runs ShareDocumentTask, which copies
 * the file to a temp path off the main thread and then starts a send intent.
 */
package com.velbevik.view.travel.document;

import android.common.view.SlidingTabLayout;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.handler.AppPaths;
import com.velbevik.model.VoyageQueries;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.document.DocumentItem;
import com.velbevik.view.fragment.BaseFragment3;
import com.velbevik.view.fragment.document.DocumentViewerDialog;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GuideVoyageDocumentsActivity extends BaseMtripActivity implements LoaderManager.LoaderCallbacks {
	ViewPager viewPager;
	SlidingTabLayout tabLayout;
		
    /**
     * Page to open once the tabs are laid out, read from the intent in onCreate; it is set to -1
     * after first use, so a later reload does not jump again.
     */
    int startPage;
    private TextView pageCountText;
    
	@Override
	public void onLoadFinished(Loader loader, Object result) {
		// The loader hands back its list untyped; loadDocumentList always builds a list, but it
		// may be empty.
		final ArrayList<DocumentItem> data = (ArrayList<DocumentItem>) result;
		// Skips work when onDestroy has cleared the views or the activity is closing, because the
		// loader can finish after either.
		if (viewPager==null || isFinishing()) return;
				
		// The adapter is replaced on every load result; with an empty list it reports zero pages.
		viewPager.setAdapter(new DocumentPagerAdapter(getSupportFragmentManager(),data));
		// Tabs are wired only for two or more documents, so with a single page the tab strip never
		// gets the pager and startPage is not applied.
		if (data!=null &&data.size()>1) {
		
			tabLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				    @Override
				    public void onGlobalLayout() {
				    	// Unregisters itself so the jump happens on the first layout pass only.
				    	tabLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				    	// Jumps to startPage without animation once the tab strip has its sizes; a
				    	// value of 0 or -1 leaves the first page showing.
				    	if(startPage>0){
				    		viewPager.setCurrentItem(startPage,false);
				    	}
				    	startPage=-1;
				   }
			});	
			
			tabLayout.setViewPager(viewPager);
			
		}

	}

	@Override
	public void onLoaderReset(Loader loader) {
		if (viewPager==null || isFinishing()) return;
		// Drops the adapter so the pager no longer holds the list the loader is discarding.
		viewPager.setAdapter(null);
	}
	
    /**
     * Pages over the loaded list; getCount and getPageTitle treat a null list as empty.
     */
    public static final class DocumentPagerAdapter extends FragmentStatePagerAdapter {
        private final ArrayList<DocumentItem> documents;

        public DocumentPagerAdapter(FragmentManager fragmentManager, ArrayList<DocumentItem> documents) {
            super(fragmentManager);
            this.documents = documents;
        }

        public final Fragment getItem(int position) {
            return DocumentViewerDialog.createViewerFragment(documents.get(position));
        }

        /**
         * POSITION_NONE makes the pager treat every existing page as gone when the data set
         * changes, so it rebuilds fragments instead of reusing them.
         */
        public final int getItemPosition(Object object) {
            return  POSITION_NONE;
        }

        public final int getCount() {
            return documents != null ? documents.size() : 0;
        }

        public final ArrayList<DocumentItem> getDocuments() {
            return this.documents;
        }

        public final CharSequence getPageTitle(int position) {
            // Out-of-range positions get an empty title instead of throwing.
            return  documents != null && position < documents.size() ? StringUtils.formatTitle(documents.get(position).title) : "";
        }
    }
	
	@Override
	public final void onBackRequested() {
        ActivityLauncher.openVoyage((Context) this);
    }
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Id 0 matches the initLoader call in onCreate.
		getSupportLoaderManager().destroyLoader(0);
		if (viewPager!=null)
		{
			viewPager=null;
		}
		
		pageCountText=null;
		tabLayout=null;
        GuideUtils.collectGarbage();
	}

    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide_voyage_documents_activity);

        setLocale(AppPreferences.getLocale(getApplicationContext()));
  
        viewPager=(ViewPager)findViewById(R.id.viewpager);
        viewPager.setPageMargin(10);
        viewPager.setPageMarginDrawable(R.drawable.bkg_row_items);

        tabLayout=( SlidingTabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setDistributeEvenly(true);
        
        findViewById(R.id.shareBtn).setOnClickListener(new DocumentsClickListener(this));
        pageCountText=(TextView)findViewById(R.id.titleNumberOfPage);
        pageCountText.setText("");
        // The opening page comes from the "facebook-session" extra and defaults to the first page
        // (0).
        startPage=getIntent().getIntExtra("facebook-session",0);
        // Results arrive in onLoadFinished; onDestroy destroys loader id 0 again.
        this.getSupportLoaderManager().initLoader(0,null,this);
    }

    // copies the current document to a temp file and shares it
    static void shareCurrentDocument(GuideVoyageDocumentsActivity activity) {
        // Works on the page the pager currently shows, so it requires the adapter that
        // onLoadFinished sets.
        DocumentItem item = ((DocumentPagerAdapter) activity.viewPager.getAdapter()).getDocuments()
                .get(activity.viewPager.getCurrentItem());
        String sourcePath = item.path + "/" + item.fileName;
        ShareDocumentTask task = new ShareDocumentTask(activity);
        Object[] params = new Object[3];
        params[0] = sourcePath;
        // The MIME type comes from the URL, because the stored file name is "doc_" plus an id and
        // has no extension.
        params[1] = AppUtils.getMimeType(item.url);
        String directory = item.path;
        String url = item.url;
        params[2] = directory + "/temp" + url.substring(url.lastIndexOf("/"));
        // Parameter order is source file, MIME type, temp target; buildShareIntent reads them by
        // these indexes.
        task.execute(params);
    }
    
    public final void onLocationResult(int type, int status, android.location.Location location) {
       
    }

    public final boolean shouldRegisterLocationReceiver() {
        return false;
    }
    
    public Loader<ArrayList<DocumentItem>> onCreateLoader(int id, Bundle args) {
		return new AsyncTaskLoader(this) {
			
			@Override
			public final Object loadInBackground() {
				return loadDocumentList();
			}

			@Override
			protected final void onStartLoading() {
				super.onStartLoading();
				// AsyncTaskLoader does not load on its own, so every start, including a return to
				// the screen, forces a fresh parse of the configuration.
				forceLoad();
			}

			private ArrayList<DocumentItem> loadDocumentList() {
				final ArrayList<DocumentItem> documentList = new ArrayList<DocumentItem>();
				try {
					AppPaths appPaths = AppPaths.getInstance(getApplicationContext());
					String confPath = appPaths.getWikiConfPath(VoyageQueries.getMainVoyageId(DatabaseManager.getInstance(getApplicationContext())));
					File conf = new File(confPath);
					// A missing configuration file yields an empty list and therefore no pages.
					if (!conf.exists())
						return documentList;

					String content = StringUtils.readStream(new FileInputStream(conf));
					final JSONArray documents = new JSONArray(content);

					for (int i=0;i<documents.length();i++){
						JSONObject item = documents.getJSONObject(i);
						// Entries without a url are skipped, so page indexes follow the filtered
						// list, not the JSON array.
						if (!item.has("url"))continue;
						// The local file name is built from the id alone; a missing id gives
						// optInt's default of 0, so "doc_0".
						final String imageFileName="doc_"+ item.optInt("id");
						final String url = item.optString("url");

						// The type is picked from the URL's ending, case-sensitively: "a.jpg"
						// gives 1, "a.txt" 4 and "a.pdf" 3, while "a.JPG" or "a.png" fall through
						// to 5.
						int typeOfItem=5;
						if (url.endsWith("jpg")){
							typeOfItem=1;
						}
						else if (url.endsWith("txt")){
							typeOfItem=4;
						}
						else if (url.endsWith("pdf")){
							typeOfItem=3;
						}

						DocumentItem post = new DocumentItem();
						post.title=(item.optString("name"));
						post.type=(typeOfItem);
						post.fileName=(imageFileName);
						post.url=(url);
						// Every document shares the graphics folder, and only the id-based file
						// name tells items apart, so two entries with the same id map to the same
						// file.
						post.path=AppPaths.getInstance(getApplicationContext()).getGraphicsDir();
						documentList.add(post);
					}

				} catch (Exception e) {
				}
				// On any read or parse error, the items added before the failure are still
				// returned.
				return documentList;

			}

		};
     	
	}

	 /**
	  * Pinch-zoomable page for one image document, built by newInstance from a DocumentItem.
	  */
	 public static final class ImageDocumentFragment extends com.velbevik.view.fragment.BaseFragment3 {
		 String path, fileName,url;

		 public final void onAttach(final Context context) {
			 super.onAttach(context);
			 // Without arguments all three fields become empty strings; the file name is stored
			 // under the "imageFileName" key.
			 final Bundle bundle=getArguments();
			 path = bundle != null ? bundle.getString("path") : "";
			 fileName = bundle != null ? bundle.getString("imageFileName") : "";
			 url = bundle != null ? bundle.getString("url") : "";
 		}

		 public final View onCreateView(final LayoutInflater inflater, final ViewGroup viewGroup, final Bundle bundle) {
			 final View view = inflater.inflate(R.layout.guide_voyage_documents_photos, viewGroup, false);
			 ImageViewTouch picture = (ImageViewTouch)  view.findViewById(R.id.pictureAttractionDescription);
			  // FIT_IF_BIGGER scales large images down to the view but leaves smaller ones at
			  // their own size.
			  picture.setDisplayType(ImageViewTouchBase.DisplayType.FIT_IF_BIGGER);

			 // An empty file name skips loading and clears the view instead.
			 if(!StringUtils.isEmpty(fileName)){
				  ImageLoader.loadUrl(fileName, url, picture, path);
			 }else{
				  picture.setImageBitmap(null);
			 }
			
			 return view;
		 }

		 public static ImageDocumentFragment newInstance(DocumentItem documentItem) {
			 ImageDocumentFragment myFragment = new ImageDocumentFragment();
			 Bundle args = new Bundle();
			 args.putString("imageFileName", documentItem.fileName);
			 args.putString("path", documentItem.path);
			 args.putString("url", documentItem.url);
			 myFragment.setArguments(args);
			 return myFragment;
		 }
	 }
	 /**
	  * Page that shows a text document read from its local file.
	  */
	 public static final class TextDocumentFragment extends com.velbevik.view.fragment.BaseFragment3 {
		 String path, fileName,url;

		 public final void onAttach(final Context context) {
			 super.onAttach(context);
			 final Bundle bundle=getArguments();
			 path = bundle != null ? bundle.getString("path") : "";
			 fileName = bundle != null ? bundle.getString("imageFileName") : "";
			 url = bundle != null ? bundle.getString("url") : "";
		 }

		 public final View onCreateView(final LayoutInflater inflater, final ViewGroup viewGroup, final Bundle bundle) {
			 final View view = inflater.inflate(R.layout.guide_documents_txt_layout, viewGroup, false);
			 descriptionView= (TextView)view.findViewById(R.id.descriptionTV);

			 return view;
		 }
		 private TextView descriptionView;

		 @Override
		 public void onActivityCreated(Bundle savedInstanceState) {
			 super.onActivityCreated(savedInstanceState);


			 // The task starts here, after onCreateView has set descriptionView, and reads the
			 // file off the main thread.
			 new LoadTextTask().execute();

		 }


		 public static TextDocumentFragment newInstance(DocumentItem documentItem) {
			 TextDocumentFragment myFragment = new TextDocumentFragment();
			 Bundle args = new Bundle();
			 args.putString("imageFileName", documentItem.fileName);
			 args.putString("path", documentItem.path);
			 args.putString("url", documentItem.url);
			 myFragment.setArguments(args);
			 return myFragment;
		 }
		 private final class LoadTextTask extends AsyncTask {
			 @Override
			 protected Object doInBackground(final Object[] params) {
				 return loadText();
			 }

			 @Override
			 protected void onPostExecute(final Object text) {
				 super.onPostExecute((String)text);
				 // The fragment may be detached, or its view gone, by the time the file is read;
				 // the text is then discarded.
				 if (isDetachedFromActivity() || TextDocumentFragment.this.descriptionView == null) return;

				 try {
					 TextDocumentFragment.this.descriptionView.setText((String)text);
				 }
				 catch (Exception ex) {

				 }
			 }

			 private String loadText() {
				 try {
					 return StringUtils.readStream(new FileInputStream(TextDocumentFragment.this.path + "/" + TextDocumentFragment.this.fileName));
				 }
				 catch (Exception ex) {
					 // A read failure yields null, which onPostExecute passes to setText.
					 return null;
				 }
			 }
		 }
	 }
	 /**
	  * Fallback page for documents with no built-in viewer: it shows the title and a button that
	  * opens the file in another app.
	  */
	 public static final class UnsupportedDocumentFragment  extends com.velbevik.view.fragment.BaseFragment3 {
		 String path, fileName,url,title;

		 public final void onAttach(final Context context) {
			 super.onAttach(context);
			 final Bundle bundle=getArguments();
			 path = bundle != null ? bundle.getString("path") : "";
			 fileName = bundle != null ? bundle.getString("imageFileName") : "";
			 url = bundle != null ? bundle.getString("url") : "";
			 title = bundle != null ? bundle.getString("title") : "";
		 }

		 public final View onCreateView(final LayoutInflater inflater, final ViewGroup viewGroup, final Bundle bundle) {
			 final View view = inflater.inflate(R.layout.guide_documents_no_internal_renderer_layout, viewGroup, false);
			 ((TextView)view.findViewById(R.id.titleTv)).setText(this.title);

			View  loadWithSystemAppBtn = view.findViewById(R.id.openWithSystemAppBtn);
			loadWithSystemAppBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(final View view) {
					// With a local folder, the file is offered to apps that handle its MIME type;
					// if no app is found, or there is no folder, the URL opens in the browser
					// instead.
					if(!StringUtils.isEmpty(path)){
						try {
							final File file = new File(path + "/" + fileName);
							final Intent intent = new Intent("android.intent.action.VIEW");
							intent.setDataAndType(AppUtils.getFileUri(getActivity().getApplicationContext(), file), AppUtils.getMimeType(url));
							intent.setFlags(1073741824);
							getActivity().startActivity(intent);
						}
						catch (ActivityNotFoundException ex) {
							ActivityLauncher.openUrlInBrowser(url, (BaseMtripActivity)getActivity());
						}
						return;
					}
					ActivityLauncher.openUrlInBrowser(url, (BaseMtripActivity)getActivity());
				}
				});

			return view;
		 }

		 public static UnsupportedDocumentFragment newInstance(DocumentItem documentItem) {
			 UnsupportedDocumentFragment myFragment = new UnsupportedDocumentFragment();
			 Bundle args = new Bundle();
			 args.putString("imageFileName", documentItem.fileName);
			 args.putString("path", documentItem.path);
			 args.putString("url", documentItem.url);
			 args.putString("title", documentItem.title);

			 myFragment.setArguments(args);
			 return myFragment;
		 }
	 }
	 /**
	  * Copies a document to a temp file and starts a send intent for it, holding the activity only
	  * weakly so a pending task does not keep a closed activity alive.
	  */
	 public static final class ShareDocumentTask extends AsyncTask {

		 private final WeakReference<BaseMtripActivity> activityRef;

		 public ShareDocumentTask(BaseMtripActivity activity) {
			 super();
			 activityRef = new WeakReference<BaseMtripActivity>(activity);
		 }

		 @Override
		 protected final void onPreExecute() {
			 final BaseMtripActivity activity = activityRef.get();
			 if (activity == null || activity.isFinishing()) return;
			 // Returning here does not cancel the task: doInBackground still runs, and only the
			 // post of message 93 is skipped.
			 if (!activity.requireNetwork(R.string.You_are_not_connected_to_the_Internet))return;
			 activity.postEmptyMessage(93);
			 super.onPreExecute();
		 }

		 @Override
		 protected final Object doInBackground(final Object[] params) {
			 return buildShareIntent(params);
		 }

		 private Intent buildShareIntent(final Object... zippedFiles) {
			 try {
				 final BaseMtripActivity activity = activityRef.get();
				 // The activity is needed for the file URI, so nothing is built once it is gone or
				 // closing.
				 if (activity == null || activity.isFinishing()) return null;

				 if (zippedFiles != null && zippedFiles.length > 0) {
					 final Intent shareIntent = new Intent("android.intent.action.SEND");
					 // "text/html" is the fallback type; a non-empty MIME type in params[1]
					 // replaces it.
					 shareIntent.setType("text/html");
					 if (!StringUtils.isEmpty(zippedFiles[1].toString())) {
						 shareIntent.setType(zippedFiles[1].toString());
					 }
					 // The source is copied to the temp path first, and the shared URI points at
					 // that copy.
					 StringUtils.copyToFile(new FileInputStream(new File(zippedFiles[0].toString())), zippedFiles[2].toString());
					 shareIntent.putExtra(Intent.EXTRA_STREAM, AppUtils.getFileUri(activity.getApplicationContext(), new File(zippedFiles[2].toString())));
					 shareIntent.setFlags(1073741824);
					 return shareIntent;
				 }
				 return null;
			 }
			 catch (Exception ex) {
				 // Any copy or URI failure is logged and returns null, which onPostExecute treats
				 // as nothing to share.
				 AppUtils.logException(ex,false);
				 return null;
			 }
		 }

		 @Override
		 protected void onPostExecute(final Object o) {
			 final BaseMtripActivity activity = activityRef.get();
			 if (activity == null || activity.isFinishing()) return;

			 final Intent intent = (Intent)o;
			 if (intent != null) {
				 try {
					 activity.startActivity(intent);
				 }
				 catch (Exception ex) {
					 // A failed start, such as no app accepting the intent, shows a toast instead
					 // of crashing.
					 GuideUtils.showShortToast(activity, activity.getString(R.string.no_application_found_to_handle));
				 }
			 }
			 // Message 93 is sent whenever the activity is still open, even when no intent was
			 // built or onPreExecute skipped its post.
			 activity.sendNotificationMessage(93);
			 super.onPostExecute(o);
		 }

	 }

}
