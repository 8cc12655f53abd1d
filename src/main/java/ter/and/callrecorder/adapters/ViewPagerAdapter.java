/*
 * Feeds a pager with five tutorial screens, creating the matching fragment for positions 0 to 4 in
 * order. As a FragmentStatePagerAdapter it may destroy pages scrolled out of view and rebuild them
 * by calling getItem again, so getItem returns a fresh instance on every call.
 */
package ter.and.callrecorder.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import ter.and.callrecorder.fragments.TutorialFragment1;
import ter.and.callrecorder.fragments.TutorialFragment2;
import ter.and.callrecorder.fragments.TutorialFragment3;
import ter.and.callrecorder.fragments.TutorialFragment4;
import ter.and.callrecorder.fragments.TutorialFragment5;

public class ViewPagerAdapter extends FragmentStatePagerAdapter {
	
	/**
	 * Must equal the number of cases in getItem, because the pager asks for every position below
	 * this count.
	 */
	private final int PAGES = 5;

	public ViewPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		switch (position) {
		case 0:
			fragment = new TutorialFragment1();
			break;
		case 1:
			fragment = new TutorialFragment2();
			break;
		case 2:
			fragment = new TutorialFragment3();
			break;
		case 3:
			fragment = new TutorialFragment4();
			break;
		case 4:
			fragment = new TutorialFragment5();
			break;
		default:
			throw new IllegalArgumentException("The item position should be less or equal to:" + PAGES);
		}
		return fragment;
	}

	@Override
	public int getCount() {
		return PAGES;
	}

}
