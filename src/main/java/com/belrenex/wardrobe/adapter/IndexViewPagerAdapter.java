/*
 * Serves a fixed list of already built Views as ViewPager pages. The View itself is the page key:
 * it is added to the pager when the pager asks for a page and removed when the page is dropped, so
 * pages are kept in the list and reused rather than rebuilt.
 */
package com.belrenex.wardrobe.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

public class IndexViewPagerAdapter extends PagerAdapter {

    /**
     * The caller's list is held as given; page i is views.get(i).
     */
    List<View> views;

    public IndexViewPagerAdapter(List<View> views) {
        this.views = views;
    }

    /**
     * 移除一个给定位置的页面。适配器有责任从容器中删除这个视图。 这是为了确保在finishUpdate(viewGroup)返回时视图能够被移除
     */
    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView(views.get(position));
    }

    /**
     * 返回要滑动的View的个数
     */
    @Override
    public int getCount() {
        return views.size();
    }

    /**
     * 返回一个给定位置的页面。适配器有责任把这个页面添加到容器中以确保在finishUpdate返回后对这个页面的添加。
     */
    @Override
    public Object instantiateItem(View container, int position) {
        ((ViewPager) container).addView(views.get(position), 0);
        // The View is returned as its own page key, which lets isViewFromObject match by identity.
        return views.get(position);
    }

    /**
     * 判断出去的view是否等于进来的view 如果为true直接复用
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the View as the key.
        return view == object;
    }
}
