/*
 * Lists the agency's contact channels and opens the chosen one. `buildCursor` turns the current
 * group's contact JSON into an in-memory cursor with one row per non-empty email, phone or
 * website. The adapter shows each row's title and icon glyph. A tap passes the row's type and
 * value to `AppUtils.openContact`, then the dialog closes.
 */
package com.velbevik.view.fragment.contact;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.model.GroupInfo;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.dialog.BaseCursorDialog;

import org.json.JSONObject;

/**
 * Contact the travel agency: its e-mail, phone and website from the group's "group_contacts"
 * (GroupInfo.loadCurrent); a tap writes, calls or opens the site (AppUtils.openContact).
 */
public class ContactDialog extends BaseCursorDialog
{
  public static void show(final FragmentManager fm)
  {
    // An older contact dialog is removed first, so only one is shown.
    removeFragmentByTag(fm, ContactDialog.class.toString());
    final ContactDialog dialog = new ContactDialog();
    dialog.setArguments(new Bundle());
    dialog.show(fm, ContactDialog.class.toString());
  }

  @Override
  protected final Cursor buildCursor()
  {
    // `CursorAdapter` needs an `_id` column, so each row carries a fixed id: 0 for email, 1 for
    // phone, 2 for website.
    final MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "type", "value", "title", "icon"});
    final GroupInfo agency = GroupInfo.loadCurrent(getDbHelper());
    // With no current group or no contacts object, the cursor stays empty and the list shows
    // nothing.
    final JSONObject contacts = agency != null ? agency.groupContacts : null;
    if (contacts != null) {
      // Same rows and icon glyphs as ContactInfoDialog.
      if (!StringUtils.isEmpty(contacts.optString("email"))) {
        // `optString` gives "" for a missing key, so absent entries add no row.
        cursor.addRow(new Object[] {0, "email", contacts.optString("email"), getString(R.string.Email), "2"});
      }
      if (!StringUtils.isEmpty(contacts.optString("phone"))) {
        cursor.addRow(new Object[] {1, "phone", contacts.optString("phone"), getString(R.string.Phone), "/"});
      }
      if (!StringUtils.isEmpty(contacts.optString("website"))) {
        // The type passed on is "webSite", while the JSON key read is "website".
        cursor.addRow(new Object[] {2, "webSite", contacts.optString("website"), getString(R.string.Website), "Q"});
      }
    }
    return cursor;
  }

  @Override
  protected final BaseAdapter createAdapter()
  {
    return new ContactAdapter(getActivity().getApplicationContext());
  }

  @Override
  protected final int getRequestCode()
  {
    // A fixed request code, unlike the sort and category dialogs, which use a subject id.
    return 10493;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    final Cursor cursor = (Cursor)adapter.getItem(position);
    // Without a row, no contact is opened, but the dialog still closes.
    if (cursor != null) {
      AppUtils.openContact(cursor.getString(cursor.getColumnIndex("type")), cursor.getString(cursor.getColumnIndex("value")), getActivity());
    }
    dismiss();
  }

  private static final class ContactAdapter extends ResourceCursorAdapter
  {
    ContactAdapter(final Context context)
    {
      super(context, R.layout.list_view_v3_item, null, 0);
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor)
    {
      // One grey is used for both the title and the icon glyph.
      final int color = AppUtils.getColor(context, R.color.TGDarkGreyColor);
      final TextView title = (TextView)view.findViewById(R.id.itemBtn1);
      title.setText(cursor.getString(cursor.getColumnIndex("title")));
      title.setTextColor(color);
      final TextView icon = (TextView)view.findViewById(R.id.iconITV);
      icon.setText(cursor.getString(cursor.getColumnIndex("icon")));
      icon.setTextColor(color);
    }
  }
}
