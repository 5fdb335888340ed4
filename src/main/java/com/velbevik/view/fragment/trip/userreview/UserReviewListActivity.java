/*
 * Lists the main trip's places that have no review yet, as returned by
 * ReviewQuery.queryUnreviewedPois. onCreate clears the reminder notification named in the intent
 * and takes an optional title from it. It then loads the rows on an AsyncTask. Each saved review
 * triggers onReviewSaved, which reloads the whole list. onDestroy closes the cursor and sets
 * listView to null, so a late load closes its cursor instead of showing it.
 */
package com.velbevik.view.fragment.trip.userreview;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.model.ReviewQuery;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.review.RateReviewFragment;
import com.velbevik.view.fragment.review.RatingDialogFragment;

/**
 * Opened from the daily review reminder: the places of the main trip that the traveller has not
 * reviewed yet. A tap opens the rating of that place; a saved review takes it off the list.
 */
public class UserReviewListActivity extends AppCompatActivity implements RateReviewFragment.ReviewSavedListener {

    private ListView listView;
    private CursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_review_list_activity);

        // The reminder is cleared once its list is open.
        int notificationId = getIntent().getIntExtra("NOTIFICATION_ID", -1);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationId != -1 && manager != null) {
            manager.cancel(notificationId);
        }
        String title = getIntent().getStringExtra("title_key");
        // Without a "title_key" extra the activity keeps its default title.
        if (title != null) {
            setTitle(title);
        }

        listView = findViewById(R.id.reviewPoisLV);
        listView.setEmptyView(findViewById(R.id.reviewEmptyTV));
        // The adapter starts out with no cursor until load finishes; flags 0 turns off automatic
        // requery. Each row shows only the translated place name.
        adapter = new CursorAdapter(this, null, 0) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                ((TextView) view.findViewById(android.R.id.text1)).setText(cursor.getString(cursor.getColumnIndex("ZA_ZNAME_TRADUCTION")));
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id comes from the cursor's "_id" column, cast to int and used as the place
                // to rate.
                RatingDialogFragment.show(getSupportFragmentManager(), (int) id, false);
            }
        });
        load();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // changeCursor(null) closes the current cursor, and the null listView tells a pending load
        // to close its own.
        adapter.changeCursor(null);
        listView = null;
    }

    private void load() {
        final Context ctx = getApplicationContext();
        new AsyncTask<Void, Void, Cursor>() {
            @Override
            protected Cursor doInBackground(Void... params) {
                return AppUtils.toCursor(ReviewQuery.queryUnreviewedPois(DatabaseManager.getInstance(ctx)));
            }

            @Override
            protected void onPostExecute(Cursor cursor) {
                // The activity was destroyed while loading, so the new cursor is closed instead of
                // being shown.
                if (listView == null) {
                    AppUtils.closeCursor(cursor);
                    return;
                }
                adapter.changeCursor(cursor);
            }
        }.execute();
    }

    @Override
    public void onReviewSaved() {
        // The list is read again in full, and the place just reviewed drops out because the query
        // no longer returns it.
        load();
    }
}
