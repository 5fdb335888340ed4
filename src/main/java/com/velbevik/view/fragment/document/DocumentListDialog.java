/*
 * Lists the documents configured for the main voyage and opens the one the user taps. buildCursor
 * reads a JSON array from the voyage's wiki config file. Each entry that has a url becomes a
 * cursor row, with a type taken from the url's ending, a file name built from the entry id, and
 * the graphics directory as its path. The adapter shows each row's name and description and hides
 * empty ones. onItemClick sends image and text rows, and PDF rows on API 21 or later, to
 * DocumentViewerDialog. Other rows open the local file in an external app, or the url in the
 * browser when the file is absent or no app handles it.
 */
package com.velbevik.view.fragment.document;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.handler.AppPaths;
import com.velbevik.model.VoyageQueries;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.dialog.BaseCursorDialog;
import com.velbevik.view.fragment.dialog.ResultDialogFragment;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocumentListDialog extends BaseCursorDialog {

	public static DocumentListDialog newInstance(FragmentManager fm) {
		ResultDialogFragment.removeFragmentByTag(fm, DocumentListDialog.class.getName());
		DocumentListDialog dialog = new DocumentListDialog();

		dialog.show(fm, DocumentListDialog.class.getName());
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected final Cursor buildCursor() {
		// bindView and onItemClick read these columns by fixed index rather than by name, so
		// reordering them breaks both.
		final String[] columns = {"_id", "type", "title", "description", "image_file_name", "url", "img_path"};
		MatrixCursor result = new MatrixCursor(columns);
		try {
			AppPaths appPaths = AppPaths.getInstance(this.getActivity().getApplicationContext());
			String wikiConfPath = appPaths.getWikiConfPath(VoyageQueries.getMainVoyageId(getDbHelper()));
			File file = new File(wikiConfPath);
			// A missing config file gives an empty list rather than an error.
			if (!file.exists()) {
				return result;
			}
			String docItemContent = StringUtils.readIntoString(new FileInputStream(file));
			JSONArray array = new JSONArray(docItemContent);
			// Row ids count only the entries that were added, starting at 1, so skipped entries
			// leave no gaps.
			int counter = 1;
			JSONObject jsonObject;

			for (int i = 0; i < array.length(); i++) {

				jsonObject = array.getJSONObject(i);

					// Entries without a url are skipped entirely.
					if (jsonObject.has("url")) {
						// For an entry with id 7 the local file name is doc_7; optInt yields 0
						// when id is absent.
						final String jsonFileName = "doc_" + jsonObject.optInt("id");

						String url = jsonObject.optString("url");
						String imgPath = AppPaths.getInstance(getDbHelper().context).getGraphicsDir();
						int type;
						// 1 = image, 4 = text, 3 = pdf, 5 = other
						if (url.endsWith("jpg")) {
							// endsWith is case-sensitive, so a url ending in .JPG or .jpeg falls
							// through to type 5.
							type = 1;
						} else if (url.endsWith("txt")) {
							type = 4;
						} else if (url.endsWith("pdf")) {
							type = 3;
						} else {
							type = 5;
						}
						result.addRow(new Object[]{counter, type, jsonObject.optString("name"),
								jsonObject.optString("description"),
								jsonFileName, url, imgPath});
						++counter;
					}
				}

			}  catch (Exception err) {
				// Any read or parse failure is reported, and the rows added before it are still
				// returned.
				AppUtils.handleError(err, false);
			}
		return result;
	}

	@Override
	protected final BaseAdapter createAdapter() {
		return new DocumentCursorAdapter();
	}

	private final class DocumentCursorAdapter extends ResourceCursorAdapter {
		private DocumentCursorAdapter() {
			super(DocumentListDialog.this.getActivity().getApplicationContext(), R.layout.guide_voyage_documents_description, null, 0);
		}

		@Override
		public final int getViewTypeCount() {
			return super.getViewTypeCount();
		}

		@Override
		public final void bindView(View view, Context context, Cursor cursor) {
			DocumentListDialog.DocumentViewHolder holder = (DocumentListDialog.DocumentViewHolder) view.getTag();

			if (cursor != null) {
				String descriptionStr = cursor.getString(3);
				String nameStr = cursor.getString(2);


				// An empty field hides its view so the row collapses instead of leaving blank
				// space, and the text is cleared so a recycled row shows nothing stale.
				if (!StringUtils.isEmpty(descriptionStr)) {
					holder.descriptionView.setVisibility(View.VISIBLE);
					holder.descriptionView.setText(descriptionStr);
				} else {
					holder.descriptionView.setVisibility(View.GONE);
					holder.descriptionView.setText("");
				}

				if (!StringUtils.isEmpty(nameStr)) {
					holder.nameView.setVisibility(View.VISIBLE);
					holder.nameView.setText(nameStr);
				} else {
					holder.nameView.setVisibility(View.GONE);
					holder.nameView.setText("");
				}
			}
		}

		@Override
		public final void changeCursor(Cursor cursor) {
			super.changeCursor(cursor);
		}

		@Override
		public final View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.guide_voyage_documents_description, parent, false);
			view.setTag(new DocumentListDialog.DocumentViewHolder(view));
			return view;
		}

		@Override
		public final Cursor swapCursor(Cursor cursor) {
			return super.swapCursor(cursor);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Cursor cursor = (Cursor) ((ResourceCursorAdapter) adapter).getItem(position);
		if (cursor != null) {
			int type = cursor.getInt(1);
			// Types shown in-app; anything else goes to an external viewer or the browser.
			if (Build.VERSION.SDK_INT >= 21 && type == 3 || type == 2 || type == 1 || type == 4) {
				// Indexes 2, 5, 6 and 4 are title, url, img_path and image_file_name.
				DocumentViewerDialog.newInstance(getFragmentManager(), cursor.getString(2), cursor.getString(5), cursor.getString(6), cursor.getString(4));
			} else {
				String path = cursor.getString(6);
				String fileName = cursor.getString(4);
				String url = cursor.getString(5);
				// The local copy is looked for as path/fileName, for example the graphics dir plus
				// doc_7, with no extension.
				File file = new File(path + "/" + fileName);
				if (file.exists()) {
					try {
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW);

						Uri fileUri = AppUtils.getFileUri(getActivity().getApplicationContext(), file);
						// The mime type comes from the url, since the local file name carries no
						// extension.
						intent.setDataAndType(fileUri, AppUtils.getMimeType(url));
						// NO_HISTORY keeps the viewer out of the back stack once the user leaves
						// it.
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						// The viewer app needs read permission on the file uri to open it.
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

						getActivity().startActivity(intent);
					} catch (ActivityNotFoundException err) {

						// When no app handles this type, the remote url is opened instead.
						ActivityLauncher.openUrlInBrowser(url, (BaseMtripActivity) getActivity());
					}
				} else {
					ActivityLauncher.openUrlInBrowser(url, (BaseMtripActivity) getActivity());
				}
			}
		}
		// The list dialog closes after every tap, including when a viewer dialog has just been
		// opened on top of it.
		dismiss();
	}

	@Override
	protected final int getRequestCode() {
		return 1043;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.list_view_v3_with_header;
	}

	final class DocumentViewHolder {
		public final TextView descriptionView;
		public final TextView nameView;

		public DocumentViewHolder(View view) {
			descriptionView = (TextView) view.findViewById(R.id.descriptionTV);
			nameView = (TextView) view.findViewById(R.id.nameTV);
		}
	}
}
