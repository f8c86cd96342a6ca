/*
 * Supplies a ViewPager with one PaddedImageFragment page per Media in the list it was given.
 * FragmentStatePagerAdapter asks getItem for a page only when the pager needs it.
 */
package com.belsaro.synthesis.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.belsaro.synthesis.fragments.PaddedImageFragment;
import com.belsaro.synthesis.objects.Media;

import java.util.ArrayList;

/**
 * Pages of a stream row's gallery, one PaddedImageFragment per Media. Pages are removed when the
 * row drops this adapter, so the next gallery bound to a recycled row starts with its own pages.
 */
public class MediaListPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * The caller's list is kept as given, not copied, so getCount and getItem read it directly.
     */
    private final ArrayList<Media> mediaList;

    public MediaListPagerAdapter(FragmentManager fm, ArrayList<Media> mediaList) {
        super(fm);
        this.mediaList = mediaList;
    }

    @Override
    public Fragment getItem(int position) {
        // position runs from 0 to getCount minus one.
        return PaddedImageFragment.newInstance(mediaList.get(position));
    }

    @Override
    public int getCount() {
        return mediaList.size();
    }
}
