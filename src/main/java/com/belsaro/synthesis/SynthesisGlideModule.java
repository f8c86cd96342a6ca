package com.belsaro.synthesis;

import androidx.annotation.NonNull;

import com.bumptech.glide.annotation.GlideExtension;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.annotation.GlideOption;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.BaseRequestOptions;

/**
 * Glide's app module: it makes Glide generate the app's image loading API, ImageLoader and its
 * GlideRequest, with the employee image style as one of the request's options.
 */
@GlideModule(glideName = "ImageLoader")
public final class SynthesisGlideModule extends AppGlideModule {

    @GlideExtension
    public static final class EmployeeStyle {
        private EmployeeStyle() {
        }

        /** Employee headshots: cropped to a circle, the missing headshot while none can be shown. */
        @NonNull
        @GlideOption
        public static BaseRequestOptions<?> applyEmployeeStyle(BaseRequestOptions<?> options) {
            return options.circleCrop().error(R.drawable.missingheadshot);
        }
    }
}
