/*
 * Base RecyclerView holder that drives a circular download progress view for an item identified by
 * string entry ids. bind stores the entries, mode and position, then picks a state for the view.
 * The view is hidden for modes 144 and 145 or for empty entries. It shows live progress from a
 * broadcast Intent when stored preferences match this item. It shows queued when the download
 * service has an active task for an entry, and idle otherwise. refresh re-runs bind with the
 * stored fields, so bind must have run first. Clicks on the progress view either ask the listener
 * to refresh or fall through to the subclass's onProgressClick.
 */
package com.velbevik.view.travel.holder;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.dao.services.DownloadManadgerCTIntentService;
import com.velbevik.dao.services.download.DownloadTasks;
import com.velbevik.model.DestinationQueries;
import com.velbevik.model.PoiInfo;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.adapter.BaseViewHolder;
import com.velbevik.view.component.waiting.CircularDownloadProgressView;
import com.velbevik.view.travel.pager.TravelActions;

import java.util.HashMap;
import java.util.List;

public abstract class AbstractDownloadHolder<T extends AbstractDownloadHolder.ActionListener> extends BaseViewHolder implements View.OnClickListener {

    protected CircularDownloadProgressView progressView;
    /**
     * May be null; onClick then skips the refresh callback.
     */
    protected T listener;

    public int position;

    public String[] entries;

    /**
     * Records are separated by "_#_", and each record splits into fields on "---###---".
     * findFirstEntry, findEntryWithValue and hasDefaultFavorites read this field, but this class
     * never assigns it.
     */
    public String packedEntries;

    private int mode;

    public AbstractDownloadHolder(@NonNull final View itemView, @Nullable T itemListener) {
        super(itemView);
        progressView = itemView.findViewById(R.id.circularDownloadProgressview);
        progressView.setOnClickListener(this);

        listener = itemListener;
    }

    public final void bind(final String[] entries, int mode, final int position, @Nullable Intent intent) {
        this.position = position;

        this.entries = entries;
        this.mode = mode;

        // When true, the progress view is hidden and bind returns before any download state is
        // checked. shouldHideProgress picks INVISIBLE or GONE.
        boolean isVisible = (mode == 144 || mode == 145 || StringUtils.isEmptyArray(entries));
        if (isVisible) {
            progressView.setVisibility(shouldHideProgress() ? View.INVISIBLE : View.GONE);
            return;
        }

        progressView.setVisibility(View.VISIBLE);

        // Hiding here does not return, so the branches below can still apply idle, queued or
        // progress state.
        boolean hasDefaultFav = hasDefaultFavorites();
        if (hasDefaultFav) {
            progressView.setVisibility(shouldHideProgress() ? View.INVISIBLE : View.GONE);
        }

        final List<Integer> activeTaskIds = DownloadManadgerCTIntentService.getActiveTaskIds();
        // Must run after position is set above, because containsFavorite builds task ids from it.
        boolean hasFavorite = containsFavorite(activeTaskIds, entries);
        boolean hasLowCnxFavorite = false;

        // the stored setting holds the hash code of the entry id
        if (entries != null) {
            // A non-zero stored value is compared with each entry id's hashCode, so a zero value
            // never matches.
            int nonWifiFavId = AppPreferences.getInstance(itemView.getContext()).getInt("DISPLAY_PICTURE_ON_LOW_CONNEXION");
            if (nonWifiFavId != 0) {
                for (String id : entries) {
                    if (!StringUtils.isBlank(id) && id.hashCode() == nonWifiFavId) {
                        hasLowCnxFavorite = true;
                        break;
                    }
                }
            }
        }

        // Live progress applies only when all three hold: the low-connection setting names one of
        // the entries, a matching task is active, and the high-connection setting equals this
        // holder's position.
        if (hasLowCnxFavorite && hasFavorite && AppPreferences.getInstance(itemView.getContext()).getInt("DISPLAY_PICTURE_ON_HIGH_CONNEXION") == position) {
            try {
                if (intent == null) {
                    if (progressView != null) {
                        progressView.showIdle();
                    }
                    return;
                }
                // Cases 121, 125, 130 and 131 re-enter bind with a null intent. If this branch is
                // taken again, it shows idle and returns, so the recursion stops after one level.
                int fbMode = intent.getIntExtra("fbMode", -1);
                switch (fbMode) {
                    case 121:
                        refresh(null);
                        break;
                    case 122:
                        break;
                    case 124:
                        int[] infos = intent.getIntArrayExtra("BRODCAST_INFO_INTENT");
                        if (progressView != null && infos != null) {
                            progressView.setVisibility(View.VISIBLE);
                            progressView.setProgressValue((int) (Math.max(infos[1], Math.abs((double) (infos[0] / 100.0))) / infos[0] * 100));
                        }
                        break;
                    case 125:
                        refresh(null);
                        break;
                    case 130:
                        refresh(null);
                        break;
                    case 131:
                        refresh(null);
                        break;
                }
            } catch (Exception e) {
                AppUtils.logException(e, false);
            }
        } else if (activeTaskIds.isEmpty() || !hasFavorite) {
            if (!hasDefaultFav) {
                progressView.showIdle();
            } else {
                progressView.setVisibility(shouldHideProgress() ? View.INVISIBLE : View.GONE);
            }
        } else {
            progressView.showQueued();
        }
    }

    /**
     * Needs a prior bind, because it reuses the stored entries, mode and position.
     */
    public void refresh(final Intent intent) {
        bind(entries, mode, position, intent);
    }

    /**
     * Returns the fields of the first record that has exactly DestinationQueries.defaultCount
     * fields and whose first field is neither blank nor "ghost_city" (case ignored). Returns null
     * when there is no such record or packedEntries is blank. For example, if a "ghost_city"
     * record comes before a "p1" record, the "p1" record is returned.
     */
    protected final String[] findFirstEntry() {
        if (StringUtils.isBlank(packedEntries)) return null;

        final String[] poisList = packedEntries.split("_#_");
        for(final String item : poisList) {
            String[] params = item.split("---###---");
            if (params.length == DestinationQueries.defaultCount
                    && !StringUtils.isBlank(params[0])
                    && !"ghost_city".equalsIgnoreCase(params[0])) {
                return params;
            }
        }

        return null;
    }

    /**
     * Works like findFirstEntry, but picks the first well-formed record whose fourth field is
     * neither blank nor "-1".
     */
    protected final String[] findEntryWithValue() {
        if (StringUtils.isBlank(packedEntries)) return null;

        final String[] poisList = packedEntries.split("_#_");
        for(final String item : poisList) {
            String[] params = item.split("---###---");
            if (params.length == DestinationQueries.defaultCount) {
                String value = params[3];
                if (!StringUtils.isBlank(value) && !"-1".equalsIgnoreCase(value)) {
                    return params;
                }
            }
        }

        return null;
    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.circularDownloadProgressview) {
            // These modes, and items whose entries are all ghost, skip the active-task check and
            // go straight to the subclass.
            if (mode == 142 || mode == 144 || mode == 14222 || isGhostOnly()) {
                onProgressClick(v);
                return;
            }

            // When some record lacks its default-favorite flag and a download for an entry is
            // active, the click only asks the listener to refresh. With a null listener, such a
            // click does nothing.
            if (!hasDefaultFavorites()) {
                final List<Integer> activeTaskIds = DownloadManadgerCTIntentService.getActiveTaskIds();
                boolean hasFavorite = containsFavorite(activeTaskIds, entries);
                if (hasFavorite) {
                    if (listener != null) {
                        listener.onRefresh();
                    }
                    return;
                }
            }
        }
        // Clicks on any other view also land here.
        onProgressClick(v);
    }

    /**
     * True for a null or empty array, and for arrays where every id is blank or "ghost_city". For
     * example, {"", "GHOST_CITY"} gives true and {"ghost_city", "p1"} gives false.
     */
    public final boolean isGhostOnly() {
        if (entries == null) return true;

        for(String id : entries) {
            if (!StringUtils.isBlank(id) && !"ghost_city".equalsIgnoreCase(id)) {
                return false;
            }
        }

        return true;
    }

    protected abstract void onProgressClick(final View v);

    /**
     * Hook for subclasses. False hides the view with GONE; true hides it with INVISIBLE, so it
     * keeps its layout space.
     */
    protected boolean shouldHideProgress() {
        return false;
    }

    /**
     * True when packedEntries is blank, or when every well-formed record with a non-blank first
     * field has its preference flag set. The flag is keyed by that field's hashCode and the
     * normalized third field. One missing flag makes the result false.
     */
    protected final boolean hasDefaultFavorites() {
        if (StringUtils.isBlank(packedEntries)) return true;

        boolean result = true;
        final String[] poisList = packedEntries.split("_#_");
        for(final String item : poisList) {
            String[] params = item.split("---###---");
            if (params.length == DestinationQueries.defaultCount
                    && !StringUtils.isBlank(params[0])
                    && !AppPreferences.getInstance(itemView.getContext()).getBoolean("HAS_DEFAULT_FAVORITE_" + params[0].hashCode() + "-" + StringUtils.normalize(params[2]))) {
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * True when the favorite task id of some non-blank id, built with this holder's current
     * position, is in the active list. A null ids array gives false.
     */
    private boolean containsFavorite(List<Integer> activeTaskIds, String[] locs) {
        if (locs == null) return false;

        boolean result = false;
        for(String id : locs) {
            if (!StringUtils.isBlank(id) && activeTaskIds.contains(DownloadTasks.buildFavoriteId(id, false, position))) {
                result = true;
                break;
            }
        }

        return result;
    }

    public interface ActionListener {
        void onRefresh();
        void onItemAction(int action, View view, TravelActions.Item item);
        void onFavoriteAction(View view, TravelActions.Favorite favorite, HashMap<String, PoiInfo> pois);
        void onDetailAction(View view, TravelActions.Item item);
    }
}
