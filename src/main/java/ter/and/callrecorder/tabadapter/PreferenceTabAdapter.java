package ter.and.callrecorder.tabadapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import ter.and.callrecorder.fragments.PreferenceFragment;
import ter.and.callrecorder.fragments.PreferenceIgnoreFragment;

public class PreferenceTabAdapter extends FragmentStatePagerAdapter {
	
	private final Context c;
	public Fragment preferenceFragment;
	public Fragment preferenceIgnoreFragment;
	
	public PreferenceTabAdapter(FragmentManager fm, Context c) {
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
			if (preferenceFragment == null) {
				preferenceFragment = new PreferenceFragment();
			}
			fr = preferenceFragment;
			break;
		case 1:
			if (preferenceIgnoreFragment == null) {
				preferenceIgnoreFragment = new PreferenceIgnoreFragment();
			}
			fr = preferenceIgnoreFragment;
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
		String title = "Preferences";
		switch (position) {
		case 0:
			title = "Preferences";
			break;
		case 1:
			title = "Filter";
			break;
		}
		return title;
	}

}
