/*
 * Shows a dialog that lists ancillary travel services from a JSON array, and each row opens its
 * link in the in-app web view. showAncillaryServices stores the array as a string argument.
 * buildCursor later parses it, keeps entries that have a URL and one of the listed types,
 * localizes the URL and title, orders the rows through a sorted map and copies them into a
 * MatrixCursor. The inner adapter binds each row's title and icon into a ViewHolder. onItemClick
 * reads the URL and title back from the cursor before dismissing.
 */
package com.velbevik.view.fragment.dialog;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.BaseColumns;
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
import com.velbevik.model.AffiliateLinks;
import com.velbevik.model.Currency2;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.HexCharDecoder;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AncillaryServicesDialog extends BaseCursorDialog
{
  /**
   * @param fm
   * @param jsonArray - Json Array of Ancillary Services
   */
  public static void showAncillaryServices(FragmentManager fm, JSONArray jsonArray)
  {
    // Drops any instance already shown under the same tag, so a repeated call replaces the dialog
    // instead of stacking a second one.
    ResultDialogFragment.removeFragmentByTag(fm, AncillaryServicesDialog.class.toString());

    final AncillaryServicesDialog ds = new AncillaryServicesDialog();

    Bundle bundle = new Bundle();
    // Bundle has no JSONArray setter, so the array travels as its string form and is parsed again
    // in buildCursor.
    bundle.putString("KY_DATA", jsonArray.toString());

    ds.setArguments(bundle);
    ds.show(fm, AncillaryServicesDialog.class.toString());
  }

  @Override
  protected final int getRequestCode()
  {
    return 104943;
  }

  @Override
  protected final Cursor buildCursor()
  {
    // Column order must match the Object[] built for each row below: id, url, type, title, icon.
    final String[] matrixCols = new String[] {BaseColumns._ID, "url", "ancillary_type", "title", "icon"};

    final MatrixCursor mCursor = new MatrixCursor(matrixCols);
    try {
      // Keyed by sort position, so rows come out in key order regardless of array order; a second
      // entry with the same key overwrites the first.
      final Map<Integer, Object[]> oRows = new TreeMap<>();

      // extract the Ancillary Service (JsonArray of JsonObject) from the arguments
      JSONArray ancillariesArray = new JSONArray(getArguments().getString("KY_DATA"));
      // Base key for types without a fixed slot: with six entries, a visa entry at position 2 gets
      // key 6 + 2 = 8, which sorts after the fixed keys 0 to 4.
      final int mapOffset = ancillariesArray.length();
      final Currency2 currency = Currency2.loadCached(getDbHelper(), false);
      int index;
      String lang, type, title, url, symbol;

      // Language code that selects the url_translations and translations entries; the cast
      // requires the host activity to be a BaseMtripActivity.
      lang = ((BaseMtripActivity)getActivity()).loadPreferences().locale.getLanguage();

      final List<String> rentIconsList = Arrays.asList("flights", "accommodation",
          "car_rental", "airport_transfer", "insurance", "visa",
          "train", "airport_lounge");

      // Stops early if the activity finishes or detaches while parsing.
      for (int i = 0; i < ancillariesArray.length() && !isActivityFinishing(); i++) {
        JSONObject obj = ancillariesArray.optJSONObject(i);

        final JSONObject urlTranslations = obj.optJSONObject("url_translations");
        // The localized URL is used only when the translations object exists, is non-empty and
        // holds a non-empty value for the language; otherwise the plain url field is used.
        if (urlTranslations == null || urlTranslations.length() <= 0 || StringUtils.isEmpty(url = urlTranslations.optString(lang))) {
          url = obj.optString("url");
        }
        if (StringUtils.isEmpty(url)) {
          continue; // don't process this Ancillary if it has no Url to show
        }

        type = obj.optString("ancillary_type");

        // Only the eight listed types become rows; any other type is skipped.
        if (!rentIconsList.contains(type)) {
          continue;
        }

        final JSONObject titleTranslations = obj.optJSONObject("translations");
        // Same fallback as the URL: the localized title first, then the name field.
        if (titleTranslations == null || titleTranslations.length() <= 0 || StringUtils.isEmpty(title = titleTranslations.optString(lang))) {
          title = obj.optString("name");
        }

        // Template URLs are expanded with the affiliate ids, language, guide name and cached
        // currency before they are stored in the row.
        if (obj.has("url_is_template") && obj.optBoolean("url_is_template")) {
          url = AffiliateLinks.buildAffiliateUrl(url, obj.optString("affiliate_id"), obj.optString("affiliate_sub_id"), lang, obj.optString("guide_name"), currency,
              getDbHelper());
        }

        // Flights, accommodation, car rental, airport transfer and insurance take the fixed keys 0
        // to 4, so they lead the list in that order.
        if ("flights".equalsIgnoreCase(type)) {
          index = 0;
        } else if ("accommodation".equalsIgnoreCase(type)) {
          index = 1;
        } else if ("car_rental".equalsIgnoreCase(type)) {
          index = 2;
        } else if ("airport_transfer".equalsIgnoreCase(type)) {
          index = 3;
        } else if ("insurance".equalsIgnoreCase(type)) {
          index = 4;
        } else {
          index = mapOffset + i;
        }

        symbol = obj.optString("symbol");
        // The icon is the decoded symbol when one is given, otherwise a fallback glyph for the
        // type, or an empty string. A non-numeric symbol makes Integer.valueOf throw, and because
        // rows are copied only after the loop, the catch then returns an empty cursor.
        oRows.put(index,
            new Object[] {obj.optInt("id"), url, type, title, !StringUtils.isEmpty(symbol) ? HexCharDecoder.hexToChar(Integer.valueOf(symbol).intValue()) :
                "airport_transfer".equalsIgnoreCase(type) ? "i" :
                    "accommodation".equalsIgnoreCase(type) ? "\u1009" :
                        "car_rental".equalsIgnoreCase(type) ? "d" :
                            "insurance".equalsIgnoreCase(type) ? "\u1193" :
                                "flights".equalsIgnoreCase(type) ? "+" :
                                    "satisfaction_survey".equalsIgnoreCase(type) ? "\u1142" : ""});
      }

      for (Object[] row : oRows.values()) {
        mCursor.addRow(row);
      }
    } catch (Exception e) {
      // Any parse or lookup failure is logged, and the cursor is returned with whatever rows it
      // already holds.
      AppUtils.logException(e, false);
    }

    return mCursor;
  }

  @Override
  protected final BaseAdapter createAdapter()
  {
    return new AncillaryCursorAdapter();
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    // The adapter's item at a position is its cursor, moved to that row.
    Cursor c = (Cursor)((ResourceCursorAdapter)adapter).getItem(position);

    if (c != null) {
      String url = c.getString(c.getColumnIndex("url"));
      String ancillaryType = c.getString(c.getColumnIndex("title"));
      // Passes the row's title and URL to the internal web view.
      ActivityLauncher.openInternalWebView((BaseMtripActivity)getActivity(), false, ancillaryType, url, false);
    }
    // Dismisses even when no row was found.
    dismiss();
  }

  /**
   * Binds each cursor row into list_view_v3_item and caches the column indexes of the current
   * cursor.
   */
  private final class AncillaryCursorAdapter extends ResourceCursorAdapter
  {//Constructor
    private AncillaryCursorAdapter()
    {
      super(getActivity().getApplicationContext(), R.layout.list_view_v3_item, null, 0);
      // The adapter is created without a cursor, so this call returns early and the indexes stay 0
      // until changeCursor or swapCursor supplies one.
      updateColumnIndices(null);
    }

    private int titleColumn;
    private int iconColumn;

    private void updateColumnIndices(Cursor cursor)
    {
      if (cursor == null) {
        return;
      }

      titleColumn = cursor.getColumnIndex("title");
      iconColumn = cursor.getColumnIndex("icon");
    }

    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup parent)
    {
      LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View view = inflater.inflate(R.layout.list_view_v3_item, parent, false);

      // The holder is attached once per inflated view, so bindView can reuse it on recycled rows.
      view.setTag(new ViewHolder(view));

      return view;
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor)
    {
      // Works because newView always sets the holder as the tag.
      final ViewHolder holder = (ViewHolder)view.getTag();

      holder.titleView.setText(cursor.getString(titleColumn));
      holder.iconView.setText(cursor.getString(iconColumn));
    }

    @Override
    public final void changeCursor(Cursor cursor)
    {
      // Indexes are refreshed before the base class switches cursors, so binding after the switch
      // reads the new cursor's columns.
      updateColumnIndices(cursor);
      super.changeCursor(cursor);
    }

    @Override
    public final Cursor swapCursor(Cursor newCursor)
    {
      updateColumnIndices(newCursor);
      return super.swapCursor(newCursor);
    }
  }

  /**
   * Looks up the title and icon text views once and colors both dark grey; the icon view also gets
   * the FontUtils typeface.
   */
  public static final class ViewHolder
  {
    public final TextView titleView, iconView;

    public ViewHolder(View view)
    {
      titleView = (TextView)view.findViewById(R.id.itemBtn1);
      int color = AppUtils.getColor(view.getContext(), R.color.TGDarkGreyColor);
      titleView.setTextColor(color);

      iconView = (TextView)view.findViewById(R.id.iconITV);
      iconView.setTypeface(FontUtils.getTypeface(view.getContext()));
      iconView.setTextColor(color);
    }
  }
}
