/*
 * Holds one pager page: its view and tab title, plus sign, sign2 and type; UViewPagerAdapter reads
 * only view and title.
 */
package cn.nr19.u.viewpage;

import android.view.View;

public class UViewPagerItem {

	public View view;

	public String title;

	public int sign;

	public Object sign2;

	public int type;

	public UViewPagerItem(View view, String title) {
		this.view = view;
		this.title = title;
	}

	public UViewPagerItem() {

	}

	public UViewPagerItem(View v) {
		this.view = v;
	}


}
