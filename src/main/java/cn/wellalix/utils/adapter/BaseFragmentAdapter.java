/*
 * Supplies a ViewPager from the public nList, which callers fill directly, and tracks pages by
 * fragment identity. getItemPosition keeps listed fragments in place, and getItemId ties each
 * fragment's id to its hashCode, so fragments can be removed or replaced after
 * notifyDataSetChanged.
 */
package cn.wellalix.utils.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class BaseFragmentAdapter extends FragmentPagerAdapter {
    public List<Fragment> nList = new ArrayList<>();

    public BaseFragmentAdapter(@NonNull FragmentManager fm, int behavior) {
        super(fm, behavior);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        if( nList.size() > position && position >= 0 ){
            return nList.get(position);
        }
        return null;
    }



    @Override
    public int getCount() {
        return nList.size();
    }

    /**
     * Fragments no longer in nList report POSITION_NONE, so the pager drops them on its next
     * refresh.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        for( Object c : nList ){
            if( object == c ) return POSITION_UNCHANGED;
        }
        return POSITION_NONE;
    }

    @Override
    public long getItemId(int position) {
        return nList.get(position).hashCode();
    }
}
