package com.velbevik.view.travel.pager;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.velbevik.view.fragment.GalleryFragment;

/**
 * Pages one GalleryFragment per entry of the sparse array, and state is saved for pages that leave
 * the window.
 */
public final class TravelPagerAdapter extends FragmentStatePagerAdapter {
    
    private SparseArray<GalleryFragment.GalleryImage> sources = new SparseArray<>();

    public TravelPagerAdapter(@NonNull FragmentManager fm, @Nullable SparseArray<GalleryFragment.GalleryImage> array) {
        super(fm);
        // The initial empty array is overwritten, so sources may be null here and getCount guards
        // for that.
        sources = array;
    }

    /**
     * Returns the number of fragments in the view pager.
     *
     * @return number of fragments to be displayed in the view pager.
     */
    @Override
    public final int getCount() {
        return sources == null ? 0 : sources.size();
    }

    /**
     * A method that is called to instantiate object for the current position.
     *
     * @param position position of current fragment in the view pager.
     * @return an instance of the fragment to be displayed.
     */
    @Override
    public final Fragment getItem(final int position) {
        // Looks up by key, not index; positions only match when keys run 0 to size-1, otherwise
        // get returns null.
        return GalleryFragment.newInstance(sources.get(position));
    }

    /**
     * remove the fragment at the current position.
     *
     * @param container the container from which to remove the fragment.
     * @param position  the position of the fragment in the view pager.
     * @param object    the object to be removed from the view pager.
     */
    @Override
    public final void destroyItem(final ViewGroup container, final int position, final Object object) {
        super.destroyItem(container, position, object);
    }

}
