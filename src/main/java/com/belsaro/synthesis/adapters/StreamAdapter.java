/*
 * Turns rows of a stream cursor into list rows showing a post: the subject's avatar and name, a
 * date or a promoted badge, title, short content, one sub-item layout chosen from the row's
 * columns (image or GIF, swipeable gallery, document, event, video, or link preview), and like and
 * comment counts. The constructor derives analytics location fields from the host fragment, and
 * every impression and clickthrough event sends them. getCount adds one loading row past the
 * cursor while showLoader is set, and getView builds that row itself; newView and bindView handle
 * cursor rows through a ViewHolder stored on each row. Gallery page indexes are kept per item id
 * in pagerPositions across row recycling, and handleActivityResult moves a gallery to the page the
 * image detail screen returns. Impression checks are Runnables on the shared handler, one per item
 * id in pendingRunnables, so a later check for the same item can cancel the earlier one.
 */
package com.belsaro.synthesis.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belsaro.synthesis.ImageLoader;
import com.belsaro.synthesis.GlideRequest;
import com.belsaro.synthesis.R;
import com.belsaro.synthesis.SynthesisApplication;
import com.belsaro.synthesis.activities.BaseActivity;
import com.belsaro.synthesis.activities.CompanyDetailActivity;
import com.belsaro.synthesis.activities.ContactDetailActivity;
import com.belsaro.synthesis.activities.EmployeeDetailActivity;
import com.belsaro.synthesis.activities.ImageDetailActivity;
import com.belsaro.synthesis.activities.OpportunityDetailActivity;
import com.belsaro.synthesis.activities.PlayerActivity;
import com.belsaro.synthesis.activities.ProjectDetailActivity;
import com.belsaro.synthesis.analytics.AnalyticsData;
import com.belsaro.synthesis.analytics.CollectionTargetData;
import com.belsaro.synthesis.analytics.LocationData;
import com.belsaro.synthesis.common.Anim;
import com.belsaro.synthesis.common.FileDownloadTask;
import com.belsaro.synthesis.common.ImpressionView;
import com.belsaro.synthesis.common.Types;
import com.belsaro.synthesis.common.Util;
import com.belsaro.synthesis.data.NexusDBProvider;
import com.belsaro.synthesis.fragments.EntityDetailFragment;
import com.belsaro.synthesis.fragments.StreamFragment;
import com.belsaro.synthesis.objects.Media;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamAdapter extends CursorAdapter {
    /**
     * When true, getCount reports one extra position for the loading row. It starts true, so a new
     * adapter shows that row before any cursor data arrives; setShowLoading changes it.
     */
    private boolean showLoader=true;
    private final Fragment fragment;
    private final Activity activity;
    private final LayoutInflater inflater;
    /**
     * Application object supplying the base URL for media requests, the auth headers for Glide
     * loads, and the context for analytics events.
     */
    private final SynthesisApplication app = SynthesisApplication.getAppContext();
    /**
     * Maps an item id to the page its gallery pager last showed. bindView writes an entry when it
     * tears down a recycled row's pager and reads it when it builds the gallery for that item
     * again.
     */
    private final SparseIntArray pagerPositions = new SparseIntArray();

    /**
     * Formatters for the event tile: "h:mm a" gives text such as "9:05 AM", "MMM" the short month
     * name, and "d" the day of month without padding. Each takes the default locale once, when the
     * class loads.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
    private static final SimpleDateFormat monthFormat = new SimpleDateFormat("MMM", Locale.getDefault());
    private static final SimpleDateFormat dayFormat = new SimpleDateFormat("d", Locale.getDefault());

    /**
     * Taken in newView from the first ListView parent and handed to every ImpressionView; it stays
     * null until newView has run.
     */
    private ListView listView;
    /**
     * Handler bound to the thread that builds the adapter; impression checks run through it, and
     * replacePendingCheck removes superseded checks from it.
     */
    private Handler handler = new Handler();
    /**
     * At most one pending impression check per item id; a new check for the same id cancels and
     * replaces the stored one.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, Runnable> pendingRunnables = new HashMap<>();

    /**
     * Location fields set in the constructor and attached to each analytics event through in(...).
     * If the fragment is neither a StreamFragment nor an EntityDetailFragment, they stay null.
     */
    public String locationId, locationName;
    public LocationData.LocationTypes locationType;

    /**
     * Type 0 is a stream row and type 1 the loading row, matching getItemViewType, so the ListView
     * recycles each kind only into the same kind.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    public StreamAdapter(Fragment fragment, Cursor c, int flags) {
        super(fragment.getActivity(), c, flags);
        this.fragment = fragment;
        activity = fragment.getActivity();
        inflater = LayoutInflater.from(activity);

        // Grab a copy of the location info based on which type of fragment this was invoked from
        if (fragment instanceof StreamFragment) {
            // Starts from the fragment's context id and name; the cases below can override the id,
            // type and name.
            StreamFragment streamFragment = ((StreamFragment) fragment);
            locationId = streamFragment.contextId;
            locationName = streamFragment.contextName;
            switch (streamFragment.contextType) {
                case Home:
                    // Home streams use the current community ID as their location
                    locationType = LocationData.LocationTypes.Community;
                    // The id comes from communityId, but locationName keeps the contextName set
                    // above.
                    locationId = streamFragment.communityId;
                    break;
                case Topic:
                    locationType = LocationData.LocationTypes.Hashtag;
                    break;
                default:
                    // Every other context type maps to a LocationTypes constant of the same name;
                    // valueOf throws IllegalArgumentException when no constant has that name.
                    locationType = LocationData.LocationTypes.valueOf(streamFragment.contextType.toString());
                    break;
            }
            // Alter the location info if it's a search result stream
            if (!TextUtils.isEmpty(streamFragment.searchQuery)) {
                // A search query overrides only the type and the name. The id stays as set above,
                // so a Home search still reports the community id.
                locationType = LocationData.LocationTypes.SearchResults;
                locationName = streamFragment.searchQuery;
            }
        } else if (fragment instanceof EntityDetailFragment) {
            // Entity detail screens use the same name-based mapping of their context type, plus
            // the entity's own id and name.
            EntityDetailFragment frag = (EntityDetailFragment) fragment;
            locationType = LocationData.LocationTypes.valueOf(frag.getContextType().toString());
            locationId = frag.entityId;
            locationName = frag.getEntityName();
        }
    }

    /**
     * @param screenWidthPx the available width, in pixels, of the image display area
     * @param screenHeightPx the available height, in pixels, of the image display area
     * @return the smallest size that fits those dimensions
     */
    public static Media.Sizes chooseImageSize(int screenWidthPx, int screenHeightPx) {
        // The buckets are tested in this order and the first one whose width and height limits
        // both hold wins. For example, 450x700 fails the 600x600 test on height but passes
        // 500x800, giving _500w800h. 984x600 passes only 1024x768. 480x900 exceeds every limited
        // bucket and falls through to _1920w1080h.
        final Media.Sizes size;
        if (screenWidthPx <= 240 && screenHeightPx <= 240) {
            size = Media.Sizes._240w240h;
        }
        else if (screenWidthPx <= 600 && screenHeightPx <= 600) {
            size = Media.Sizes._600w600h;
        }
        else if (screenWidthPx <= 500 && screenHeightPx <= 800) {
            size = Media.Sizes._500w800h;
        }
        else if (screenWidthPx <= 1024 && screenHeightPx <= 768) {
            size = Media.Sizes._1024w768h;
        }
        else {
            size = Media.Sizes._1920w1080h;
        }
        return size;

    }

    /**
     * Opens the detail screen at scale 1; PagerTapListener uses it for gallery taps.
     */
    private void openImage(String mediaIds, int position, int pagerId) {
        openImageDetail(mediaIds, position, pagerId, 1.f);
    }

    /**
     * Puts the media list, start index, pager id and starting scale into the intent. Starting
     * through the fragment sends the result back with request code 2, which handleActivityResult
     * recognises, and it uses the returned index and pager id to move the matching gallery.
     */
    private void openImageDetail(String mediaIds, int position, int pagerId, float initialScale) {
        Intent intent = new Intent(activity, ImageDetailActivity.class);
        intent.putExtra("mediaList", Media.BuildMediaList(mediaIds));
        intent.putExtra("currentIndex", position);
        intent.putExtra("pagerId", pagerId);
        intent.putExtra("initialScale", initialScale);
        // Request code 2 is handled in handleActivityResult
        fragment.startActivityForResult(intent, 2);
    }

    /**
     * @param videoUrl the path to video, plus an optional start time as a query string
     * @param title used for the title of the media player activity
     */
    private void openPlayer(String videoUrl, String title) {
        // Splits the URL at "?". The part before it becomes DASH_URL, and the value after the
        // first "=" in the part after it is parsed as an integer START_TIME. For example,
        // "v/clip.mpd?t=42" gives DASH_URL "v/clip.mpd" and START_TIME 42; a URL with no "?" sends
        // only DASH_URL.
        Intent intent = new Intent(activity, PlayerActivity.class);
        String[] bits = videoUrl.split("\\?");
        intent.putExtra("DASH_URL", bits[0]);
        if (bits.length > 1) intent.putExtra("START_TIME", Integer.parseInt(bits[1].split("=")[1]));
        if (!TextUtils.isEmpty(title)) intent.putExtra("TITLE", title);
        fragment.startActivity(intent);
    }

    /**
     * Changes lp.height only when the image is wider, relative to its height, than the display
     * area; otherwise lp keeps its layout values. The new height scales the image to the full
     * width. For example, area width 1000 with ratio 2.0 and an image of 1600x400 (ratio 4) gives
     * height round(400 / 1.6) = 250, while an 800x800 image is left alone. A height of 0 makes the
     * ratio infinite and sets the height to 0.
     */
    private void fitLayoutHeight(ViewGroup.LayoutParams lp, float screenWidth, float screenWidthToMaxHeightRatio, int width, int height) {
        float ratio = width/(float)height;
        if (ratio > screenWidthToMaxHeightRatio) {
            lp.height = Math.round(height / (width / screenWidth));
        }
    }

    /**
     * @param input timestamp of format 00:00
     * @return trimmed timestamp with no leading zeros
     */
    private String trimTimeLeadingZeros(String input) {
        // Drops leading "0" and ":" characters one at a time, but never below four characters.
        // "00:05:30" becomes "5:30" after four steps, "00:45" stops at "0:45", and "12:00" is
        // unchanged.
        while ((input.startsWith("0") || input.startsWith(":")) && input.length()>4) {
            input = input.substring(1);
        }
        return input;
    }

    /**
     * Rebinds a recycled or new stream row to the cursor's current row. The steps run in this
     * order: header, date or badge, text, saving the old gallery position, retagging, rebuilding
     * the sub-item frame, then likes and comments.
     */
    @Override
    public void bindView(final View view, final Context context, Cursor cursor) {
        final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

        // Only stream rows built in newView carry a holder, so a loading row arriving here is left
        // untouched.
        ViewHolder viewHolder = (ViewHolder)view.getTag(R.integer.tag_holder);
        if (viewHolder == null) return;

        // itemType is read from the promoted column: 1 marks a promoted post, and the same value
        // goes to analytics as the post's type.
        final int itemId = cursor.getInt(viewHolder.itemIdIdx);
        final int itemType = cursor.getInt(viewHolder.promotedIdx);

        // Track impressions of this row
        ((ImpressionView) view).configure(itemId, handler, listView, cursor.getPosition(), new ImpressionView.ImpressionCallback() {

            // Hands the stored check for this item to the ImpressionView and removes it from the
            // map, so the map no longer tracks it.
            @Override
            public Runnable getPendingCheck() {
                Runnable r = pendingRunnables.get(itemId);
                pendingRunnables.remove(itemId);
                return r;
            }

            // Cancels and removes any earlier check for this item on the handler, then stores the
            // new one. It returns true when an earlier check was cancelled.
            @Override
            public boolean replacePendingCheck(Runnable r) {
                boolean canceled = false;
                if (pendingRunnables.containsKey(itemId)) {
                    handler.removeCallbacks(pendingRunnables.get(itemId));
                    pendingRunnables.remove(itemId);
                    canceled = true;
                }

                pendingRunnables.put(itemId, r);
                return canceled;
            }

            // The check has fired, so its entry is dropped and an Impression event for this post
            // and location is sent.
            @Override
            public void onImpressionCheck() {
                pendingRunnables.remove(itemId);
                new AnalyticsData(app, AnalyticsData.EventTypes.Impression)
                        .ofPost(itemId, itemType)
                        .in(locationType, locationId, locationName)
                        .send();
            }
        });

        // Built from the subject's type, id and name; the type string is only turned into an
        // EntityTypes value when the listener is clicked.
        EntityClickListener subjectClickListener = new EntityClickListener(
                cursor.getString(viewHolder.subjectEntityTypeIdx), cursor.getString(viewHolder.subjectEntityIdIdx),
                cursor.getString(viewHolder.subjectNameIdx), itemId, itemType
        );
        String subjectType = cursor.getString(viewHolder.subjectEntityTypeIdx);

        // Icon for the subject type, used as the Glide placeholder and as the image when the row
        // has no subject image id.
        int subjectImageDefault = Media.StreamTypeToIconRes(subjectType);


        String subjectImageID = cursor.getString(viewHolder.subjectImageIdIdx);
        if (!TextUtils.isEmpty(subjectImageID)) {
            // The avatar URL uses the subject's media id and the fixed _100w100h_fxd size.
            String subjectImageURL = app.baseUrl + "media/" + subjectImageID + "/data/" + Media.Sizes._100w100h_fxd;
            GlideRequest<Drawable> request = ImageLoader.with(context)
                    .load(new GlideUrl(subjectImageURL, Util.getAuthHeaders(app))).placeholder(subjectImageDefault);
            // Employee avatars get the extra styling of applyEmployeeStyle before loading.
            if (subjectType.equals("Employee")) request.applyEmployeeStyle();
            request.into(viewHolder.subjectImage);
        } else {
            // A recycled row may still be loading the previous subject's image
            ImageLoader.with(context).clear(viewHolder.subjectImage);
            viewHolder.subjectImage.setImageResource(subjectImageDefault);
        }

        // The avatar and the name open the same subject detail screen.
        viewHolder.subjectImage.setOnClickListener(subjectClickListener);
        viewHolder.subjectName.setOnClickListener(subjectClickListener);
        viewHolder.subjectName.setText(cursor.getString(viewHolder.subjectNameIdx));

        // A date parse failure is logged and recorded in Crashlytics. The remaining steps of the
        // non-promoted branch, setting the date text and clearing the background, then do not run.
        try {
            // Check if this was a promoted item; if so, we don't show the date
            if (itemType == 1) {
                // Promoted rows hide the date, show the badge and use the promoted background.
                viewHolder.date.setVisibility(View.GONE);
                viewHolder.promoted.setVisibility(View.VISIBLE);
                view.setBackgroundResource(R.drawable.bg_promoted_item);
            }
            else {
                viewHolder.promoted.setVisibility(View.GONE);
                viewHolder.date.setVisibility(View.VISIBLE);
                //noinspection ConstantConditions
                viewHolder.date.setText(Util.formatRelativeTime(Util.getIsoDateFormat().parse(cursor.getString(viewHolder.dateStampIdx))));
                // Clears any promoted background left on a recycled row.
                view.setBackgroundResource(0);
            }
        } catch (ParseException e) {
            FirebaseCrashlytics.getInstance().log("Couldn't parse date in local DB for item " + itemId);
            crashlytics.recordException(e);
        }

        viewHolder.title.setText(cursor.getString(viewHolder.titleIdx).trim());

        String shortContent = cursor.getString(viewHolder.lessContentIdx);
        // Content is cut to 225 characters before trimming. A 300-character text shows its first
        // 225 characters without trailing whitespace, and text that is empty after trimming hides
        // the content view.
        if (shortContent.length() > 225)
            shortContent = shortContent.substring(0, 225);
        shortContent = shortContent.trim();// Remove starting or trailing spaces/whitespaces
        if (!TextUtils.isEmpty(shortContent)) {
            viewHolder.content.setText(shortContent);
            viewHolder.content.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.content.setVisibility(View.GONE);
        }

        // Before removing the ViewPager adapter, if one exists, save the current position
        View viewPager = viewHolder.subItem.findViewWithTag(view.getTag(R.integer.tag_id));
        if (viewPager != null) {
            // tag_id holds an Integer item id, so the cast unboxes it.
            pagerPositions.put((int) view.getTag(R.integer.tag_id),
                    ((ViewPager) viewPager).getCurrentItem());
            ((ViewPager) viewPager).setAdapter(null);
        }
        // Retagging must come after the lookup above; done earlier, the search would use the new
        // item id and miss the old pager.
        view.setTag(R.integer.tag_id, itemId);

        // Save the author ID on the view
        view.setTag(R.integer.tag_authorID, cursor.getString(viewHolder.authorIdIdx));

        // Regardless of whether there is supporting content, clean out the sub-item frame
        // and recreate the correct layout, so the last value does not persist
        viewHolder.subItem.removeAllViews();

        // The itemType column holds a format label such as "Attached Document", "New Event",
        // "Attached Video" or "Uploaded Video". It is not the int itemType above, which comes from
        // the promoted column.
        String itemFormat = cursor.getString(viewHolder.itemTypeIdx);
        String subItemImageID = cursor.getString(viewHolder.subItemImageIdIdx);
        String subItemImageURL = cursor.getString(viewHolder.subItemImageUrlIdx);
        String subItemProfileURL = cursor.getString(viewHolder.subItemProfileUrlIdx);
        final String subItemTitle = cursor.getString(viewHolder.subItemTitleIdx).trim();
        String subItemSubTitle = cursor.getString(viewHolder.subItemSubtitleIdx).trim();
        final String subItemBody = cursor.getString(viewHolder.subItemBodyIdx).trim();
        final String subItemDateStamp = cursor.getString(viewHolder.subItemDateStampIdx);
        String galleryImageIDList = cursor.getString(viewHolder.galleryImageIdListIdx);

        // The first matching branch below picks the frame's layout: a single image when there is
        // an image id, no title or body and at most one gallery id (no comma); a gallery when
        // there is a gallery list and no title; a document by format; an event, or a hidden frame,
        // when there is a date stamp or no title; a video by format; otherwise a link or text
        // preview.
        view.setTag(R.integer.tag_subItemBody, subItemBody);
        // Depending on the type of item we want to show, inflate different custom layouts
        if (!TextUtils.isEmpty(subItemImageID)
                && (TextUtils.isEmpty(galleryImageIDList) || !galleryImageIDList.contains(","))
                && TextUtils.isEmpty(subItemTitle) && TextUtils.isEmpty(subItemBody)) {
            // Image block
            // For image size, we're only concerned about the current screen dimensions,
            // so that we don't upscale.
            Display display = activity.getWindowManager().getDefaultDisplay();
            // The screen size is read on each bind of an image row.
            Point size = new Point();
            display.getSize(size);
            // Available width is the display width less the horizontal margin on both sides, and
            // the height cap comes from a dimension resource. A 1080px display with 48px margins
            // gives 984.
            int screenWidth = size.x - (2 * activity.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin));
            int screenHeight = activity.getResources().getDimensionPixelSize(R.dimen.StreamSubitemImageMaxHeight);
            // Use this when there's a ratio of width to max height that must be maintained
            float screenWidthToMaxHeightRatio = screenWidth / (float)screenHeight;
            viewHolder.subItem.setVisibility(View.VISIBLE);
            // The bucket comes from the available area, not the image, so 984x600 always asks for
            // _1024w768h.
            String imageSize = chooseImageSize(screenWidth, screenHeight).toString();
            String imageURL = app.baseUrl + "media/" + subItemImageID + "/data/" + imageSize;
            ImageView imageSlot, gifSlot = null;
            // A subtitle of "animated" selects the GIF layout: a static frame with a play badge,
            // and an animated copy loaded separately.
            if (subItemSubTitle.equals("animated")) {
                // The animated copy always uses the fixed 492w800h_anim size, whatever the screen.
                String animURL = app.baseUrl + "media/" + subItemImageID + "/data/492w800h_anim";
                inflater.inflate(R.layout.subitem_gif, viewHolder.subItem, true);
                final ImageView playSlot = (ImageView)viewHolder.subItem.findViewById(R.id.subitem_image_play);
                playSlot.setVisibility(View.VISIBLE);
                final ImageView animSlot = (ImageView)viewHolder.subItem.findViewById(R.id.subitem_gif);
                final ImageView staticSlot = (ImageView)viewHolder.subItem.findViewById(R.id.subitem_image);
                // The GIF is loaded through a custom target so the drawable can be stopped as soon
                // as it arrives and click handling wired to it. Until the load finishes, the
                // static image has no click listener.
                ImageLoader.with(context)
                        .asGif()
                        .load(new GlideUrl(animURL, Util.getAuthHeaders(app)))
                        .into(new ImageViewTarget<GifDrawable>(animSlot) {
                    @Override
                    public void onResourceReady(final GifDrawable resource, Transition<? super GifDrawable> glideAnimation) {
                        // super.onResourceReady calls the overridden setResource below, then the
                        // animation is stopped so it does not play until tapped.
                        super.onResourceReady(resource, glideAnimation);
                        resource.stop();
                        // When the static is clicked, remove it and start the GIF
                        staticSlot.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The animation restarts from the first frame only if it
                                        // is not already running, then the animated view replaces
                                        // the static one.
                                        if (!resource.isRunning()) resource.startFromFirstFrame();
                                        staticSlot.setVisibility(View.GONE);
                                        animSlot.setVisibility(View.VISIBLE);
                                        playSlot.setVisibility(View.GONE);
                                    }
                                });

                        // Once it is visible, tapping the animated view alternates between
                        // stopping with the play badge shown and restarting from the first frame
                        // with the badge hidden.
                        animSlot.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Toggle the GIF between playing and paused
                                        if (resource.isRunning()) {
                                            resource.stop();
                                            playSlot.setVisibility(View.VISIBLE);
                                        }
                                        else {
                                            resource.startFromFirstFrame();
                                            playSlot.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            }

                            // The target shows the drawable in animSlot.
                            @Override
                            protected void setResource(GifDrawable resource) {
                                animSlot.setImageDrawable(resource);
                            }
                        });
                // The static slot is the one sized below; gifSlot is sized to match it.
                imageSlot = staticSlot;
                ImageLoader.with(context)
                        .load(new GlideUrl(imageURL, Util.getAuthHeaders(app)))
                        .into(imageSlot);
                gifSlot = animSlot;
            } else {
                inflater.inflate(R.layout.subitem_image, viewHolder.subItem, true);
                imageSlot = (ImageView)viewHolder.subItem.findViewById(R.id.subitem_image);
                ImageLoader.with(context)
                        .load(new GlideUrl(imageURL, Util.getAuthHeaders(app)))
                        .into(imageSlot);

                // Plain images open the zoomable detail screen; the GIF branch uses taps for play
                // and pause instead.
                imageSlot.setOnClickListener(new ImageClickListener(subItemImageID, itemId, itemType));
            }

            // Make sure the ImageView is scaled correctly: to 1dp:1px resolution, by default
            int width = cursor.getInt(viewHolder.subItemImageOrigWidthIdx);
            // Original pixel size of the image as stored in the row.
            int height = cursor.getInt(viewHolder.subItemImageOrigHeightIdx);

            ViewGroup.LayoutParams lp = imageSlot.getLayoutParams();
            ViewGroup.LayoutParams lpg = null;
            // The animated view's params follow the same sizing so both views match in the GIF
            // layout.
            if (gifSlot != null) lpg = gifSlot.getLayoutParams();
            // Test the image's original dimensions vs what we've got on the device
            // to make sure we don't scale up beyond 1:1 resolution
            if (width < screenWidth && height < screenHeight) {
                // An image smaller than the area in raw pixels is first scaled by screen density
                // to show it at 1dp per image pixel. At density 2 in a 984x600 area, a 300x200
                // image becomes 600x400 and is used as is.
                float dpDensity = activity.getResources().getDisplayMetrics().density;
                int stretchedWidth = Math.round(width * dpDensity);
                int stretchedHeight = Math.round(height * dpDensity);

                // Check if our stretched-out hack still leaves the image small
                if (stretchedWidth < screenWidth && stretchedHeight < screenHeight) {
                    // Both dimensions are set explicitly only when the density-scaled size still
                    // fits.
                    lp.width = stretchedWidth;
                    lp.height = stretchedHeight;
                    if (lpg!=null) {
                        lpg.width = lp.width;
                        lpg.height = lp.height;
                    }
                }
                else {
                    // Otherwise fit the height to the available width
                    fitLayoutHeight(lp, screenWidth, screenWidthToMaxHeightRatio, width, height);
                    if (lpg!=null) fitLayoutHeight(lpg, screenWidth, screenWidthToMaxHeightRatio, width, height);
                }
                // Asks for a new layout only in this branch; the branch below changes at most the
                // height.
                imageSlot.requestLayout();
            }
            else {
                // An image as wide or high as the area keeps its layout width; only a wide image
                // gets its height fitted. For example, 1600x400 in the 984x600 area (ratio 1.64)
                // gets height round(400 / (1600/984)) = 246.
                fitLayoutHeight(lp, screenWidth, screenWidthToMaxHeightRatio, width, height);
                if (lpg!=null) fitLayoutHeight(lpg, screenWidth, screenWidthToMaxHeightRatio, width, height);
            }
        }
        else if (!TextUtils.isEmpty(galleryImageIDList) && TextUtils.isEmpty(subItemTitle)) {
            // Gallery layout: a ViewPager with one page per id in the gallery list.
            viewHolder.subItem.setVisibility(View.VISIBLE);
            View pagerLayout = inflater.inflate(R.layout.subitem_multi_image,
                    viewHolder.subItem, true);
            // The pager inflated from the layout, before it gets its own id and tag below.
            final ViewPager pager = (ViewPager)pagerLayout.findViewById(R.id.subitem_multiImagePager);
            // Each inflated pager gets a new view id, so pagers in different rows do not share the
            // layout's id.
            pager.setId(View.generateViewId());
            // The item id tag lets bindView find this pager when the row is recycled, and
            // handleActivityResult find it after the detail screen returns; PagerTapListener also
            // sends it as pagerId.
            pager.setTag(itemId);
            // Keeps one page on each side of the current page alive.
            pager.setOffscreenPageLimit(1);
            // A negative page margin of 1.5 times the horizontal margin makes neighbouring pages
            // overlap. A 16px margin gives an overlap of 24 and a page margin of -24.
            int overlap = (int)(activity.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin) * 1.5);
            // The negative overlap is applied as the pager's page margin.
            pager.setPageMargin(-overlap);
            // The pager's pages come from the gallery ids through a MediaListPagerAdapter built on
            // the activity's support fragment manager, so the activity must be a BaseActivity.
            pager.setAdapter(new MediaListPagerAdapter(((BaseActivity)activity).getSupportFragmentManager(), Media.BuildMediaList(galleryImageIDList)));
            // Restore the stored pager position, if there is one
            if (pagerPositions.indexOfKey(itemId) >= 0)
                pager.setCurrentItem(pagerPositions.get(itemId));

            // A single tap that is confirmed not to be part of a double tap opens the detail
            // screen at the pager's current page.
            final GestureDetector gestureDetector = new GestureDetector(activity, new PagerTapListener(galleryImageIDList, pager));
            // Each touch goes to the gesture detector first; the listener returns whatever the
            // detector returns for that event.
            pager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            });
        }
        else if (itemFormat.equals("Attached Document")) {
            // Document layout: tapping the title sends a Document clickthrough with the profile
            // URL, then starts a FileDownloadTask for that URL.
            viewHolder.subItem.setVisibility(View.VISIBLE);
            inflater.inflate(R.layout.subitem_doc, viewHolder.subItem, true);
            TextView docTitle = (TextView)viewHolder.subItem.findViewById(R.id.subitem_title);
            // The download URL is read from the subItemProfileURL column.
            final String url = cursor.getString(viewHolder.subItemProfileUrlIdx);
            // Analytics is sent before the download starts.
            docTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AnalyticsData(app, AnalyticsData.EventTypes.Clickthrough)
                            .forCollection(CollectionTargetData.CollectionTypes.Document, null, null, subItemTitle, url)
                            .ofPost(itemId, itemType)
                            .in(locationType, locationId, locationName)
                            .send();
                    // A new FileDownloadTask is built and run on each tap.
                    new FileDownloadTask(app, activity, url).execute();
                }
            });
            // An empty title hides the view with INVISIBLE, so its space stays in the layout.
            if (!TextUtils.isEmpty(subItemTitle))
                docTitle.setText(subItemTitle);
            else
                docTitle.setVisibility(View.INVISIBLE);
        }
        else if (!TextUtils.isEmpty(subItemDateStamp) || TextUtils.isEmpty(subItemTitle)) {
            // If this is a New Event, display the event details
            if (!TextUtils.isEmpty(subItemDateStamp) && itemFormat.equalsIgnoreCase("New Event")) {
                // Only rows with a date stamp and the "New Event" format (any case) get the event
                // tile. Rows reach this branch with a date stamp, an empty sub-item title, or
                // both.
                viewHolder.subItem.setVisibility(View.VISIBLE);
                inflater.inflate(R.layout.subitem_event, viewHolder.subItem, true);

                try {
                    // One parsed date fills the time, month and day views; a parse failure leaves
                    // all three with their layout values and is recorded.
                    Date startDate = Util.getIsoDateFormat().parse(subItemDateStamp);
                    TextView timeSlot = (TextView)viewHolder.subItem.findViewById(R.id.subitem_title);
                    timeSlot.setText(timeFormat.format(startDate));
                    ((TextView)viewHolder.subItem.findViewById(R.id.subItem_event_month)).setText(monthFormat.format(startDate));
                    ((TextView)viewHolder.subItem.findViewById(R.id.subItem_event_day)).setText(dayFormat.format(startDate));
                } catch (ParseException e) {
                    FirebaseCrashlytics.getInstance().log("Couldn't parse subItemDateStamp");
                    crashlytics.recordException(e);
                }

                // The subtitle view holds the event's location.
                TextView location = (TextView)viewHolder.subItem.findViewById(R.id.subItem_subTitle);
                // Events may not always have subtitles (ie, locations)
                if (TextUtils.isEmpty(subItemSubTitle) || subItemSubTitle.equals("{SubItemDateStamp}")) {
                    // The location view is hidden when the subtitle is empty or only the
                    // placeholder.
                    location.setVisibility(View.GONE);
                }
                // SubItem subtitles for Events may be of format: "{SubItemDateStamp}|Place"
                else {
                    // The greedy pattern removes everything up to the last "|":
                    // "{SubItemDateStamp}|Room 4" becomes "Room 4", and text with no "|" is kept
                    // whole.
                    location.setText(subItemSubTitle.replaceAll(".*\\|", "").trim());
                }

                // Add a "Collection" or View Calendar button if one exists
                String collections = cursor.getString(viewHolder.subItemCollectionsIdx);
                // The collections column is a JSON array. Only the first collection whose type is
                // CalendarEvent is used, and only its first member makes the event box clickable.
                if (!TextUtils.isEmpty(collections)) {
                    try {
                        JSONArray collectionArr = new JSONArray(collections);
                        // The loop ends at the first calendar collection through the break below,
                        // whether or not it has members.
                        for (int i=0; i<collectionArr.length(); i++) {
                            // Each entry is read as a JSON object; a non-object entry throws into
                            // the catch below.
                            JSONObject col = collectionArr.getJSONObject(i);
                            // The collection type is compared ignoring case.
                            if (col.optString("collectionType").equalsIgnoreCase("CalendarEvent")) {
                                // optJSONArray returns null when the key is missing or not an
                                // array, and that case leaves the box without a listener.
                                JSONArray members = col.optJSONArray("collectionMembers");
                                if (members!=null && members.length()>0) {
                                    // The first member supplies the event's times, all-day flag,
                                    // duration, member id and URL when the box is clicked.
                                    final JSONObject member = members.getJSONObject(0);

                                    // The whole event box carries the calendar click listener.
                                    @SuppressWarnings("ConstantConditions")
                                    View collectionBox = viewHolder.subItem.findViewById(R.id.subitem_event_box);
                                    // Clicking sends a CalendarEvent clickthrough, then hands the
                                    // event details to Util.addCalendarEvent.
                                    collectionBox.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // First, analytics about the click
                                            new AnalyticsData(app, AnalyticsData.EventTypes.Clickthrough)
                                                    .forCollection(CollectionTargetData.CollectionTypes.CalendarEvent,
                                                            col.optString("collectionID"),
                                                            member.optString("memberID"),
                                                            subItemTitle, member.optString("uRL"))
                                                    .ofPost(itemId, itemType)
                                                    .in(locationType, locationId, locationName)
                                                    .send();

                                            // Now, information about the event
                                            Calendar startCal = null, endCal = null;
                                            // Start and end are parsed when the member has them. A
                                            // parse failure leaves that Calendar at the current
                                            // time from getInstance, and a missing value leaves it
                                            // null.
                                            String dateString = member.optString("startTime");
                                            if (!TextUtils.isEmpty(dateString)) {
                                                startCal = Calendar.getInstance();
                                                try {
                                                    startCal.setTime(Util.getIsoDateFormat().parse(dateString));
                                                } catch (ParseException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            dateString = member.optString("endTime");
                                            if (!TextUtils.isEmpty(dateString)) {
                                                endCal = Calendar.getInstance();
                                                try {
                                                    endCal.setTime(Util.getIsoDateFormat().parse(dateString));
                                                } catch (ParseException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            // Missing fields default to not all-day and a duration
                                            // of 0 seconds.
                                            boolean isAllDay = member.optBoolean("allDay", false);
                                            int duration = member.optInt("durationInSeconds", 0);
                                            // The location is the second "|" part of the subtitle:
                                            // "{SubItemDateStamp}|Room 4" gives "Room 4". It is
                                            // null for the placeholder alone or a subtitle with no
                                            // "|".
                                            String[] subTitleParts = subItemSubTitle.split("\\|");
                                            String location = subItemSubTitle.equalsIgnoreCase("{SubItemDateStamp}") || subTitleParts.length < 2 ? null : subTitleParts[1];
                                            Util.addCalendarEvent(activity, subItemTitle, subItemBody, location, startCal, endCal, isAllDay, duration);
                                        }
                                    });
                                }
                                // Once the calendar Collection has been found, stop searching
                                break;
                            }
                        }
                    } catch (JSONException ex) {
                        // Malformed collection JSON is printed. A listener already set before the
                        // failure stays on the box.
                        ex.printStackTrace();
                    }
                }
            }
            // For all other unrecognized types (edge cases), or if there was a date stamp
            // but no additional significant data, just hide the subItem frame
            else {
                // The frame is hidden, so the sub-item is not shown for this row.
                viewHolder.subItem.setVisibility(View.GONE);
            }
        }
        else if (itemFormat.equals("Attached Video")
                || itemFormat.equals("Uploaded Video")) {
            viewHolder.subItem.setVisibility(View.VISIBLE);
            inflater.inflate(R.layout.subitem_video, viewHolder.subItem, true);
            // The subtitle holds the video's duration, shown without leading zeros, for example
            // "00:03:15" as "3:15".
            TextView vtime = (TextView)viewHolder.subItem.findViewById(R.id.subItem_subTitle);
            // An empty duration hides the time view.
            if (!TextUtils.isEmpty(subItemSubTitle)) {
                vtime.setText(trimTimeLeadingZeros(subItemSubTitle));
                vtime.setVisibility(View.VISIBLE);
            }
            else {
                vtime.setVisibility(View.GONE);
            }

            // Video Thumbnail
            ImageView imageSlot = (ImageView)viewHolder.subItem.findViewById(R.id.subitem_image);
            // Thumbnails use the bucket for the smaller text-preview image area.
            Media.Sizes thumbSize = chooseImageSize(
                    context.getResources().getDimensionPixelSize(R.dimen.StreamSubitemImageForTextMaxWidth),
                    context.getResources().getDimensionPixelSize(R.dimen.StreamSubitemImageForTextMaxHeight)
            );
            String thumbURL;
            // An image id gives an authenticated load; failing that, a plain URL is loaded without
            // auth headers; with neither, the thumbnail is hidden.
            if (!TextUtils.isEmpty(subItemImageID)) {
                // Check if the video was transcoded and uploaded internally or is an external video
                if (itemFormat.equals("Uploaded Video")) {
                    // Uploaded videos take their thumbnail from the video preview path; other
                    // videos use the media data path.
                    thumbURL = app.baseUrl + "video/" + subItemImageID + "/preview/" + thumbSize;
                    if (!TextUtils.isEmpty(subItemProfileURL)) {
                        // Only uploaded videos with a profile URL play in place.
                        imageSlot.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The player URL is the text between the first and second "|" of
                                // the profile URL. openPlayer then reads an optional
                                // "?name=seconds" start time from it.
                                String videoUrl = subItemProfileURL.split("\\|")[1];
                                openPlayer(videoUrl, subItemTitle);
                                Log.w("StreamAdapter", videoUrl);
                            }
                        });
                    }
                }
                else thumbURL = app.baseUrl + "media/" + subItemImageID + "/data/" + thumbSize;
                ImageLoader.with(context)
                        .load(new GlideUrl(thumbURL, Util.getAuthHeaders(app)))
                        .into(imageSlot);
                imageSlot.setVisibility(View.VISIBLE);
            } else if (!TextUtils.isEmpty(subItemImageURL)) {
                // External thumbnails are loaded straight from the row's image URL.
                imageSlot.setVisibility(View.VISIBLE);
                ImageLoader.with(context)
                        .load(subItemImageURL)
                        .into(imageSlot);
            } else {
                imageSlot.setVisibility(View.GONE);
            }

            // An empty title hides the view with INVISIBLE, keeping its space.
            TextView vtitle = (TextView)viewHolder.subItem.findViewById(R.id.subitem_title);
            if (!TextUtils.isEmpty(subItemTitle))
                vtitle.setText(subItemTitle);
            else
                vtitle.setVisibility(View.INVISIBLE);
        }
        else {
            // Fallback link or text preview, used for any format the branches above do not catch.
            viewHolder.subItem.setVisibility(View.VISIBLE);
            // Inflating without attaching returns the preview's own root, which gets the click
            // listener. Inflating with attachment would return the frame instead.
            View linkView = inflater.inflate(R.layout.subitem_image_text, viewHolder.subItem, false);
            viewHolder.subItem.addView(linkView);
            // Without a profile URL the preview has no click action.
            if (!TextUtils.isEmpty(subItemProfileURL)) {
                final String link = subItemProfileURL;
                linkView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The clickthrough is sent first, then the link opens only if some
                        // installed activity can handle the VIEW intent. Otherwise a toast is
                        // shown and the missing handler is recorded in Crashlytics.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                        // Confirm that the link resolves
                        PackageManager packageManager = context.getPackageManager();
                        new AnalyticsData(app, AnalyticsData.EventTypes.Clickthrough)
                                .forCollection(CollectionTargetData.CollectionTypes.Link, null, null, subItemTitle, link)
                                .ofPost(itemId, itemType)
                                .in(locationType, locationId, locationName)
                                .send();
                        if (packageManager.queryIntentActivities(intent, 0).size() > 0) {
                            activity.startActivity(intent);
                        }
                        else {
                            Toast.makeText(activity, "No app found for\r\n" + link, Toast.LENGTH_SHORT).show();
                            crashlytics.recordException(new Throwable("StreamAdapter: No app found for \r\n " + link));
                        }
                    }
                });
            }

            ImageView imageSlot = (ImageView)viewHolder.subItem.findViewById(R.id.subitem_image);
            // Same image sources as the video thumbnail: an authenticated media image, then a
            // plain URL, else hidden.
            Media.Sizes size = chooseImageSize(
                    context.getResources().getDimensionPixelSize(R.dimen.StreamSubitemImageForTextMaxWidth),
                    context.getResources().getDimensionPixelSize(R.dimen.StreamSubitemImageForTextMaxHeight)
            );
            if (!TextUtils.isEmpty(subItemImageID)) {
                String imageURL = app.baseUrl + "media/" + subItemImageID + "/data/" + size;
                ImageLoader.with(context)
                        .load(new GlideUrl(imageURL, Util.getAuthHeaders(app)))
                        .into(imageSlot);
                imageSlot.setVisibility(View.VISIBLE);
            }
            else if (!TextUtils.isEmpty(subItemImageURL)) {
                imageSlot.setVisibility(View.VISIBLE);
                ImageLoader.with(context)
                        .load(subItemImageURL)
                        .into(imageSlot);
            }
            else
                imageSlot.setVisibility(View.GONE);

            // An empty link title hides the view with INVISIBLE, keeping its space.
            TextView linkTitle = (TextView)viewHolder.subItem.findViewById(R.id.subitem_title);
            if (!TextUtils.isEmpty(subItemTitle))
                linkTitle.setText(subItemTitle);
            else
                linkTitle.setVisibility(View.INVISIBLE);
        }
        // Like status 1 means the user has liked the post and shows the filled icon; any other
        // value shows the empty one.
        int likeCount = cursor.getInt(viewHolder.likeCountIdx);
        int likeStatus = cursor.getInt(viewHolder.likeStatusIdx);

        // Icon and text share one listener that holds the status read at this bind, so the row
        // changes only when it is rebound with new cursor data.
        LikeClickListener likeClickListener = new LikeClickListener(itemId, likeStatus);
        viewHolder.likeImage.setOnClickListener(likeClickListener);
        if (likeStatus == 1)
            viewHolder.likeImage.setImageResource(R.drawable.likeon);
        else
            viewHolder.likeImage.setImageResource(R.drawable.likeoff);
        viewHolder.likeText.setOnClickListener(likeClickListener);
        // Zero likes shows the plain "like" string and one uses its own string. Higher counts are
        // formatted, so 5 shows as "5" followed by the plural string.
        if (likeCount == 0)
            viewHolder.likeText.setText(R.string.like);
        else if (likeCount == 1)
            viewHolder.likeText.setText(R.string.one_like);
        else
            viewHolder.likeText.setText(String.format("%d %s", likeCount, context.getString(R.string.likes)));

        // Comment counts follow the same zero, one and many pattern.
        int commentCount = cursor.getInt(viewHolder.commentCountIdx);
        if (commentCount == 0)
            viewHolder.commentText.setText(R.string.comment);
        else if (commentCount == 1)
            viewHolder.commentText.setText(R.string.one_comment);
        else
            viewHolder.commentText.setText(String.format("%d %s", commentCount, context.getString(R.string.comments)));
    }

    /**
     * Opens a single image in the detail screen and records an Image clickthrough for the post.
     */
    private class ImageClickListener implements View.OnClickListener {
        final String imageID;
        final int itemId, itemType;

        ImageClickListener(String imageID, int id, int type) {
            this.imageID = imageID;
            itemId = id;
            itemType = type;
        }

        @Override
        public void onClick(View v) {
            // Open the detail view at the scale the drawable is currently shown with
            Drawable d = ((ImageView)v).getDrawable();
            // With no drawable yet, for example before the load finishes, the click does nothing
            // and sends no event.
            if (d != null) {
                int intrinsicWidth = d.getIntrinsicWidth();
                int intrinsicHeight = d.getIntrinsicHeight();
                // The smaller of the two view-to-drawable ratios is the scale the image is
                // actually shown at. A 600x400 view with a 1200x600 drawable gives 0.5 and 0.667,
                // so 0.5.
                float actualWidthRatio = v.getWidth() / (float)intrinsicWidth;
                float actualHeightRatio = v.getHeight() / (float)intrinsicHeight;
                float actualRatio = actualWidthRatio < actualHeightRatio ? actualWidthRatio : actualHeightRatio;

                // The clickthrough carries only the image id, not a title or URL.
                new AnalyticsData(app, AnalyticsData.EventTypes.Clickthrough)
                        .forCollection(CollectionTargetData.CollectionTypes.Image, null, imageID, null, null)
                        .ofPost(itemId, itemType)
                        .in(locationType, locationId, locationName)
                        .send();

                // A single image opens at index 0 with pagerId 0, since it has no pager to restore.
                openImageDetail(imageID, 0, 0, actualRatio );
            }
        }
    }
    /**
     * Caches the cursor column indexes and the row's child views once per inflated row. The
     * indexes come from the cursor in use at inflation and are reused on every later bind of that
     * row; getColumnIndex returns -1 for a missing column.
     */
    static class ViewHolder {
        final int authorIdIdx, itemIdIdx, itemTypeIdx, subjectEntityTypeIdx, subjectEntityIdIdx,
                subjectImageIdIdx, subjectNameIdx, promotedIdx, dateStampIdx, titleIdx, lessContentIdx,
                likeStatusIdx, likeCountIdx, commentCountIdx, subItemTitleIdx, subItemSubtitleIdx,
                subItemBodyIdx, subItemImageIdIdx, subItemImageOrigWidthIdx, subItemImageOrigHeightIdx,
                subItemImageUrlIdx, galleryImageIdListIdx, subItemDateStampIdx, subItemProfileUrlIdx,
                subItemCollectionsIdx;

        final ImageView subjectImage, likeImage;
        final TextView subjectName, date, promoted, title, content, likeText, commentText;
        final FrameLayout subItem;

        ViewHolder(View view, Cursor cursor) {
            // Metadata about poster/user
            authorIdIdx = cursor.getColumnIndex("authorID");
            // Item id column, also used as the key for pagerPositions and pendingRunnables.
            itemIdIdx = cursor.getColumnIndex("itemID");
            itemTypeIdx = cursor.getColumnIndex("itemType");
            subjectEntityTypeIdx = cursor.getColumnIndex("subjectEntityType");
            subjectEntityIdIdx = cursor.getColumnIndex("subjectEntityID");
            subjectImageIdIdx = cursor.getColumnIndex("subjectImageID");
            subjectNameIdx = cursor.getColumnIndex("subjectName");
            promotedIdx = cursor.getColumnIndex("promoted");
            dateStampIdx = cursor.getColumnIndex("dateStamp");
            // Post itself (title & content)
            titleIdx = cursor.getColumnIndex("title");
            lessContentIdx = cursor.getColumnIndex("lessContent");
            // Likes/Comments
            likeStatusIdx = cursor.getColumnIndex("likeStatus");
            likeCountIdx = cursor.getColumnIndex("likeCount");
            commentCountIdx = cursor.getColumnIndex("commentCount");
            // Sub-item/metadata
            subItemTitleIdx = cursor.getColumnIndex("subItemTitle");
            subItemSubtitleIdx = cursor.getColumnIndex("subItemSubtitle");
            subItemBodyIdx = cursor.getColumnIndex("subItemBody");
            subItemImageIdIdx = cursor.getColumnIndex("subItemImageID");
            subItemImageOrigWidthIdx = cursor.getColumnIndex("subItemImageOrigWidth");
            subItemImageOrigHeightIdx = cursor.getColumnIndex("subItemImageOrigHeight");
            subItemImageUrlIdx = cursor.getColumnIndex("subItemImageURL");
            galleryImageIdListIdx = cursor.getColumnIndex("galleryImageIDList");
            subItemDateStampIdx = cursor.getColumnIndex("subItemDateStamp");
            subItemProfileUrlIdx = cursor.getColumnIndex("subItemProfileURL");
            subItemCollectionsIdx = cursor.getColumnIndex("subItemCollections");
            // Metadata about poster/user
            subjectImage = (ImageView)view.findViewById(R.id.row_stream_subjectImage);
            subjectName = (TextView)view.findViewById(R.id.row_stream_subjectName);
            date = (TextView)view.findViewById(R.id.row_stream_date);
            promoted = (TextView)view.findViewById(R.id.row_stream_promoted);
            // Post itself (title & content)
            title = (TextView)view.findViewById(R.id.row_stream_title);
            content = (TextView)view.findViewById(R.id.row_stream_content);
            // Sub-item/metadata
            subItem = (FrameLayout)view.findViewById(R.id.row_stream_subItem);
            // Likes/Comments (thumbs up/down, number)
            likeImage = (ImageView)view.findViewById(R.id.row_stream_likeImg);
            likeText = (TextView)view.findViewById(R.id.row_stream_likeTxt);
            commentText = (TextView)view.findViewById(R.id.row_stream_commentTxt);
        }
    }

    /**
     * Public and static so it can be used apart from an adapter instance; it needs only the item
     * id and the status seen at bind time.
     */
    public static class LikeClickListener implements View.OnClickListener {
        final int itemId;
        protected final int likeStatus;
        public LikeClickListener(int id, int status) {
            itemId = id;
            likeStatus = status;
        }

        @Override
        public void onClick(View v) {
            // Toggle: a status of 0 becomes 1, anything else becomes 0
            int newStatus = likeStatus==0 ? 1 : 0;
            // Uses the application context, so the click does not depend on the row's activity.
            Context context = SynthesisApplication.getAppContext();
            // The change is sent as an insert with no values to a path holding the item and the
            // new status, such as "streamLikes/item/42/1" for liking item 42.
            context.getContentResolver().insert(Uri.withAppendedPath(NexusDBProvider.contentUri, "streamLikes/item/" + itemId + "/" + newStatus), null);
        }
    }

    /**
     * Opens the detail screen for a post's subject and records an entity clickthrough with the
     * stream location.
     */
    private class EntityClickListener implements View.OnClickListener {
        final String entityType, entityId, entityName;
        final int itemId, itemType;

        EntityClickListener(String type, String id, String name, int itemId, int itemType) {
            entityType = type;
            entityId = id;
            entityName = name;
            this.itemId = itemId;
            this.itemType = itemType;
        }

        @Override
        public void onClick(View v) {
            Intent intent = null;
            // The stored type string is turned into an EntityTypes constant by name; valueOf
            // throws IllegalArgumentException when no constant matches. The switch picks a detail
            // screen for Employee, Project, Contact, Company and Opportunity.
            Types.EntityTypes entityTypeVal = Types.EntityTypes.valueOf(entityType);
            switch (entityTypeVal) {
                case Employee:
                    intent = new Intent(activity, EmployeeDetailActivity.class);
                    break;
                case Project:
                    intent = new Intent(activity, ProjectDetailActivity.class);
                    break;
                case Contact:
                    intent = new Intent(activity, ContactDetailActivity.class);
                    break;
                case Company:
                    intent = new Intent(activity, CompanyDetailActivity.class);
                    break;
                case Opportunity:
                    intent = new Intent(activity, OpportunityDetailActivity.class);
                    break;
            }
            // The detail screen receives the entity id as "item_id".
            intent.putExtra("item_id", entityId);
            new AnalyticsData(app, AnalyticsData.EventTypes.Clickthrough)
                    .forEntity(entityTypeVal, entityId, entityName)
                    .ofPost(itemId, itemType)
                    .in(locationType, locationId, locationName)
                    .send();
            activity.startActivity(intent);
            // The left transition is applied right after the detail screen is started.
            Anim.applyTransition(activity, Anim.Directions.LEFT);
        }
    }

    /**
     * Turns a tap on a gallery pager into opening the detail screen at its current page.
     */
    private class PagerTapListener extends GestureDetector.SimpleOnGestureListener {
        final String mediaIds;
        final ViewPager pager;

        PagerTapListener(String mediaIds, ViewPager pager) {
            this.mediaIds = mediaIds;
            this.pager = pager;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // The pager's tag is the row's item id, so it goes out as pagerId and comes back in
            // handleActivityResult to find the same pager.
            openImage(mediaIds, pager.getCurrentItem(), (int)pager.getTag());
            return true;
        }
    }

    /**
     * Sets the flag at once on the calling thread, then posts notifyDataSetChanged to the UI
     * thread so the ListView rereads the count there.
     */
    public void setShowLoading(boolean show) {
        showLoader=show;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount() {
        // With 10 cursor rows and the loader on, the count is 11; with no cursor and the loader
        // on, it is 1.
        int count=0;
        Cursor c = getCursor();
        if (c!=null)
            count = c.getCount();
        return showLoader ? count + 1 : count; // If we're loading try holding open a spot for the spinner
    }

    @Override
    public int getItemViewType(int position) {
        // Every position at or past the cursor's row count is the loading row; with no cursor,
        // every position is.
        int loadingPosition = 0;
        Cursor c = getCursor();
        if (c!=null)
            loadingPosition = c.getCount();
        return position >= loadingPosition ? 1 : 0;
    }

    /**
     * Loading rows skip CursorAdapter.getView, which would move the cursor to a position past its
     * end.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The loading row past the end of the cursor is always built fresh, its spinner hidden while
        // the cursor is still empty
        return getItemViewType(position) == 1 ? newLoadingView(parent, getCursor() != null && getCursor().getCount() > 0) : super.getView(position, convertView, parent);
    }

    /**
     * The loading row is always inflated, but set to GONE when there is no spinner to show, so it
     * takes no space.
     */
    public View newLoadingView(ViewGroup parent, boolean showSpinner) {
        // Inflated without attaching; the ListView adds the returned view itself.
        View v = inflater.inflate(R.layout.row_loading, parent, false);
        if (!showSpinner)
            v.setVisibility(View.GONE);
        return v;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Keeps the first ListView parent seen for impression tracking.
        if (listView==null && parent instanceof ListView)
            listView = ((ListView)parent);

        View v;
        // The cursor's current position decides the type, so a position at or past its row count
        // gets a loading view with no holder.
        int curType = getItemViewType(cursor.getPosition());
        if (curType != 0) {
            v = newLoadingView(parent, cursor.getCount()>0);
        }
        else {
            // Stream rows get their holder under tag_holder, which bindView needs before it binds
            // anything.
            v = inflater.inflate(R.layout.row_stream_item, parent, false);
            // Store a reference to all of the views we wish to modify later
            ViewHolder viewHolder = new ViewHolder(v, cursor);

            // Store the holder in the parent
            v.setTag(R.integer.tag_holder, viewHolder);
        }

        return v;
    }

    /**
     * Returns true for request code 2 even when the result carries no usable extras. The pager is
     * looked up by its item id tag inside the fragment's view; if that row has scrolled away or
     * been rebuilt without a pager, nothing moves.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = requestCode == 2;
        if (handled) {
            Bundle bundle = data.getExtras();
            // Both the index and the pager id must be present. A result with currentIndex 3 and
            // pagerId 42 moves the pager tagged 42 to page 3.
            if (bundle != null && bundle.containsKey("currentIndex") && bundle.containsKey("pagerId")) {
                View parentView = fragment.getView();
                if (parentView != null) {
                    // The int pager id is boxed to an Integer, which findViewWithTag compares by
                    // equality with the Integer item id set on the pager.
                    ViewPager viewPager = (ViewPager) parentView.findViewWithTag(bundle.getInt("pagerId"));
                    if (viewPager != null) {
                        viewPager.setCurrentItem(bundle.getInt("currentIndex"));
                    }
                }
            }
        }
        return handled;
    }
}
