/*
 * Supplies a gallery pager with one FullImageFragment per Media, each built by getItem only when
 * the pager needs that page.
 */
package com.belsaro.synthesis.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.belsaro.synthesis.fragments.FullImageFragment;
import com.belsaro.synthesis.objects.Media;

import java.util.List;

/**
 * Pages of the image gallery, one FullImageFragment per Media. A null list has no pages.
 */
public class MediaPagerAdapter extends FragmentStatePagerAdapter {
    private final List<Media> mediaList;

    public MediaPagerAdapter(FragmentManager fm, List<Media> mediaList) {
        super(fm);
        this.mediaList = mediaList;
    }

    @Override
    public Fragment getItem(int position) {
        return FullImageFragment.newInstance(mediaList.get(position));
    }

    @Override
    public int getCount() {
        // The pager only asks for positions below getCount, so a null list never reaches
        // mediaList.get.
        return mediaList == null ? 0 : mediaList.size();
    }
}
