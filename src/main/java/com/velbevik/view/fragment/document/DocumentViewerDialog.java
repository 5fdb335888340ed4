/*
 * Shows one document full screen with a back button and a share button. newInstance stores the
 * title, url, local path and file name as arguments. onCreateView rebuilds a DocumentItem from
 * them, picks a type from the url's ending and adds the fragment chosen by createViewerFragment to
 * the dialog's container as a child fragment. Sharing hands the local file, the url's mime type
 * and a temp path to a ShareDocumentTask.
 */
package com.velbevik.view.fragment.document;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.tools.AnalyticsEvents;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.document.DocumentItem;
import com.velbevik.view.fragment.dialog.ResultDialogFragment;
import com.velbevik.view.fragment.pdf.PdfPagerFragment;
import com.velbevik.view.travel.document.GuideVoyageDocumentsActivity;

public class DocumentViewerDialog extends ResultDialogFragment {
	public static DocumentViewerDialog newInstance(FragmentManager fm, String title, String url, String path, String fileName) {
		ResultDialogFragment.removeFragmentByTag(fm, DocumentViewerDialog.class.getName());
		DocumentViewerDialog dialog = new DocumentViewerDialog();

		// The full-screen theme is set before show, so the dialog is created with it.
		dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);

		Bundle newBundle = new Bundle();
		newBundle.putString("url_doc", url);
		newBundle.putString("title_doc", title);
		newBundle.putString("path_doc", path);
		newBundle.putString("file_name_doc", fileName);
		dialog.setArguments(newBundle);

		dialog.show(fm, DocumentViewerDialog.class.getName());
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.document_dialog, container);

		View backBtn = view.findViewById(R.id.backBtn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// Using the child fragment manager ties the viewer fragment's lifetime to this dialog.
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();

		// Any failure, such as a missing url argument, is reported, and the dialog is left without
		// the viewer or the share action attached.
		try {
			Bundle args = getArguments();
			String url = args.getString("url_doc");
			int type;

			// 1 = image, 4 = text, 3 = pdf, 5 = other
			if (url.endsWith("jpg")) {
				type = 1;
			} else if (url.endsWith("txt")) {
				type = 4;
			} else if (url.endsWith("pdf")) {
				type = 3;
			} else {
				type = 5;
			}
			final DocumentItem item = new DocumentItem();
			item.title = args.getString("title_doc");
			item.type = type;
			item.fileName = args.getString("file_name_doc");
			item.url = url;
			item.path = args.getString("path_doc");

			Fragment fragment = createViewerFragment(item);
			ft.add(R.id.fragment_container_document, fragment);
			ft.commit();

			View shareIcon = view.findViewById(R.id.shareBtn);
			shareIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Example: with path /data/g, file doc_7 and a url ending in /a.pdf, the
					// source is /data/g/doc_7 and the temp target is /data/g/temp/a.pdf, because
					// substring keeps the leading slash.
					String shareSrc = item.path + "/" + item.fileName;
					GuideVoyageDocumentsActivity.ShareDocumentTask shareDocumentTask = new GuideVoyageDocumentsActivity.ShareDocumentTask((BaseMtripActivity) getActivity());
					shareDocumentTask.execute(shareSrc, AppUtils.getMimeType(item.url), item.path + "/temp" + item.url.substring(item.url.lastIndexOf("/")));
				}
			});

		} catch (Exception err) {
			AppUtils.handleError(err, false);
		}

		return view;
	}

	public static Fragment createViewerFragment(DocumentItem item) {
		// A null item yields no fragment.
		if (item == null) {
			return null;
		}
		Fragment result = null;
		switch (item.type) {
			case 1:
				result = GuideVoyageDocumentsActivity.ImageDocumentFragment.newInstance(item);
				break;
			case 4:
			// Types 4 and 2 both use the text viewer.
			case 2:
				result = GuideVoyageDocumentsActivity.TextDocumentFragment.newInstance(item);
				break;
			case 3:
				// The PDF pager needs API 21.
				if(Build.VERSION.SDK_INT >= 21) {
					result = PdfPagerFragment.newInstance(item);
				} else {
					result = GuideVoyageDocumentsActivity.UnsupportedDocumentFragment.newInstance(item);
				}
				break;
			default:
				result = GuideVoyageDocumentsActivity.UnsupportedDocumentFragment.newInstance(item);
				break;
		}
		return result;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		GuideUtils.collectGarbage();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		AnalyticsEvents.logActivityView("Document");
	}
}
