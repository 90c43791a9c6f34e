/*
 * Feeds the contact pager one ContactPageFragment for each entry of the activity's sortedData. It
 * keeps the activity's registeredFragments in step with the live pages so that loadMyView can find
 * them. Each time a page is instantiated, it starts that page's download.
 */
package com.beldario.appid1012.map_module.contact_page;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.beldario.appid1012.R;

class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
	final ContactPageActivity activity;

	public ScreenSlidePagerAdapter(ContactPageActivity activity, FragmentManager fragmentManager) {
		super(fragmentManager);
		this.activity = activity;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Unregister first so getRegisteredFragment returns null for a page that is being torn
		// down.
		activity.registeredFragments.remove(position);
		super.destroyItem(container, position, object);
	}

	@Override
	public int getCount() {
		return activity.sortedData.length;
	}

	@Override
	public Fragment getItem(int position) {
		Bundle arguments = new Bundle();
		// cpf is overwritten on every call, so it tracks the newest fragment, not the visible one.
		activity.cpf = new ContactPageFragment();
		arguments.putInt("position", position);
		activity.cpf.setArguments(arguments);
		return activity.cpf;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Positions are 1-based in titles: position 0 shows the label plus " 1".
		return activity.getString(R.string.contact_page_position) +" "+(position + 1);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The base class reuses a restored fragment or calls getItem, so registering here covers
		// both cases. Because of neighbour preloading, currentPosition ends at the last page
		// instantiated.
		Fragment createdFragment = (Fragment) super.instantiateItem(container, position);
		activity.registeredFragments.put(position, createdFragment);
		activity.currentPosition = position;
		activity.downloadJSON();
		return createdFragment;
	}
}
