/*
 * Shows one Media item's image inside padding, fetched at a size just large enough for the space
 * it fills. newInstance puts the Media into the arguments, and onCreateView reads it back.
 * onCreateView then works out the maximum width and height, builds the media URL with the size
 * picked by StreamAdapter.chooseImageSize, and loads the image through ImageLoader with the auth
 * headers.
 */
package com.belsaro.synthesis.fragments;

import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.load.model.GlideUrl;
import com.belsaro.synthesis.ImageLoader;
import com.belsaro.synthesis.R;
import com.belsaro.synthesis.SynthesisApplication;
import com.belsaro.synthesis.adapters.StreamAdapter;
import com.belsaro.synthesis.common.Util;
import com.belsaro.synthesis.objects.Media;

public class PaddedImageFragment extends Fragment {

    public static PaddedImageFragment newInstance(Media media) {

        // Here we create a new fragment and as an argument pass the Media object.
        PaddedImageFragment f = new PaddedImageFragment();
        Bundle b = new Bundle();
        b.putSerializable("media", media);
        f.setArguments(b);

        return f;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Media media = (Media) this.getArguments().getSerializable("media");
        // Inflate the layout
        final ViewGroup paddedImageView = (ViewGroup) inflater.inflate(R.layout.fragment_image_page_padded, container, false);
        ImageView imageView = (ImageView) paddedImageView.findViewById(R.id.imgPageImage);

        SynthesisApplication appContext = SynthesisApplication.getAppContext();
        // Choose an image large enough to display (no bigger than it has to be)

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Screen width less the horizontal margin on both sides; for example, a 1080 px display
        // with 32 px margins gives 1080 - 64 = 1016 px.
        int maxWidth = size.x - (2 * getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin));
        // The height cap is a fixed dimension resource, not derived from the screen height.
        int maxHeight = getResources().getDimensionPixelSize(R.dimen.StreamSubitemImageMaxHeight);

        String imageUrl = appContext.baseUrl + "media/" + media.mediaID + "/data/" + StreamAdapter.chooseImageSize(maxWidth, maxHeight);
        // The auth headers go with the URL, and the request is made with the application context,
        // not the fragment.
        ImageLoader.with(appContext).load(new GlideUrl(imageUrl, Util.getAuthHeaders(appContext))).into(imageView);

        return paddedImageView;
    }
}
