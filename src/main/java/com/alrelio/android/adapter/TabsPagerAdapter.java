/*
 * Supplies the view pager with a newly built fragment for each page position and remembers, per
 * position, the fragment it built, so that other code can reach a live page through getFragment.
 * getItem fills that map, destroyItem removes the entry for a released page, and getCount limits
 * which positions the pager asks for.
 */
package com.alrelio.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;

import com.alrelio.android.BTSFragment;
import com.alrelio.android.MainFragment;
import com.alrelio.android.MapFragment;
import com.alrelio.android.MarkerLocationFragment;
import com.alrelio.android.RouteFragment;
import com.alrelio.android.ServingCellBrowserFragment;
import com.alrelio.android.SqliteBrowserMasterDataFragment;
import com.alrelio.android.offlineMapFragment;

import java.util.HashMap;
import java.util.Map;

public class TabsPagerAdapter extends FragmentPagerAdapter {
	/**
	 * An entry exists only between getItem building the page and destroyItem releasing it.
	 */
	private Map<Integer, Fragment> mPageReferenceMap = new HashMap<Integer, Fragment>();

	public TabsPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int index) {
		// Stays null for an index with no case, and that null is then returned without being
		// stored.
		Fragment myFragment = null;
		switch (index) {
		case 0:
			myFragment = MainFragment.newInstance();
			mPageReferenceMap.put(index, myFragment);
			break;
		case 1:
			myFragment = ServingCellBrowserFragment.newInstance();
			mPageReferenceMap.put(index, myFragment);
			
			break;
		case 2:
			myFragment = MapFragment.newInstance();
			mPageReferenceMap.put(index, myFragment);
			break;
		case 3:
			myFragment = BTSFragment.newInstance();
			mPageReferenceMap.put(index, myFragment);
			break;
		case 4:
			//MarkerLocationFragment
			myFragment = MarkerLocationFragment.newInstance();
			mPageReferenceMap.put(index, myFragment);
			break;
		case 5:
			myFragment = RouteFragment.newInstance();
			mPageReferenceMap.put(index, myFragment);
			break;
		case 6:
			myFragment=SqliteBrowserMasterDataFragment.newInstance();
			mPageReferenceMap.put(index, myFragment);
			break;
		case 7:
			myFragment=offlineMapFragment.newInstance();
			mPageReferenceMap.put(index, myFragment);
			break;
		}

		return myFragment;
	}

	@Override
	public int getCount() {
		// get item count - equal to number of tabs
		return 7;
	}
	
	@Override
	public void destroyItem(View container, int position, Object object) {
		super.destroyItem(container, position, object);
		// Dropping the entry after the superclass detaches the page stops getFragment from handing
		// out a fragment whose page is gone.
		mPageReferenceMap.remove(position);
	}
	/**
	 * Returns null for a position the pager has not built yet or has already destroyed, so callers
	 * must check the result.
	 */
	public Fragment getFragment(int key) {
	    return mPageReferenceMap.get(key);
	}
	
}
