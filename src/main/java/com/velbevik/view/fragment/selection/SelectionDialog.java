/*
 * Builds a MatrixCursor of articles with id, title and content from the arguments.
 * BaseCursorDialog lists it through ArticleAdapter, which shows titles only. All three show
 * methods go through showDialog, which stores everything in the arguments; showWithIntent always
 * sets choice to true and custom to false. A tap reads title and content back from that row, opens
 * the target and then dismisses the dialog.
 */
package com.velbevik.view.fragment.selection;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.handler.AppPaths;
import com.velbevik.model.Article;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.dialog.BaseCursorDialog;

import java.util.ArrayList;

/**
 * Lists guide articles under a heading: with "choice" the articles of the article category whose
 * id is given, otherwise the guide's top articles (Article.getArticles). A tap opens the article's
 * page in the web view, or the given intent when one was passed (showWithIntent).
 */
public class SelectionDialog extends BaseCursorDialog
{
  public static void show(final FragmentManager fm, final String text, final String id, final boolean custom,
      final int requestCode, final boolean choice)
  {
    showDialog(fm, text, id, custom, requestCode, choice, null);
  }

  public static void showWithIntent(final FragmentManager fm, final String text, final String id, final Intent intent,
      final int requestCode)
  {
    showDialog(fm, text, id, false, requestCode, true, intent);
  }

  private static void showDialog(final FragmentManager fm, final String text, final String id, final boolean custom,
      final int requestCode, final boolean choice, final Intent intent)
  {
    // The class-name tag is used to remove an earlier dialog and to show this one.
    removeFragmentByTag(fm, SelectionDialog.class.toString());
    final SelectionDialog dialog = new SelectionDialog();
    final Bundle args = new Bundle();
    // The request code is stored under "facebook-session" and read back by getRequestCode.
    args.putInt("facebook-session", requestCode);
    args.putString("title_key", text);
    args.putString("KY_DATA", id);
    args.putBoolean("custom", custom);
    args.putBoolean("choice", choice);
    // A null intent is stored as such; onItemClick then falls back to the web view.
    args.putParcelable("KY_PARENT_INTENT", intent);
    dialog.setArguments(args);
    dialog.show(fm, SelectionDialog.class.toString());
  }

  @Override
  protected final Cursor buildCursor()
  {
    final Bundle args = getArguments();
    final String id = args.getString("KY_DATA");
    final ArrayList<Article> articles;
    if (args.getBoolean("choice")) {
      int category;
      // A non-numeric or null id becomes category -1 instead of failing, e.g. "12" gives 12 and
      // "abc" gives -1.
      try {
        category = Integer.parseInt(id);
      } catch (NumberFormatException e) {
        category = -1;
      }
      articles = Article.loadByType(category, null, getDbHelper());
    } else {
      // custom is used only on this path; loadByType does not receive it.
      articles = Article.getArticles(getDbHelper(), id, args.getBoolean("custom"));
    }

    // The _ID column is what a CursorAdapter needs; each row takes the article's own id.
    final MatrixCursor cursor = new MatrixCursor(new String[] {BaseColumns._ID, "title", "content"});
    for (Article article : articles) {
      cursor.addRow(new Object[] {article.id, article.title, article.content});
    }
    return cursor;
  }

  @Override
  protected final BaseAdapter createAdapter()
  {
    // The application context keeps the adapter from holding the activity.
    return new ArticleAdapter(getActivity().getApplicationContext());
  }

  @Override
  protected final int getRequestCode()
  {
    return getArguments().getInt("facebook-session");
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    // For a CursorAdapter, the item at a position is the cursor moved to that row.
    final Cursor cursor = (Cursor)adapter.getItem(position);
    if (cursor != null) {
      final String title = cursor.getString(cursor.getColumnIndex("title"));
      final String content = cursor.getString(cursor.getColumnIndex("content"));
      final Intent intent = getArguments().getParcelable("KY_PARENT_INTENT");
      // With an intent, title and content go to it as the title_key and data_web_view_key extras
      // instead of the web view.
      if (intent != null) {
        intent.putExtra("title_key", title);
        intent.putExtra("data_web_view_key", content);
        startActivity(intent);
      } else {
        ActivityLauncher.openWebView(getActivity(), content, title,
            "file://" + AppPaths.getInstance(getActivity().getApplicationContext()).getGraphicsPath(), false, true);
      }
    }
    // The dialog is dismissed even when no cursor came back for the position.
    dismiss();
  }

  private static final class ArticleAdapter extends ResourceCursorAdapter
  {
    ArticleAdapter(final Context context)
    {
      // Starts with no cursor and no flags.
      super(context, R.layout.list_view_v3_item_navigation_no_icon, null, 0);
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor)
    {
      // Only the title is shown; content stays in the cursor for onItemClick.
      final TextView title = (TextView)view.findViewById(R.id.itemBtn1);
      title.setText(cursor.getString(cursor.getColumnIndex("title")));
      title.setTextColor(AppUtils.getColor(context, R.color.TGDarkGreyColor));
    }
  }
}
