/*
 * RecyclerView holder for a satisfaction-survey row. bindCursor parses the row's ZDATA JSON into
 * the public fields and shows the title on the button. SurveyClickHandler passes the holder to the
 * click listener.
 */
package com.velbevik.view.travel.holder;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.StringUtils;

import org.json.JSONObject;

public final class SurveyViewHolder extends RecyclerView.ViewHolder {

    public boolean urlIsTemplate = false;

    public String title;
    public String url;
    public String affiliateId;
    public String affiliateSubId;
    public String language;

    private TextView surveyButton;

    public SurveyViewHolder(View itemView, OnSurveyClickListener listener) {
        super(itemView);

        surveyButton = itemView.findViewById(R.id.surveyBtnTv);
        // Without a listener, the button gets no click handler.
        if (listener != null) {
            final View surveyClickBtn = itemView.findViewById(R.id.satisfactionSurveyBtn);
            surveyClickBtn.setOnClickListener(new SurveyClickHandler(this, listener));
        }
    }

    public final void bindCursor(final Cursor c) {
        try {
            final AppPreferences settings = AppPreferences.getInstance(itemView.getContext());

            // Parsing reruns only if title or url is blank, or the stored language differs from
            // the current locale string (for example "en_US"). Otherwise the fields from an
            // earlier bind are kept.
            if (StringUtils.isBlank(title) || StringUtils.isBlank(url) || (settings.locale != null && !settings.locale.toString().equalsIgnoreCase(language))) {
                JSONObject data = new JSONObject(c.getString(c.getColumnIndex("ZDATA")));

                final JSONObject translations = data.optJSONObject("translations");
                if (translations != null && translations.length() > 0) {
                    // Translations are keyed by language code alone, such as "en". A missing or
                    // blank translation falls back to "name", as does a null locale.
                    if (settings.locale != null)
                        title = translations.optString(settings.locale.getLanguage());
                    if (StringUtils.isBlank(title))
                        title = data.optString("name");
                } else {
                    title = data.optString("name");
                }

                if (settings.locale != null)
                    language = settings.locale.toString();

                url = data.optString("url");
                urlIsTemplate = data.optBoolean("url_is_template");

                affiliateId = data.optString("affiliate_id");
                affiliateSubId = data.optString("affiliate_sub_id");
            }
        } catch (Exception ex) {
            if (surveyButton != null) {
                surveyButton.setText("");
            }

            AppUtils.logException(ex, false);
        } finally {
            // Runs after both success and failure, so the button shows whatever title the field
            // holds, including one from an earlier bind.
            if (surveyButton != null) {
                surveyButton.setText(title);
            }
        }
    }

    public interface OnSurveyClickListener {
        void onSurveyClick(final SurveyViewHolder holder);
    }
}
