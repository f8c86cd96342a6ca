/*
 * Shows one Media item's image full screen in a zoomable PhotoView on a black background.
 * newInstance stores the Media in the arguments, and onAttach keeps the host activity.
 * onCreateView builds the image URL, loads the image through ImageLoader with the auth headers,
 * and forwards photo taps to the tap listener of the host ImageDetailActivity. The image and the
 * tap handling are set up only when an activity was recorded at attach time; without one, the
 * layout is returned with no image requested.
 */
package com.belsaro.synthesis.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.belsaro.synthesis.ImageLoader;
import com.belsaro.synthesis.R;
import com.belsaro.synthesis.SynthesisApplication;
import com.belsaro.synthesis.activities.ImageDetailActivity;
import com.belsaro.synthesis.common.Util;
import com.belsaro.synthesis.objects.Media;

public class FullImageFragment extends Fragment {

    /**
     * Host set by either onAttach overload; the tap handler casts it to ImageDetailActivity.
     */
    private Activity activity;

    /**
     * The Media travels in the arguments bundle under "media", so the fragment can read it again
     * after it is recreated.
     */
    public static FullImageFragment newInstance(Media media) {

        // Here we create a new fragment and as an argument pass the Media object.
        FullImageFragment f = new FullImageFragment();
        Bundle b = new Bundle();
        b.putSerializable("media", media);
        f.setArguments(b);

        return f;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Paints the parent container black behind the image.
        container.setBackgroundColor(Color.BLACK);
        Media media = (Media) this.getArguments().getSerializable("media");

        // inflate the layout
        RelativeLayout fullImageView = (RelativeLayout) inflater.inflate(R.layout.fragment_image_page_full, container, false);
        PhotoView photoView = (PhotoView)fullImageView.findViewById(R.id.image_page_full_img);

        if (activity != null) {
            photoView.setOnPhotoTapListener(new OnPhotoTapListener() {
                @Override
                public void onPhotoTap(ImageView imageView, float x, float y) {
                    // Send a fake tap event to the gesture listener to simulate single tap and get the hide/show
                    ImageDetailActivity imageDetailActivity = (ImageDetailActivity) activity;
                    // Builds an ACTION_UP event at the tap's x and y, with a down time one
                    // millisecond before now and no meta state, and passes it to
                    // onSingleTapConfirmed.
                    imageDetailActivity.tapListener.onSingleTapConfirmed(MotionEvent.obtain(SystemClock.uptimeMillis()-1, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
                }
            });

            SynthesisApplication appContext = SynthesisApplication.getAppContext();
            // The last path segment is the size picked by ImageDetailActivity.chooseImageSize for
            // this activity.
            String imageUrl = appContext.baseUrl + "media/" + media.mediaID + "/data/" + ImageDetailActivity.chooseImageSize(activity);
            Log.d("ImageDetailFrag", "Request Image - " + imageUrl);
            // The request headers from Util.getAuthHeaders go with the URL, so the image fetch
            // carries the same headers as other API calls.
            ImageLoader.with(this.activity)
                    .load(new GlideUrl(imageUrl, Util.getAuthHeaders(appContext)))
                    // Force the image to a reasonable ceiling size.
                    .override(1920, 1080)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Returning false lets Glide go on with its default failure handling
                            // for the target after the toast and log.
                            Toast.makeText(activity, "Problem getting image. Try back soon.", Toast.LENGTH_LONG).show();
                            Log.e("ImageDetailFrag", imageUrl, e);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Returning false lets Glide put the drawable into the PhotoView as
                            // usual.
                            return false;
                        }
                    })
                    .into(photoView);
        }

        return fullImageView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This overload receives the host directly; the Context overload below sets the same
        // field.
        this.activity = activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // After super.onAttach, getActivity returns the host activity, so the field is also set on
        // the Context path.
        this.activity = getActivity();
    }
}
