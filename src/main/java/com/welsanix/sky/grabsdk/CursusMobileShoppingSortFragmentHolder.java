/*
 * Shows a two-tab filter screen, TYPE and TERMINAL, as a ViewPager bound to a SlidingTabLayout,
 * and returns the user's choices to the calling activity. onCreate styles the toolbar and the
 * tabs, then calls reloadViews, which attaches a SortPagerAdapter only once. The adapter keeps one
 * CursusMobileShoppingSortFilter per tab in its filters array and refreshes that array on each
 * instantiateItem. applyFilterAction has the adapter gather a string from each fragment into an
 * Intent and finish with RESULT_OK. The toolbar arrow and the back button both finish with
 * RESULT_CANCELED instead.
 */
package com.welsanix.sky.grabsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CursusMobileShoppingSortFragmentHolder extends CursusActivityBase
{
	private SlidingTabLayout mSlidingTabs;
	private ViewPager mViewPager;
	private static Context mContext;
	private static ArrayList<String> selectedItems;
	private static JSONObject _dictCursus = new JSONObject();
	private static JSONArray _arrCategories = new JSONArray();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// super.onCreate may leave the activity finishing; in that case no layout is inflated and
		// reloadViews is never reached.
		if (isFinishing())
		{
			return;
		}

		this.mContext = this;
		setContentView(R.layout.activity_mobile_shopping_sorting_holder);
		toolbar = (Toolbar) findViewById(R.id.app_bar);

		setSupportActionBar(toolbar);
		getSupportActionBar().show();
		getSupportActionBar().setTitle("Filter");
		toolbar.setNavigationIcon(getTintedBackButton());
		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				discardFilterAction();
			}
		});

		// Store tabbed sorting support
		mSlidingTabs = (SlidingTabLayout) findViewById(R.id.sliding_tab);
		mSlidingTabs.setDistributeEvenly(true);
		mSlidingTabs.setCustomTabView(R.layout.tab_item, R.id.tab_name);
		mSlidingTabs.setSelectedIndicatorColors(this.getResources().getColor(R.color.primaryColor_green));
		mSlidingTabs.setDividerColor(this.getResources().getColor(R.color.background_gray_highlight));

		// A style color of 0 counts as unset. When it is set, it replaces the indicator colors
		// chosen above and the tab text color is left alone; otherwise only the text turns gray.
		if (Grab.getGrabStyles().getFoodRetailServicesButtonTextColor() != 0)
		{
			int textColor = Grab.getGrabStyles().getFoodRetailServicesButtonTextColor();

			mSlidingTabs.setSelectedIndicatorColors(textColor, textColor, textColor);
		}
		else
		{
			mSlidingTabs.setTextColor(this.getResources().getColor(R.color.grab_text_gray));
		}
		reloadViews();
	}

	@Override
	public void onBackPressed()
	{
		discardFilterAction();
		return;
	}

	/**
	 * Acts only once reloadViews has installed a SortPagerAdapter, and passes the current tab so
	 * that tab's fragment supplies the activity that gets the result.
	 */
	public void applyFilterAction()
	{
		if (mViewPager.getAdapter() instanceof SortPagerAdapter)
		{
			((SortPagerAdapter) mViewPager.getAdapter()).navigateWithFilter(mViewPager.getCurrentItem());
		}
	}

	private void discardFilterAction()
	{
		this.setResult(RESULT_CANCELED);
		finish();
	}

	private void reloadViews()
	{
		try
		{
			// The adapter is created only when the pager has none, so repeated calls rebind the
			// tabs without replacing fragments. Any exception, such as a missing pager view, ends
			// the method quietly and leaves the tabs unbound.
			mViewPager = (ViewPager) findViewById(R.id.pager);
			if (mViewPager.getAdapter() == null)
			{
				mViewPager.setAdapter(new SortPagerAdapter(getSupportFragmentManager()));
			}
			else if (mViewPager.getAdapter() instanceof SortPagerAdapter)
			{
				mViewPager.getAdapter();
			}
			mSlidingTabs.setViewPager(mViewPager);
		}
		catch (Exception ex)
		{
			return;
		}
	}

	class SortPagerAdapter extends FragmentPagerAdapter implements CursusMobileShoppingApplyFilterInterface
	{
		private final String[] tabNames = {
			"TYPE", "TERMINAL"
		};
		private String[] _arrFragmentIDs = new String[getCount()];

		/**
		 * Filled by getItem and instantiateItem, indexed by tab position. Its length must stay equal to getCount().
		 */
		private CursusMobileShoppingSortFilter[] filters = new CursusMobileShoppingSortFilter[2];

		@Override
		public void navigateWithFilter(int position)
		{
			// position must index a stored filter; for an out-of-range tab nothing happens and the
			// activity stays open.
			if (filters != null && filters.length > position)
			{
				Intent i = new Intent();
				try
				{
					String[] intentTags = new String[] {
						"categoryDescription", "terminalDescription"
					};
					// idx pairs each tab with a key: filters[0] (TYPE) fills categoryDescription
					// and filters[1] (TERMINAL) fills terminalDescription. If either call fails,
					// the trace is printed and the activity still finishes with the extras added
					// so far.
					for (int idx = 0; idx < intentTags.length; idx++)
					{
						i.putExtra(intentTags[idx], filters[idx].buildReturnString(idx));
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				filters[position].getActivity().setResult((Activity.RESULT_OK), i);
				filters[position].getActivity().finish();
			}
		}

		public SortPagerAdapter(FragmentManager fm)
		{
			super(fm);
			for (int i = 0; i < getCount(); i++)
			{
				_arrFragmentIDs[i] = "";
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			// FragmentPagerAdapter may hand back a fragment restored by the FragmentManager
			// without calling getItem, so filters is refreshed here to point at the live fragment.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			_arrFragmentIDs[position] = fragment.getTag();
			if (fragment instanceof CursusMobileShoppingSortFilter)
			{
				filters[position] = (CursusMobileShoppingSortFilter) fragment;
			}
			return fragment;
		}

		@Override
		public Object instantiateItem(View container, int position)
		{
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			_arrFragmentIDs[position] = fragment.getTag();
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			return tabNames[position];
		}

		/**
		 * The Location argument tells the new fragment which tab, 0 or 1, it serves.
		 */
		@Override
		public Fragment getItem(int position)
		{
			filters[position] = new CursusMobileShoppingSortFilter();

			// Add Parameters and pass to fragment
			Bundle args = new Bundle();
			args.putInt("Location", position);
			filters[position].setArguments(args);
			return filters[position];
		}

		@Override
		public int getCount()
		{
			return 2;
		}
	}
}
