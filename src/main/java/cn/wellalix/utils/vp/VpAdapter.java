/*
 * Holds the ordered Page list behind a ViewPager. add appends a page and delRightPage trims the
 * pages after a given index. Both call notifyDataSetChanged so the pager re-queries the overrides,
 * which drop pages no longer in the list by identity.
 */
package cn.wellalix.utils.vp;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import cn.wellalix.page.Page;

import java.util.ArrayList;
import java.util.List;

public class VpAdapter extends FragmentPagerAdapter {
    private List<Page> nList = new ArrayList<>();

    public VpAdapter(@NonNull FragmentManager fm, int behavior) {
        // The behavior argument is ignored; only the current fragment is resumed.
        super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    public List<Page> getList(){
        return nList;
    }

    public void add( Page page ){
        nList.add(page);
        notifyDataSetChanged();
    }

    /**
     * 删除右边页
     */
    public void delRightPage( int i ){
        // Keeps indices 0 through i. For example, with five pages and i = 2, pages 4 and then 3
        // are removed, leaving three.
        if( getCount() < i )return;
        while( nList.size() > i + 1 ){
            nList.remove(nList.size() - 1);
        }
        notifyDataSetChanged();
    }



    @NonNull
    @Override
    public Page getItem(int position) {
        return nList.get(position);
    }


    @Override
    public int getCount() {
        return nList.size();
    }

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
