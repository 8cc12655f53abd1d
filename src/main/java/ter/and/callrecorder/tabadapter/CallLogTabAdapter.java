package ter.and.callrecorder.tabadapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import ter.and.callrecorder.fragments.CallLogFavoriteFragment;
import ter.and.callrecorder.fragments.CallLogFragment;

public class CallLogTabAdapter extends FragmentStatePagerAdapter {

	private final Context c;
	public Fragment callLogFragment;
	public Fragment favoriteLogFragment;
	
	public CallLogTabAdapter(FragmentManager fm, Context c) {
		super(fm);
		this.c = c;
	}
	
	@Override
	public Fragment getItem(int i) {
		// Fragments are cached in the public fields, so each position always returns the same
		// instance. Positions other than 0 and 1 return null.
		Fragment fr = null;
		switch (i) {
		case 0:
			if (callLogFragment == null) {
				callLogFragment = new CallLogFragment();
			}
			fr = callLogFragment;
			break;
		case 1:
			if (favoriteLogFragment == null) {
				favoriteLogFragment = new CallLogFavoriteFragment();
			}
			fr = favoriteLogFragment;
			break;
		}
		return fr;
	}
	
	@Override
	public int getCount() {
		// Must match the positions handled in getItem and getPageTitle.
		return 2;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Unknown positions fall back to the first tab's title.
		String title = "Recorded files";
		switch (position) {
		case 0:
			title = "Recorded files";
			break;
		case 1:
			title = "Favorited";
			break;
		}
		return title;
	}

}
