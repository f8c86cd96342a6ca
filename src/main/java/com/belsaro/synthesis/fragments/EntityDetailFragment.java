/*
 * Base screen for showing one entity's details together with a short preview of its stream.
 * onCreate resolves the entity id, refreshes the cached details on a background thread and sets up
 * swipe-back and NFC push. The loader with id 2 reads up to four stream items for that id. The
 * first three items are shown only after both the details refresh and a non-empty load have
 * finished, whichever comes second. If the load comes back empty, a one-time stream refresh runs,
 * and the section is hidden if that refresh adds nothing. Helper methods build the label, grid and
 * count sections, and the menu, compose result and item click handlers send the user to compose
 * and item screens.
 */
package com.belsaro.synthesis.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belsaro.synthesis.R;
import com.belsaro.synthesis.activities.ComposeActivity;
import com.belsaro.synthesis.activities.EntityStreamActivity;
import com.belsaro.synthesis.activities.ItemActivity;
import com.belsaro.synthesis.adapters.StreamAdapter;
import com.belsaro.synthesis.common.APIClient;
import com.belsaro.synthesis.common.Anim;
import com.belsaro.synthesis.common.ImpressionScrollView;
import com.belsaro.synthesis.common.ImpressionView;
import com.belsaro.synthesis.common.SwipeBackListener;
import com.belsaro.synthesis.common.Util;
import com.belsaro.synthesis.data.CacheEntityDetails;
import com.belsaro.synthesis.data.NexusDBProvider;
import com.belsaro.synthesis.data.NexusDatabaseHelper;
import com.belsaro.synthesis.data.SynthesisSyncAdapter;
import com.belsaro.synthesis.dialogs.FollowDialogFragment;
import com.belsaro.synthesis.objects.StreamContext;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class EntityDetailFragment extends Fragment implements NfcAdapter.CreateNdefMessageCallback,
        LoaderManager.LoaderCallbacks<Cursor>, MenuItem.OnMenuItemClickListener,
        CacheEntityDetails.ErrorCallback, FollowDialogFragment.FollowCallbacks {

    /**
     * Supplies the context type used to build the stream URI, the compose arguments, the stream
     * refreshes and the "more" button target.
     */
    public abstract StreamContext.ContextTypes getContextType();
    public abstract String getEntityName();

    /**
     * Built in onCreate; it passes every touch event to the swipe-back gesture detector and
     * returns whether the detector used the event.
     */
    View.OnTouchListener touchListener;
    private GestureDetector gestureDetector;

    public String entityId;
    boolean followed = false;
    /**
     * Read only when the options menu is created, so it must be set before that point to hide the
     * follow item.
     */
    boolean followHidden = false;
    /**
     * onFollowToggled uses this menu to switch the follow item's icon and title.
     */
    Menu menu;
    private StreamAdapter streamAdapter;
    /**
     * Makes sure only the first empty load starts a stream refresh; a later empty load hides the
     * stream section instead.
     */
    private boolean emptyStreamLoaded = false;
    /**
     * Together with a non-null cursor, this forms a two-part gate: whichever of the details
     * refresh or the stream load finishes second calls showStreamItems.
     */
    private boolean detailsUpdated = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Get entity ID from fragment arguments.
        if (getArguments().containsKey("item_id")) {
            // Requires fragment arguments to be present, since getArguments() is dereferenced
            // without a null check.
            entityId = getArguments().getString("item_id");
        }

        // Get entity ID from intent URI.
        Activity activity = getActivity();
        // This runs after the argument lookup, so an id in the intent URI replaces the argument
        // id; for a URI path "/42/info" the first segment gives "42".
        Uri intentData = activity.getIntent().getData();
        if (intentData != null) {
            try {
                entityId = intentData.getPathSegments().get(0);
            } catch (Exception e) {
                Log.w("EntityDetailFragment", "Couldn't get entityID from intent URI", e);
            }
        }

        // The hosting activity must be an EntityStreamActivity; it supplies the content resolver
        // and the entity type for the details refresh.
        final EntityStreamActivity entityStreamActivity = (EntityStreamActivity)activity;
        // The details update runs synchronously inside doInBackground, so onPostExecute on the
        // main thread runs only after it returns, whether or not an error was reported.
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                // Make API call. An error reaches onError on the main thread, where the
                // subclasses' handlers show toasts.
                new CacheEntityDetails(entityStreamActivity.getContentResolver(),
                        entityStreamActivity.getEntityType(), entityId,
                        CacheEntityDetails.TransactionTypes.Update, new CacheEntityDetails.ErrorCallback() {
                    public void onError(final APIClient.NexusAPIException e) {
                        entityStreamActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                // Routes the error to the fragment's own onError, which may be
                                // overridden by subclasses.
                                EntityDetailFragment.this.onError(e);
                            }
                        });
                    }
                }).run();

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Marks the details as done; if the stream cursor already arrived, the preview is
                // shown now, otherwise onLoadFinished will show it.
                detailsUpdated = true;
                if (cursor != null) {
                    showStreamItems();
                }
            }
        }.execute();

        // Set up touch listener for swiping back.
        gestureDetector = new GestureDetector(entityStreamActivity, new SwipeBackListener(entityStreamActivity,
                Anim.Directions.RIGHT));

        touchListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };

        // getDefaultAdapter returns null on devices without NFC, so the push callback is
        // registered only when an adapter exists.
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(entityStreamActivity);
        if (nfcAdapter != null) {
            nfcAdapter.setNdefPushMessageCallback(this, entityStreamActivity);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // followHidden is checked here, so the follow item is either hidden or given this fragment
        // as its click listener.
        inflater.inflate(R.menu.profile_actions, menu);

        if (!followHidden) {
            // onMenuItemClick returns false, so the click is not consumed and normal options-item
            // dispatch still runs.
            menu.findItem(R.id.action_follow).setOnMenuItemClickListener(this);
        } else {
            menu.findItem(R.id.action_follow).setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        int id = item.getItemId();

        // Compose is started with request code 0, which onActivityResult treats as "a post may
        // have been made".
        if (id == R.id.action_streamCompose) {
            FragmentActivity activity = EntityDetailFragment.this.getActivity();
            intent = new Intent(activity, ComposeActivity.class);
            intent.putExtras(ComposeActivity.createArguments(getContextType(), entityId));
            this.startActivityForResult(intent, 0);
            Anim.applyTransition(activity, Anim.Directions.LEFT);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onError(final APIClient.NexusAPIException exception) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(activity,
                            "Problem getting updated details for this " + ((EntityStreamActivity) activity).getEntityType().toString().toLowerCase(),
                            Toast.LENGTH_LONG).show();
                }
            });
        }

        // Only errors with no cause, or with a cause whose class is not listed as a transient
        // network error, are recorded; a listed cause shows the toast but is not reported.
        if (exception.cause == null || !Util.transientNetworkErrors.contains(exception.cause.getClass())) {
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
    }

    /**
     * Wraps the vCard file's content URI from the named FileProvider authority in a single-record
     * NDEF message.
     */
    NdefMessage createVCardMessage(File vcardFile) {
        return new NdefMessage(new NdefRecord[]{
                NdefRecord.createUri(FileProvider.getUriForFile(this.getActivity(), "com.belsaro.synthesis.providers.vcard", vcardFile))
        });
    }

    /**
     * Public entry points always pass addMargin as false, so the side-margin branch in the create
     * methods is reached only through a direct call.
     */
    LinearLayout addEntityGrid(LayoutInflater inflater, ViewGroup container, String label, String json) {
        return createEntityGrid(inflater, container, label, json, false);
    }

    LinearLayout addEntitySection(LayoutInflater inflater, ViewGroup container, String label, String text) {
        return createEntitySection(inflater, container, label, text, false);
    }

    /**
     * Expects a JSON array of objects that each have "Key" and "Value", for example
     * [{"Key":"Role","Value":"Lead"}], which gives one labeled row. Returns null and adds nothing
     * when the string is empty or not an array.
     */
    private LinearLayout createEntityGrid(LayoutInflater inflater, ViewGroup container, String label, String json, boolean addMargin) {

        if (!TextUtils.isEmpty(json)) {
            try {
                JSONArray jsonArray = new JSONArray(json);
                LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.section_entity_grid, container, false);
                if (addMargin) {
                    // The params come from the container during inflation, so this cast assumes
                    // the container is a LinearLayout.
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)ll.getLayoutParams();
                    int lrMargin = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
                    lp.leftMargin = lp.rightMargin = lrMargin;
                    ll.setLayoutParams(lp);
                }

                ((TextView) ll.findViewById(R.id.section_entity_grid_label)).setText(label.toUpperCase());

                // A row whose object lacks "Key" or "Value" is logged and skipped, while the other
                // rows are still added.
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        View view = inflater.inflate(R.layout.grid_entity, ll, false);
                        TextView key = (TextView)view.findViewById(R.id.grid_entity_key);
                        // Rows after the first get 10 pixels of top padding to separate them from
                        // the row above.
                        if (i > 0) {
                            key.setPadding(0, 10, 0, 0);
                        }
                        key.setText(jsonArray.getJSONObject(i).getString("Key"));
                        ((TextView)view.findViewById(R.id.grid_entity_value)).setText(jsonArray.getJSONObject(i).getString("Value"));
                        ll.addView(view);
                    } catch (JSONException e) {
                        Log.e("EntityDetailFragment", e.toString());
                    }
                }
                // The section is attached only after all rows are built, so a parse failure of the
                // whole array leaves the container unchanged.
                container.addView(ll);

                return ll;
            } catch (JSONException e) {
                Log.e("EntityDetailFragment", "Error parsing entity grid data.", e);
            }
        }

        return null;
    }

    private LinearLayout createEntitySection(LayoutInflater inflater, ViewGroup container, String label, String text, boolean addMargin) {
        LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.section_entity, container, false);
        if (addMargin) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)ll.getLayoutParams();
            int lrMargin = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
            lp.leftMargin = lp.rightMargin = lrMargin;
            ll.setLayoutParams(lp);
        }
        // A null label hides the label view entirely instead of showing empty text.
        if (label != null) {
            ((TextView) ll.findViewById(R.id.section_entity_label)).setText(label.toUpperCase());
        } else {
            (ll.findViewById(R.id.section_entity_label)).setVisibility(View.GONE);
        }
        ((TextView) ll.findViewById(R.id.section_entity_text)).setText(text);
        container.addView(ll);
        return ll;
    }

    RelativeLayout addRelationshipCount(LayoutInflater inflater, ViewGroup container, String label, String count, View.OnClickListener onClickListener) {
        return createRelationshipCount(inflater, container, label, count, onClickListener, false);
    }

    private RelativeLayout createRelationshipCount(LayoutInflater inflater, ViewGroup container, String label, String count, View.OnClickListener onClickListener, boolean addMargin) {
        View view = inflater.inflate(R.layout.section_relationship_count, container, false);

        if (addMargin) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)view.getLayoutParams();
            int lrMargin = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
            lp.leftMargin = lp.rightMargin = lrMargin;
            view.setLayoutParams(lp);
        }

        ((TextView) view.findViewById(R.id.lblRelationshipGroup)).setText(label);
        ((TextView) view.findViewById(R.id.numCount)).setText(count);
        // Without a listener the row is left without a click listener.
        if (onClickListener != null) {
            view.setOnClickListener(onClickListener);
        }

        container.addView(view);

        // The cast requires the root of section_relationship_count to be a RelativeLayout.
        return (RelativeLayout)view;
    }

    @Override
    public void onFollowToggled(boolean followed) {
        // The state is stored before the activity check, so it is kept even when the fragment is
        // detached and no toast or icon update happens.
        this.followed = followed;

        Activity activity = getActivity();
        if (activity != null) {
            String toastMessage;
            if (followed) {
                menu.findItem(R.id.action_follow).setIcon(R.drawable.followingon).setTitle(R.string.Unfollow);
                toastMessage = "Followed";
            } else {
                menu.findItem(R.id.action_follow).setIcon(R.drawable.followingoff).setTitle(R.string.Follow);
                toastMessage = "Unfollowed";
            }

            Toast toast = Toast.makeText(activity, toastMessage, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch(id) {
            // An empty entity id yields no loader, so no stream query runs.
            case 2:
                if (TextUtils.isEmpty(entityId)) {
                    return null;
                }

                Uri itemsUri = Uri.withAppendedPath(NexusDBProvider.contentUri,
                        NexusDBProvider.makeStreamContextPath(getContextType(), entityId, StreamContext.ContextModifier.All) + "/items");

                String[] projection = NexusDBProvider.prefixEach(Util.appendToArray(NexusDatabaseHelper.STREAM_ITEMS_ALL_COLUMNS, "_id"), "StreamItems");
                // Promoted items come first, then the newest. The LIMIT of 4 fetches one row more
                // than the three that are shown, so a fourth row signals that the "more" button
                // should appear.
                String sortOrder = "promoted DESC, streamItems.dateStamp DESC LIMIT 4";

                return new CursorLoader(getActivity(), itemsUri, projection, null, null, sortOrder);
        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == 2) {
            // Create adapter for first stream item.
            streamAdapter = new StreamAdapter(this, cursor, 0);

            // The cursor is stored only when it has rows, so showStreamItems always has at least
            // item 0 to render.
            if (cursor.getCount() > 0) {
                // Stream items exist.
                this.cursor = cursor;  // Kept until the entity details have been updated.

                if (detailsUpdated) {
                    // Details have already been loaded.
                    showStreamItems();
                }
            } else {
                // Items haven't been loaded for this context.
                if (!emptyStreamLoaded) {
                    // Show loading view until Stream sync is finished.
                    Activity activity = getActivity();
                    LinearLayout llContainer = (LinearLayout) activity.findViewById(R.id.stream_container);
                    llContainer.removeAllViews();
                    llContainer.addView(streamAdapter.newLoadingView(llContainer, true));

                    // Asks the sync adapter for the first page of the stream. It returns the
                    // number of items added, or returns the exception so it can be reported on the
                    // main thread.
                    new AsyncTask<Void, Void, Exception>() {
                        int itemCount;

                        protected Exception doInBackground(Void... params) {
                            try {
                                // Call API for updated stream items.
                                itemCount = SynthesisSyncAdapter.refreshStream(getContextType(),
                                        StreamContext.ContextModifier.All,
                                        entityId,
                                        false,
                                        1);

                                return null;
                            } catch (Exception e) {
                                return e;
                            }
                        }

                        protected void onPostExecute(Exception exception) {
                            // Set before the result checks, so any later empty load goes to the
                            // branch that hides the section.
                            emptyStreamLoaded = true;

                            if (exception != null) {
                                FirebaseCrashlytics.getInstance().recordException(exception);
                            }

                            // When the refresh threw, itemCount keeps its default of 0, so a
                            // failed refresh also hides the stream section.
                            if (itemCount == 0) {
                                // 0 items added.
                                Activity activity = getActivity();
                                if (activity != null) {
                                    activity.findViewById(R.id.prof_stream).setVisibility(View.GONE);
                                }
                            }
                        }
                    }.execute();
                } else {
                    // No items exist for this context, even after load.
                    // Remove the stream container.
                    getActivity().findViewById(R.id.prof_stream).setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {}

    /**
     * Holds the last non-empty stream cursor until the details refresh has finished.
     */
    private Cursor cursor;

    /**
     * Replaces loading view with fresh stream view.
     */
    private void showStreamItems() {
        final Activity activity = getActivity();
        if (activity != null) {
            // Clearing the container removes the loading view placed there by onLoadFinished
            // before the items are added.
            final LinearLayout llContainer = (LinearLayout)activity.findViewById(R.id.stream_container);
            llContainer.removeAllViews();
            streamAdapter.setShowLoading(false);
            // Add first Stream item and listener.
            ImpressionView item = (ImpressionView) streamAdapter.getView(0, null, llContainer);
            item.setOnClickListener(new ItemClickListener());
            // Track first item for scrolling impressions.
            final ImpressionScrollView scrollView = (ImpressionScrollView)activity.findViewById(R.id.prof_scroll);
            // Registering the item with the scroll view lets impressions be tracked as it scrolls
            // into view.
            scrollView.addImpression(item);
            llContainer.addView(item);
            // Add second Stream item and listener.
            if (cursor.getCount() > 1) {
                ImpressionView item2 = (ImpressionView) streamAdapter.getView(1, null, llContainer);
                item2.setOnClickListener(new ItemClickListener());
                llContainer.addView(item2);
                scrollView.addImpression(item2);
            }
            // Add third Stream item and listener.
            if (cursor.getCount() > 2) {
                ImpressionView item3 = (ImpressionView) streamAdapter.getView(2, null, llContainer);
                item3.setOnClickListener(new ItemClickListener());
                llContainer.addView(item3);
                scrollView.addImpression(item3);
            }
            // Show More button if more than 3 items.
            if (cursor.getCount() > 3) {
                View showMoreButton = activity.findViewById(R.id.stream_more);
                showMoreButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ((EntityStreamActivity)activity).openStream(EntityDetailFragment.this.getContextType(), EntityDetailFragment.this.entityId, "Posts");
                    }
                });
                showMoreButton.setVisibility(View.VISIBLE);
            }
        }
     }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 comes from the compose screen. After a successful post, page 1 of the
        // stream is refreshed with the flag set to true, and failures are only logged.
        if (requestCode == 0) {
            // If Stream Item posted, refresh first page of Stream.
            if (resultCode == Activity.RESULT_OK) {
                new AsyncTask<Void, Void, Void>() {
                    protected Void doInBackground(Void... params) {
                        try {
                            // Refresh first stream page.
                            SynthesisSyncAdapter.refreshStream(getContextType(),
                                    StreamContext.ContextModifier.All,
                                    entityId,
                                    true,
                                    1);
                        } catch (Exception e) {
                            Log.e("EntityDetailFragment", "Error refreshing profile stream.", e);
                        }

                        return null;
                    }
                }.execute();
            }
        } else {
            // Other request codes go to the stream adapter first, and reach the superclass only
            // when the adapter reports that it did not handle them.
            if (!streamAdapter.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Returning false leaves the follow click unhandled here, so it continues through standard
        // options-menu dispatch.
        return false;
    }

    /**
     * Opens the item screen using the id, author id and sub-item body that the stream adapter
     * stored as tags on the clicked view; the id tag must be a non-null Integer for the unboxing
     * to succeed.
     */
    private class ItemClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            FragmentActivity activity = EntityDetailFragment.this.getActivity();
            Intent intent = new Intent(activity, ItemActivity.class);
            Bundle arguments = ItemActivity.createArguments( ((Integer)view.getTag(R.integer.tag_id)).intValue(),
                    (String)view.getTag(R.integer.tag_authorID),
                    (String)view.getTag(R.integer.tag_subItemBody) );
            intent.putExtras(arguments);
            EntityDetailFragment.this.startActivity(intent);
            Anim.applyTransition(activity, Anim.Directions.LEFT);
        }
    }
}
