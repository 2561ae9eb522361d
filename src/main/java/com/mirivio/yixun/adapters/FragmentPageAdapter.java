/*
 * Gives a FragmentPagerAdapter a fixed set of fragments. It keeps the caller's array as given,
 * returns the fragment at each position, and reports the array length as the count.
 */
package com.mirivio.yixun.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class FragmentPageAdapter extends FragmentPagerAdapter
{
	private Fragment[] maFragments;

	public FragmentPageAdapter(FragmentManager poFm, Fragment[] paFragments)
	{
		super(poFm);

		maFragments = paFragments;
	}

	@Override
	public Fragment getItem(int piPosition)
	{
		return maFragments[piPosition];
	}

	@Override
	public int getCount()
	{
		return maFragments.length;
	}
}
