/*
 * Each addTab stores a TabInfo both in mTabs and as the tab's tag, so a tab's position in mTabs is
 * also its page index. Selecting a tab looks up that index and moves the pager. A page change
 * selects the action bar item at the same index. getItem builds pages on demand from the stored
 * class name and arguments.
 */
package nl.lorbevex.pocket.common;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.ArrayList;

/**
 * Pages of fragments in a ViewPager, kept in step with the action bar's tabs: selecting a tab
 * shows its page and swiping to a page selects its tab. The caller sets it on the pager after
 * adding the tabs.
 */
public class TabsAdapter extends FragmentPagerAdapter implements ActionBar.TabListener,
		ViewPager.OnPageChangeListener {

	private final Context mContext;
	private final ActionBar mActionBar;
	private final ViewPager mViewPager;
	/**
	 * Kept in the action bar's tab order, since addTab appends to both together.
	 */
	private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

	private static final class TabInfo {
		private final Class<?> mClass;
		private final Bundle mArgs;

		TabInfo(Class<?> clss, Bundle args) {
			mClass = clss;
			mArgs = args;
		}
	}

	public TabsAdapter(SherlockFragmentActivity activity, ViewPager pager) {
		super(activity.getSupportFragmentManager());
		mContext = activity;
		mActionBar = activity.getSupportActionBar();
		mViewPager = pager;
		// Replaces any page change listener already set on the pager.
		mViewPager.setOnPageChangeListener(this);
	}

	/**
	 * Adds a tab whose page is a new instance of clss with args as its arguments.
	 */
	public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args) {
		TabInfo info = new TabInfo(clss, args);
		// The tag is the TabInfo itself, which onTabSelected finds again with indexOf.
		tab.setTag(info);
		tab.setTabListener(this);
		mTabs.add(info);
		mActionBar.addTab(tab);
		// Tells the pager that its page count has grown.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mTabs.size();
	}

	@Override
	public Fragment getItem(int position) {
		TabInfo info = mTabs.get(position);
		// Called when the pager needs a fragment for a position it does not hold yet; each new
		// instance gets the stored args Bundle.
		return Fragment.instantiate(mContext, info.mClass.getName(), info.mArgs);
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// indexOf compares by identity here, because TabInfo does not override equals.
		mViewPager.setCurrentItem(mTabs.indexOf(tab.getTag()));
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Keeps the tab in step when the user swipes. If this triggers onTabSelected, it only asks
		// the pager for the page it already shows.
		mActionBar.setSelectedNavigationItem(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
