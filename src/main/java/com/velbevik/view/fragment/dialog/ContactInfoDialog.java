/*
 * Shows a list dialog of a contact's email, phone and website, and acts on the one the user taps.
 * newInstance packs the three values into a nested argument bundle and shows the dialog under a
 * class-name tag. buildCursor later reads them back from that bundle into an in-memory cursor with
 * one row per non-empty value. The private adapter caches the title and icon column indexes
 * whenever it is handed a cursor. onItemClick reads the type and value columns of the tapped row,
 * passes them to AppUtils.openContact and then dismisses the dialog.
 */
package com.velbevik.view.fragment.dialog;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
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
import com.velbevik.model.ContactInfo;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;

public class ContactInfoDialog extends BaseCursorDialog {
  /**
   * Binds each cursor row to a list item, looking up the column indexes once per cursor rather
   * than once per row.
   */
  private final class ContactCursorAdapter extends ResourceCursorAdapter {
    private int titleColumn;
    private int iconColumn;

    private ContactCursorAdapter() {
      super(ContactInfoDialog.this.getActivity().getApplicationContext(), R.layout.list_view_v3_item, null, 0);

      // No cursor exists yet, so this call returns at once and both indexes stay 0 until
      // changeCursor or swapCursor supplies one.
      this.cacheColumnIndexes(null);
    }

    private void cacheColumnIndexes(Cursor cursor) {
      if (cursor == null) {
        return;
      }

      // getColumnIndex returns -1 for a missing column, but the cursor built in buildCursor always
      // has both.
      this.titleColumn = cursor.getColumnIndex("title");
      this.iconColumn = cursor.getColumnIndex("icon");
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
      // The holder was attached in newView, so recycled views skip the findViewById lookups.
      ContactInfoDialog.ContactViewHolder holder = (ContactInfoDialog.ContactViewHolder)view.getTag();
      holder.titleView.setText(cursor.getString(this.titleColumn));
      holder.iconView.setText(cursor.getString(this.iconColumn));
    }

    @Override
    public final void changeCursor(Cursor cursor) {
      // The indexes are refreshed before the new cursor is installed, so bindView never reads it
      // with indexes taken from an older cursor.
      this.cacheColumnIndexes(cursor);
      super.changeCursor(cursor);
    }

    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup parent) {
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View view = inflater.inflate(R.layout.list_view_v3_item, parent, false);
      view.setTag(new ContactInfoDialog.ContactViewHolder(view));
      return view;
    }

    @Override
    public final android.database.Cursor swapCursor(Cursor cursor) {
      this.cacheColumnIndexes(cursor);
      return super.swapCursor(cursor);
    }
  }

  /**
   * Holds the title and icon views of one list row and gives both the same dark grey text colour
   * when created.
   */
  static final class ContactViewHolder {
    public final TextView titleView;
    public final TextView iconView;

    public ContactViewHolder(View view) {
      titleView = (TextView)view.findViewById(R.id.itemBtn1);
      int color = AppUtils.getColor(view.getContext(), R.color.TGDarkGreyColor);
      titleView.setTextColor(color);
      iconView = (TextView)view.findViewById(R.id.iconITV);
      iconView.setTextColor(color);
    }
  }

  public static ContactInfoDialog newInstance(FragmentManager fm, ContactInfo contactInfo, String contactName) {
    // Clears any earlier dialog under this tag before the new one is shown with the same tag.
    ResultDialogFragment.removeFragmentByTag(fm, ContactInfoDialog.class.toString());
    ContactInfoDialog dialog = new ContactInfoDialog();
    Bundle args = new Bundle();
    Bundle data = new Bundle();
    // These keys must match the ones buildCursor reads back from the KY_DATA bundle.
    data.putString("email", contactInfo.email);
    data.putString("phone", contactInfo.phone);
    data.putString("webSite", contactInfo.website);
    args.putBundle("KY_DATA", data);
    args.putString("title_key", contactName);
    dialog.setArguments(args);
    dialog.show(fm, ContactInfoDialog.class.toString());
    return dialog;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // For a cursor adapter, getItem moves the cursor to the position and returns it, so the column
    // reads below address the tapped row.
    Cursor cursor = (Cursor)((ResourceCursorAdapter)adapter).getItem(position);
    if (cursor != null) {
      String type = cursor.getString(cursor.getColumnIndex("type"));
      String value = cursor.getString(cursor.getColumnIndex("value"));
      getArguments().getString("title_key");
      AppUtils.openContact(type, value, (BaseMtripActivity)getActivity());
    }
    // The dialog closes even when no row came back.
    dismiss();
  }

  @Override
  protected final Cursor buildCursor() {
    // The cursor adapter requires the _id column, and the rows below use 0, 1 and 2 so each kind
    // of contact keeps a fixed, distinct id.
    MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "type", "value", "title", "icon"});
    ContactInfo contactInfo = new ContactInfo();
    Bundle bundle = this.getArguments().getBundle("KY_DATA");
    contactInfo.email = bundle.getString("email");
    contactInfo.phone = bundle.getString("phone");
    contactInfo.website = bundle.getString("webSite");
    // The last column holds the icon glyph shown in iconITV.
    if (!StringUtils.isEmpty(contactInfo.email)) {
      // Empty or missing values get no row, so with all three empty the dialog lists nothing.
      cursor.addRow(new Object[] {Integer.valueOf(0), "email", contactInfo.email, getString(R.string.Email), "2"});
    }

    if (!StringUtils.isEmpty(contactInfo.phone)) {
      cursor.addRow(new Object[] {Integer.valueOf(1), "phone", contactInfo.phone, getString(R.string.Phone), "/"});
    }

    if (!StringUtils.isEmpty(contactInfo.website)) {
      cursor.addRow(new Object[] {Integer.valueOf(2), "webSite", contactInfo.website, getString(R.string.Website), "Q"});
    }

    return cursor;
  }

  @Override
  protected final BaseAdapter createAdapter() {
    return new ContactInfoDialog.ContactCursorAdapter();
  }

  @Override
  protected final int getRequestCode() {
    return 10493;
  }
}
