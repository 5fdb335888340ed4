package com.velbevik.view.fragment.browse;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.types.AddMode;
import com.velbevik.model.ActivityDateHelper;
import com.velbevik.model.Itinerary;
import com.velbevik.model.AboutContent;
import com.velbevik.osm.region.MapRegion;
import com.velbevik.session.AppSession;
import com.velbevik.handler.AppPaths;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.Tracer;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.browse.GuideBrowserListPassTourActivity;
import com.velbevik.view.component.ImageLoader;

import java.util.Date;

/**
 * Loads the browse list off the UI thread and hands each setup step back to the UI thread through
 * publishProgress. Step codes: 2 builds the list, 3 applies the sort filter, 6 sets the sort and
 * display buttons, 5 shows the tour block, 4 shows the overview block.
 */
final class BaseBrowserListFragment$2 extends AsyncTask<Object, Object, Boolean> {
  final BaseBrowserListFragment fragment;

  BaseBrowserListFragment$2(BaseBrowserListFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  protected final Boolean doInBackground(Object... params) {
    return this.loadData();
  }

  @Override
  protected final void onPostExecute(Boolean loaded) {
    // The result is dropped if the fragment has been destroyed, the task was cancelled or the sort
    // button was never inflated. Only a false result from a live fragment sends the activity back.
    if(!(this.fragment.isDestroyedState() || this.isCancelled()) && this.fragment.sortButton != null) {
      if(!(((boolean)loaded))) {
        ((BaseMtripActivity)this.fragment.getActivity()).onBackRequested();
        return;
      }

      this.fragment.showContent(false);
    }
  }

  private Boolean loadData() {
    Boolean result;
    // Checked before any database work, so a cancelled task does no queries and reports false.
    if(this.fragment.isDestroyedState() || this.isCancelled()) {
      result = Boolean.valueOf(false);
    }
    else {
      this.getClass().getName();
      new Tracer();

      try {
        this.fragment.initState();
        // With no subject filter there is nothing to list, so the load reports failure and the
        // activity goes back.
        if(this.fragment.subjectFilter == null) {
          return Boolean.valueOf(false);
        }
        else if(this.fragment.subjectType > 0 || this.fragment.subjectFilter.hasNoSubject()) {
          // Step 2 wires the adapter first, so the filter published by step 3 has a list to act
          // on.
          this.publishProgress(new Object[]{Integer.valueOf(2)});
          DatabaseManager dao = this.fragment.getDao();
          Itinerary itinerary = Itinerary.getCurrent(dao);
          this.fragment.dayNumber = itinerary.displayDay;
          this.fragment.periodIndex = itinerary.periodType;
          this.fragment.tripId = itinerary.tripId;
          String sortKey = ViewUtils.resolveSortField(this.fragment.subjectType, this.fragment.subjectFilter.isActive(), itinerary, this.fragment.getOptionsKey(), dao);
          this.fragment.sortKey = sortKey;
          // A stored area selection that no longer loads is cleared, so later queries do not keep
          // filtering by it.
          if(MapRegion.loadSelectedArea(dao) == null) {
            MapRegion.clearSelection(dao);
          }

          // Cancellation and destruction are checked again after each stretch of database work, so
          // no step is published to a dead fragment.
          if(this.fragment.isDestroyedState() || this.isCancelled()) {
            return Boolean.valueOf(false);
          }
          else if(!"trip_dates".equalsIgnoreCase(this.fragment.sortKey) && !"ac_date".equalsIgnoreCase(this.fragment.sortKey)) {
            this.publishProgress(new Object[]{Integer.valueOf(3), dao.getSortColumn(this.fragment.sortKey), this.fragment.sortAscending});
          }
          else {
            // A value of -1 means no date is stored under that key. The range is then built from
            // these values and the itinerary.
            long startDate = this.fragment.prefs.getLong(this.fragment.getStartDateKey(), -1L);
            long endDate = this.fragment.prefs.getLong(this.fragment.getEndDateKey(), -1L);
            if(this.fragment.subjectFilter != null) {
              this.fragment.subjectFilter.isActive();
            }

            Date[] dates = GuideUtils.getDateRange(startDate, endDate, itinerary);
            // The payload holds five items for date sorts and three for other sorts.
            // onProgressUpdate indexes args[2..4] on this basis, so both places must change
            // together.
            this.publishProgress(new Object[]{Integer.valueOf(3), dao.getSortColumn(this.fragment.sortKey), dates[0], dates[1], this.fragment.sortAscending});
          }

          if(this.fragment.isDestroyedState() || this.isCancelled()) {
            return Boolean.valueOf(false);
          }

          boolean hasOverview = this.fragment.checkOverview(dao);
          Object[] overviewArgs = new Object[4];
          overviewArgs[0] = Integer.valueOf(6);
          // Step 6 payload: show the sort button, show the display layout, then the search colour
          // flag.
          overviewArgs[1] = Boolean.valueOf(this.fragment.subjectFilter == null ? false : this.fragment.subjectFilter.isOverview);
          overviewArgs[2] = Boolean.valueOf(this.fragment.getOverviewState());
          overviewArgs[3] = Boolean.valueOf(hasOverview);
          this.publishProgress(overviewArgs);
          if(this.fragment.isDestroyedState() || this.isCancelled()) {
            return Boolean.valueOf(false);
          }

          // The dates block and the overview block are published only in GUIDE mode and outside
          // the pass-tour activity. Otherwise their views keep whatever state they already had.
          if(!(this.fragment.getActivity() instanceof GuideBrowserListPassTourActivity) && AppSession.getInstance().mode == AddMode.GUIDE) {
            this.publishProgress(new Object[]{Integer.valueOf(5), ActivityDateHelper.buildDates(dao, this.fragment.subjectType)});
            if(this.fragment.isDestroyedState() || this.isCancelled()) {
              return Boolean.valueOf(false);
            }

            this.publishProgress(new Object[]{Integer.valueOf(4), this.fragment.subjectFilter.extraInfo});
          }

          result = Boolean.valueOf(true);
        }
        else {
          return Boolean.valueOf(false);
        }
      }
      catch(Exception e) {
        AppUtils.logError(e, false);
        return Boolean.valueOf(false);
      }
    }

    return result;
  }

  @Override
  protected final void onPreExecute() {
    this.fragment.initTripType();
    this.fragment.initViews();
  }

  // args[0] is the step code published by loadData, the rest is that step's data
  @Override
  protected final void onProgressUpdate(Object[] args) {
    // Progress that arrives after destruction or cancellation, or with no step code, is ignored.
    if(!(this.fragment.isDestroyedState() || this.isCancelled()) && args != null && args.length > 0 && args[0] != null) {
      try {
        // The step code is parsed from its text form, so any Number or numeric String is accepted.
        int step = Integer.valueOf(args[0].toString()).intValue();
        this.getClass().getName();
        new Tracer((byte)0);
        switch(step) {
          case 0: {
            ((TextView)this.fragment.getView().findViewById(R.id.titleGuideBrowserActivity)).setText(args[1].toString());
            return;
          }
          case 2: {
            BaseBrowserListFragment.access$5900(this.fragment);
            // 900001 is used as a subject type with its own favorite-list behaviour. In
            // FAVORITE_LIST mode it hides the load button and the display layout and shows back.
            if(this.fragment.subjectType == 900001 && AppSession.getInstance().mode == AddMode.FAVORITE_LIST) {
              this.fragment.getActivity();
              View loadFavoriteButton = this.fragment.getView().findViewById(R.id.loadFavoriteBtn);
              loadFavoriteButton.setOnClickListener(this.fragment);
              loadFavoriteButton.setVisibility(8);
              ViewUtils.setBackButtonVisibility(this.fragment.getActivity(), 0);
              if(this.fragment.displayButtonLayout != null) {
                this.fragment.displayButtonLayout.setVisibility(4);
              }
            }

            if(AppSession.getInstance().mode == AddMode.ADD_TO_MY_TRIP || AppSession.getInstance().mode == AddMode.ADD_TO_MY_TRIP_FROM_FAVORITE) {
              ViewUtils.setBackButtonVisibility(this.fragment.getActivity(), 8);
            }

            // Favorite mode is off for 900001 even when search is enabled.
            this.fragment.adapter.setFavoriteMode(this.fragment.subjectType != 900001 && this.fragment.isSearchEnabled());
            this.fragment.recyclerView.setAdapter(this.fragment.adapter);
            if(this.fragment.subjectFilter != null && this.fragment.subjectFilter.isActive()) {
              this.fragment.iconSubjectText.setText("\'");
              this.fragment.sortButtonText.setText(R.string.Dates);
            }

            this.fragment.bindFooter(this.fragment.addPoiButton);
            this.fragment.unbindFooter(this.fragment.mapButton);
            return;
          }
          case 3: {
            if(!"trip_dates".equalsIgnoreCase(this.fragment.sortKey) && !"ac_date".equalsIgnoreCase(this.fragment.sortKey)) {
              // A null sort column becomes an empty string, not null, when passed to applyFilter.
              this.fragment.applyFilter(this.fragment.sortKey, null, null, (args[1] == null ? "" : args[1].toString()), (((boolean)Boolean.class.cast(args[2]))));
              return;
            }

            this.fragment.applyFilter(this.fragment.sortKey, (Date)args[2], (Date)args[3], (args[1] == null ? "" : args[1].toString()), (((boolean)Boolean.class.cast(args[4]))));
            return;
          }
          case 4: {
            this.fragment.addNewPoiButton = false;
            // Any failure while showing the overview hides the layout rather than leaving it half
            // set up.
            try {
              if(this.fragment.overviewSubjectLayout == null) {
                return;
              }

              Object showOverview = args[1];
              if(showOverview != null && (showOverview instanceof Boolean) && (((boolean)Boolean.class.cast(showOverview)))) {
                this.fragment.addNewPoiButton = true;
                this.fragment.overviewSubjectLayout.setVisibility(0);
                this.fragment.overviewSubjectLayout.setOnClickListener(new FavoriteButtonClickListener(this));
                return;
              }

              this.fragment.overviewSubjectLayout.setVisibility(8);
              return;
            }
            catch(Exception e) {
              this.fragment.overviewSubjectLayout.setVisibility(8);
              return;
            }
          }
          case 5: {
            try {
              this.fragment.overviewVisible = false;
              if(this.fragment.tourContainer == null) {
                return;
              }

              // tourInfo layout is [visible flag, photo, resource id]. tourInfo[2] is parsed only
              // when a photo is present.
              Object[] tourInfo = (Object[])args[1];
              if(tourInfo != null && (tourInfo[0] instanceof Boolean) && (((boolean)Boolean.class.cast(tourInfo[0])))) {
                this.fragment.overviewVisible = true;
                ImageView photoView = (ImageView)this.fragment.tourContainer.findViewById(R.id.photoIV);
                // The photo is hidden first and shown again only for a non-empty photo string, so
                // a missing photo leaves no stale image.
                photoView.setVisibility(8);
                if(tourInfo[1] != null) {
                  String photo = tourInfo[1].toString();
                  if(!StringUtils.isEmpty(photo)) {
                    photoView.setVisibility(0);
                    ImageLoader.loadResource(photoView, photo, Integer.valueOf(tourInfo[2].toString()).intValue());
                  }
                }

                this.fragment.tourContainer.setVisibility(0);
                this.fragment.tourContainer.setOnClickListener(new PhotoClickListener(this));
                return;
              }

              this.fragment.tourContainer.setVisibility(8);
              return;
            }
            catch(Exception e) {
              this.fragment.tourContainer.setVisibility(8);
              return;
            }
          }
          case 6: {
            // Without a sort button the display layout is not updated either.
            if(this.fragment.sortButton == null) {
              return;
            }

            Object showSort = args[1];
            if(showSort != null && (showSort instanceof Boolean) && (((boolean)Boolean.class.cast(showSort)))) {
              this.fragment.sortButton.setVisibility(0);
            }
            else {
              this.fragment.sortButton.setVisibility(8);
            }

            if(this.fragment.displayButtonLayout == null) {
              return;
            }

            Object showDisplay = args[2];
            if(showDisplay != null && (showDisplay instanceof Boolean) && (((boolean)Boolean.class.cast(showDisplay)))) {
              this.fragment.displayButtonLayout.setVisibility(0);
              Object searchActive = args[3];
              // Anything other than a Boolean true counts as false for the search colour.
              this.fragment.updateSearchColor((searchActive == null || !(searchActive instanceof Boolean) ? false : ((boolean)Boolean.class.cast(searchActive))));
              return;
            }

            this.fragment.displayButtonLayout.setVisibility(8);
            return;
          }
          default: {
            return;
          }
        }
      }
      catch(Exception e) {
        AppUtils.logError(e, false);
      }
    }
  }

  static void access$4900(BaseBrowserListFragment$2 task) {
    // Opens the subject's overview HTML with the app data "files" folder as base URL, so relative
    // resources resolve there. -16777216 is 0xFF000000, opaque black.
    ActivityLauncher.openHtml((Activity)task.fragment.getActivity(), AboutContent.getContentText(task.fragment.subjectType, task.fragment.getDao()), "",
        "file://" + AppPaths.getInstance(task.fragment.getActivity().getApplicationContext()).getFilesDir(), -16777216);
  }

  static void access$5000(BaseBrowserListFragment$2 task) {
    BaseBrowserListFragment fragment = task.fragment;
    ActivityLauncher.openSubject(fragment.subjectType, fragment.getActivity());
  }
}
