/*
 * PagerAdapter whose pages are the views held in a list of UViewPagerItem. add and removeTabPage
 * change the list and notify, and getItemPosition returns POSITION_NONE, so every notify makes the
 * ViewPager destroy and rebuild all pages. The list given to the constructor is kept as is and
 * getList returns it, so edits made through it need notifyDataSetChanged. When rePositon is not
 * -1, every position shows that one page.
 */
package cn.nr19.u.viewpage;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class UViewPagerAdapter extends PagerAdapter {

	private List<UViewPagerItem> mTabPagers = new ArrayList<>();

	// 不为 -1 时，所有位置都显示该位置的页面
	public int rePositon = -1;

	public UViewPagerAdapter() {
		mTabPagers = new ArrayList<>();
	}

	public UViewPagerAdapter(List<UViewPagerItem> list) {
		mTabPagers = list;
	}

	public void add(UViewPagerItem item){
		mTabPagers.add(item);
		notifyDataSetChanged();
	}

	public int size() {
		return mTabPagers.size();
	}

	public UViewPagerItem getItem(int index) {
		if (mTabPagers.size() > index) {
			return mTabPagers.get(index);
		}
		return null;
	}

	public List<UViewPagerItem> getList() {
		return mTabPagers;
	}

	public int getSize() {
		return mTabPagers.size();
	}

	public void removeTabPage(int index) {
		if (mTabPagers.isEmpty() || index >= mTabPagers.size()) {
			return;
		}
		mTabPagers.remove(index);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mTabPagers.size();
	}

	@NonNull
	@Override
	public Object instantiateItem(@NonNull ViewGroup container, int position) {
		View result = container;
		try {

			// Any exception here is swallowed and the container itself is returned, which
			// isViewFromObject matches to no page.
			final View pv = mTabPagers.get(position).view;

			// A view can have only one parent, so its current parent is emptied with
			// removeAllViews, which drops all of that parent's children, not just this view.
			if (pv.getParent() != null) {
				final ViewGroup vp = (ViewGroup) pv.getParent();
				if (vp != null) {
					vp.removeAllViews();
				}
			}
			if (rePositon == -1) {
				container.addView(mTabPagers.get(position).view, ViewPager.LayoutParams.MATCH_PARENT,
						ViewPager.LayoutParams.MATCH_PARENT);
				result = mTabPagers.get(position).view;
			}
			else {
				// With rePositon 0 and three pages, positions 0, 1 and 2 all add page 0's view.
				container.addView(mTabPagers.get(rePositon).view, ViewPager.LayoutParams.MATCH_PARENT,
						ViewPager.LayoutParams.MATCH_PARENT);
				result = mTabPagers.get(rePositon).view;
			}

		}
		catch (Exception ex) {
		}
		return result;
	}

	@Override
	public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
		// The page's own view, as instantiateItem returned it; a removed tab shifts the list, so
		// the position may no longer point at it.
		container.removeView((View) object);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		if (position >= mTabPagers.size()) {
			return null;
		}
		return mTabPagers.get(position).title;
	}

	@Override
	public int getItemPosition(@NonNull Object object) {
		// Returns POSITION_NONE for every page, so all pages count as changed on each notify.
		return POSITION_NONE;
	}

	@Override
	public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
		return view == object;
	}


}
