/*
 * Shows one stream post as an authenticated HTML page in a video-capable WebView, with a native
 * like button, a comment box with mention and topic tagging, and removal of the post or of the
 * user's own comments. onCreate reads the item id from the extras or from the intent's data path,
 * then builds the page URL and loads it with a basic-auth header. The WebViewClient sends
 * custom-scheme links to comment deletion, calendar events, document downloads or other screens.
 * Native actions run in AsyncTasks that call the API, then update the open page by calling
 * functions on its ka_mobile JavaScript object. Confirm dialogs report back through onConfirmed
 * and onCancelled, with action 0 for a comment and 1 for the post.
 */
package com.belsaro.synthesis.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belsaro.synthesis.R;
import com.belsaro.synthesis.SynthesisApplication;
import com.belsaro.synthesis.adapters.StreamAdapter;
import com.belsaro.synthesis.common.APIClient;
import com.belsaro.synthesis.common.Anim;
import com.belsaro.synthesis.common.FileDownloadTask;
import com.belsaro.synthesis.common.Util;
import com.belsaro.synthesis.common.VideoChromeClient;
import com.belsaro.synthesis.common.VideoEnabledWebView;
import com.belsaro.synthesis.data.NexusDBProvider;
import com.belsaro.synthesis.data.SynthesisSyncAdapter;
import com.belsaro.synthesis.dialogs.ConfirmDialogFragment;
import com.belsaro.synthesis.dialogs.ProgressDialog2;
import com.belsaro.synthesis.tagging.ComposeCharacterCounter;
import com.belsaro.synthesis.tagging.SuggestionsBase;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * This screen uses a WebView to show item details including comments.
 */
public class ItemActivity
		extends BaseActivity
		implements SwipeRefreshLayout.OnRefreshListener, SuggestionsBase.SuggestionHost, ConfirmDialogFragment.ConfirmCallbacks {
	/**
	 * Each ItemActivity instance keeps the item its own onCreate read.
	 */
	private int itemId;
	/**
	 * Shared by postBtnClick and DeleteCommentTask; the refresh and post-removal tasks create
	 * their own APIClient instead.
	 */
	private final APIClient apiClient = new APIClient();
	/**
	 * Mention objects added by onMentionSent and pruned by onSpanRemoved; null until the first
	 * mention, and reset to null after a comment posts successfully.
	 */
	private JSONArray mentions;
	/**
	 * Topic objects added by onTopicSent and pruned by onSpanRemoved; postBtnClick only passes
	 * them to tagEntitySpans when mentions is non-null.
	 */
	private JSONArray hashtags;
	/**
	 * Compared case-insensitively with the current employee id to decide whether the Remove menu
	 * item is shown straight away.
	 */
	private String authorId;
	/**
	 * Used as the event description when the page asks to add a calendar event.
	 */
	private String subItemBody;
	private ListView suggestionsList;
	/**
	 * Set near the end of onCreate; the WebViewClient compares URLs against it to tell the post
	 * page itself from other navigations and loads.
	 */
	private String pageUrl = null;
	private SwipeRefreshLayout swipeRefresh;
	private VideoEnabledWebView webView;
	private VideoChromeClient videoChromeClient;
	/**
	 * Kept in step by the fullscreen listener so that Back leaves video fullscreen before it
	 * leaves the screen.
	 */
	private boolean fullscreen = false;

	/**
	 * The Handler is built with the activity, so onChange runs on that thread. The observer
	 * detaches from the current cursor, lets updateLikeButton close it and query a fresh one, then
	 * attaches to the new cursor so later changes are still seen.
	 */
	private final ContentObserver likeObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			likeCursor.unregisterContentObserver(this);
			updateLikeButton();
			likeCursor.registerContentObserver(this);
			super.onChange(selfChange);
		}
	};
	private Cursor likeCursor;

	/**
	 * The keys here must match the ones onCreate reads from the intent extras.
	 */
	public static Bundle createArguments(int itemId, String authorId, String subItemBody) {
		Bundle args = new Bundle();
		args.putInt("itemID", itemId);
		args.putString("authorID", authorId);
		args.putString("subItemBody", subItemBody);
		return args;
	}

	/**
	 * Replaces likeCursor with a fresh query for this item's likeStatus column and rebuilds the
	 * click listener so it holds the current status. The old cursor is closed first, so any
	 * observer must be registered again on the new one; likeObserver and onResume do that.
	 */
	private void updateLikeButton() {
		final WebView webview = (WebView) findViewById(R.id.item_webView);

		if (likeCursor != null && !likeCursor.isClosed()) {
			likeCursor.close();
		}
		likeCursor = getContentResolver().query(Uri.withAppendedPath(NexusDBProvider.contentUri, "streamItems/" + itemId),
				new String[]{"likeStatus"},
				null,
				null,
				null);

		ImageView likeButton = (ImageView) findViewById(R.id.item_like);
		int likeStatus = 0;
		// An empty result, such as an item not yet synced, leaves likeStatus at 0 and shows the
		// "off" image; only a value of 1 shows "on".
		if (likeCursor.moveToFirst()) {
			likeStatus = likeCursor.getInt(likeCursor.getColumnIndex("likeStatus"));
		}
		likeButton.setOnClickListener(new LikeClickListener(itemId, likeStatus, webview));

		if (likeStatus == 1) {
			likeButton.setImageResource(R.drawable.likeon);
		} else {
			likeButton.setImageResource(R.drawable.likeoff);
		}
	}

	/**
	 * Does nothing when the cursor is missing or already closed, which can happen if onResume runs
	 * after onDestroy has begun.
	 */
	private void registerLikeObserver() {
		if (likeCursor != null && !likeCursor.isClosed()) {
			likeCursor.registerContentObserver(likeObserver);
		}
	}

	/**
	 * The author of the post always sees Remove with its title tinted red across the full length.
	 * Anyone else gets it only if the background check returns true.
	 */
	private void setupRemoveMenu(Menu menu) {
		final MenuItem remove = menu.findItem(R.id.action_remove);
		if (!TextUtils.isEmpty(authorId) && authorId.equalsIgnoreCase(SynthesisApplication.getAppContext().getCurrentEmployeeId())) {
			CharSequence spanString = remove.getTitle();
			SpannableString text = new SpannableString(spanString);
			text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, android.R.color.holo_red_dark)), 0, spanString.length(), 0);
			remove.setTitle(text);
			remove.setVisible(true);
		} else {
			/* Only show remove if the API allows it */
			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					Log.e("ItemActivity", "Need to get stream info from API");
					return false;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					if (result == true) {
						remove.setVisible(true);
					}
				}
			}.execute();
		}
	}


	/**
	 * Drops the first tag matching a span the user deleted from the comment box. For a Topic, the
	 * match is on HashtagID. For any other type, both EntityType and EntityID must match; for
	 * example type "Employee" with id "42" removes the first mention with those two values. The
	 * break stops after one removal, so a duplicate entry stays in the list.
	 */
	@Override
	public void onSpanRemoved(String type, String id) {
		try {
			if (type.equalsIgnoreCase("Topic")) {
				// remove the existing topic
				for (int i = 0; i < hashtags.length(); i++) {
					JSONObject tag = hashtags.getJSONObject(i);
					if (tag.getString("HashtagID").equalsIgnoreCase(id)) {
						hashtags = Util.removeJsonItem(hashtags, i);
						break;
					}
				}
			} else {
				// remove the existing mention
				for (int i = 0; i < mentions.length(); i++) {
					JSONObject mention = mentions.getJSONObject(i);
					if (mention.getString("EntityType").equalsIgnoreCase(type)
							&& mention.getString("EntityID").equalsIgnoreCase(id)) {
						mentions = Util.removeJsonItem(mentions, i);
						break;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * When online, syncs stream likes on a background thread, then clears the cache and reloads
	 * the page, and only after that stops the spinner.
	 */
	@Override
	public void onRefresh() {
		// Only stops the spinner when there is no network connection.
		if (!Util.isNetworkConnected(this)) {
			swipeRefresh.setRefreshing(false);
			return;
		}

		// Acquired on the UI thread and handed to the background task, which owns it from then on.
		final ContentProviderClient client = this.getContentResolver().acquireContentProviderClient(NexusDBProvider.contentUri);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... voids) {
				try {
					SynthesisSyncAdapter.syncStreamLikes(client, new APIClient());
				} catch (Exception e) {
					FirebaseCrashlytics.getInstance().recordException(e);
				} finally {
					// Released once the sync that uses it is done.
					if (client != null) {
						client.release();
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				// Clearing the cache first makes the reload fetch fresh HTML instead of the cached
				// copy.
				webView.clearCache(true);
				webView.reload();
				swipeRefresh.setRefreshing(false);
			}
		}.execute();
	}

	/**
	 * The action codes match the ones given to ConfirmDialogFragment: 0 carries a comment id from
	 * the page link, 1 carries the item id from the menu. For action 1 the id argument is ignored
	 * and itemId is used.
	 */
	@Override
	public void onConfirmed(final int action, final String id) {
		if (action == 0) {
			new DeleteCommentTask(id, this).execute();
		} else if (action == 1) {
			new AsyncTask<Void, Void, Exception>() {
				ProgressDialog2 progressDialog = new ProgressDialog2(ItemActivity.this);

				@Override
				protected Exception doInBackground(Void... params) {
					try {
						// A false result becomes an IOException so that a refusal and a transport
						// failure share one error path in onPostExecute.
						if (!new APIClient().delete("stream/" + itemId)) {
							return new IOException("API refused removing post " + itemId);
						}
					} catch (IOException e) {
						return e;
					}
					return null;
				}

				@Override
				protected void onPostExecute(Exception error) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}

					if (error == null) {
						// RESULT_OK tells the caller the post is gone. The toast is made with this
						// activity but still shows after finish.
						setResult(Activity.RESULT_OK);
						finish();
						Toast toast = Toast.makeText(ItemActivity.this, "Removed", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					} else {
						Toast.makeText(ItemActivity.this, "Error removing post. Please try again.", Toast.LENGTH_LONG).show();
						Log.e("ItemActivity", "Error removing post", error);
						FirebaseCrashlytics.getInstance().recordException(error);
					}
				}

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					progressDialog.setMessage("Removing post...");
					progressDialog.show();
				}
			}.execute();
		}
	}

	/**
	 * Creates the list on first use; the same list is then exposed through getSelectedTags.
	 */
	@Override
	public void onMentionSent(JSONObject mention) {
		if (mentions == null) {
			mentions = new JSONArray();
		}
		mentions.put(mention);
	}

	/**
	 * Shows the list scrolled to the top. If the field still allows keyboard suggestions, a
	 * one-shot timer 10 ms later adds the no-suggestions flag and a private IME option on the UI
	 * thread. hideSuggestions undoes both.
	 */
	@Override
	public void showSuggestions(final EditText view) {
		if (suggestionsList == null) {
			suggestionsList = (ListView) findViewById(R.id.compose_suggestions_list);
		}
		suggestionsList.setVisibility(View.VISIBLE);
		suggestionsList.setSelection(0);
		//Disable all completions
		if ((view.getInputType() & InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) != InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) {
			// The task cancels its own Timer so the timer's background thread ends after this
			// single run.
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					timer.cancel();
					ItemActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							view.setPrivateImeOptions("nm");
							view.setInputType(view.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
						}
					});
				}
			}, 10);
		}
	}

	@Override
	public void onTopicSent(JSONObject tag) {
		if (hashtags == null) {
			hashtags = new JSONArray();
		}
		hashtags.put(tag);
	}

	/**
	 * Gives the suggestion code the mentions, while getTags gives it the topics.
	 */
	@Override
	public JSONArray getSelectedTags() {
		return mentions;
	}

	@Override
	public void hideSuggestions(final EditText view) {
		if (suggestionsList == null) {
			suggestionsList = (ListView) findViewById(R.id.compose_suggestions_list);
		}
		suggestionsList.setVisibility(View.GONE);
		// Only undoes the flag when it is set, so hiding again when nothing was changed schedules
		// no work.
		if ((view.getInputType() & InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) == InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) {
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					timer.cancel();
					ItemActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							view.setPrivateImeOptions(null);
							view.setInputType(view.getInputType() & ~InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
						}
					});
				}
			}, 10);
		}
	}

	/**
	 * While a video is fullscreen, Back only leaves fullscreen.
	 */
	@Override
	public void onBackPressed() {
		if (!fullscreen) {
			super.onBackPressed();
		} else {
			videoChromeClient.exitFullscreen();
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Portrait is the normal lock; the fullscreen listener frees it only while a video fills
		// the screen.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		setContentView(R.layout.activity_item);
		setupToolbar();

		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.refresh_swiper);
		swipeRefresh.setOnRefreshListener(this);

		final SynthesisApplication app = (SynthesisApplication) getApplication();
		webView = (VideoEnabledWebView) findViewById(R.id.item_webView);

		final Bundle args = getIntent().getExtras();
		if (args != null) {
			itemId = args.getInt("itemID");
			authorId = args.getString("authorID");
			subItemBody = args.getString("subItemBody");
		}

		// Without an itemID extra, the first path segment of the data URI is parsed as the id; a
		// path of /1234 gives 1234. A non-numeric or missing segment is only logged, and itemId
		// stays at its default of 0.
		if ((args == null || !args.containsKey("itemID")) && getIntent().getData() != null) {
			try {
				itemId = Integer.parseInt(getIntent().getData().getPathSegments().get(0));
			} catch (Exception e) {
				Log.w("ItemActivity", "Couldn't get itemID from intent URI", e);
			}
		}

		// The view_item analytics event is logged only when the application has a base URI.
		if (app.baseUri != null) {
			Bundle params = new Bundle();
			params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "StreamItem");
			params.putString("Client_URL", app.baseUri.toString());
			params.putInt("item_id", itemId);
			app.firebaseAnalytics.logEvent("view_item", params);
		}

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);

		// When playback completes, onBackPressed runs; while in fullscreen that leaves fullscreen
		// instead of closing the screen.
		videoChromeClient = new VideoChromeClient(findViewById(R.id.item_main), (RelativeLayout) findViewById(R.id.item_videoLayout), null, webView) {
			@Override
			public void onCompletion(MediaPlayer mp) {
				super.onCompletion(mp);
				ItemActivity.this.onBackPressed();
			}
		};

		// Entering fullscreen unlocks orientation and sets the fullscreen and keep-screen-on
		// window flags. Leaving clears both flags and locks portrait again.
		videoChromeClient.setFullscreenListener(new VideoChromeClient.FullscreenListener() {
			@Override
			public void onFullscreenChanged(boolean isFullscreen) {
				fullscreen = isFullscreen;
				if (isFullscreen) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

					WindowManager.LayoutParams attrs = getWindow().getAttributes();
					attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
					attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
					getWindow().setAttributes(attrs);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

					WindowManager.LayoutParams attrs = getWindow().getAttributes();
					attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
					attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
					getWindow().setAttributes(attrs);
				}
			}
		});

		webView.setWebChromeClient(videoChromeClient);
		final Activity activity = this;
		// Handles page progress, load errors, credential-less requests to API hosts, and every
		// link the page opens.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Only the post page itself drives the spinner, so sub-frames and other URLs don't
				// start or stop it.
				if (url.equalsIgnoreCase(pageUrl)) {
					swipeRefresh.setRefreshing(false);
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				if (url.equalsIgnoreCase(pageUrl)) {
					swipeRefresh.setRefreshing(true);
				}
			}

			// Each error shows a toast and is reported to Crashlytics. The API_Error analytics
			// event uses the last path segment of the base URI as the client id.
			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				Toast toast = Toast.makeText(activity, "Error loading post. Try refreshing.", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();

				// The code and description getters on WebResourceError need API 23, so older
				// devices report a message without them.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					FirebaseCrashlytics.getInstance().recordException(new Throwable("ItemActivity received error while loading post: (" +
							error.getErrorCode() + ") " +
							error.getDescription()));

					Bundle params = new Bundle();
					params.putString("Client_ID", app.baseUri.getLastPathSegment());
					params.putInt("Response_Code", error.getErrorCode());
					params.putCharSequence("Response_Message", error.getDescription());
					app.firebaseAnalytics.logEvent("API_Error", params);
				} else {
					FirebaseCrashlytics.getInstance().recordException(new Throwable("ItemActivity received error while loading post"));
				}
			}

			@Override
			public void onReceivedHttpError(WebView view, final WebResourceRequest request, WebResourceResponse errorResponse) {
				Toast toast = Toast.makeText(activity, "Error loading post. Try refreshing.", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();

				// Below this level only a generic message is recorded, without status code or
				// reason phrase.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					FirebaseCrashlytics.getInstance().recordException(new Throwable("ItemActivity received http error while loading post: (" +
							errorResponse.getStatusCode() + ")" +
							errorResponse.getReasonPhrase()));

					Bundle params = new Bundle();
					params.putString("Client_ID", app.baseUri.getLastPathSegment());
					params.putInt("Response_Code", errorResponse.getStatusCode());
					params.putCharSequence("Response_Message", errorResponse.getReasonPhrase());
					app.firebaseAnalytics.logEvent("API_Error", params);
				} else {
					FirebaseCrashlytics.getInstance().recordException(new Throwable("ItemActivity received http error while loading post"));
				}
			}

			// WebView calls this off the UI thread. Requests to a listed host that are not CORS
			// preflights and carry no Authorization header are fetched through APIClient with the
			// original headers. Everything else, including the main page load that already carries
			// credentials, goes to the default path, which lets WebView load it itself.
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
				Uri url = request.getUrl();
				/* requests to the API hosts without credentials are fetched through the API client */
				if (url.getHost() != null
						&& allowedHosts.contains(url.getHost())
						&& !request.getMethod().equals("OPTIONS")
						&& !request.getRequestHeaders().containsKey("Authorization")) {
					APIClient api = new APIClient();
					WebResourceResponse resp = api.fetchResource(url, request.getRequestHeaders());
					// A null response makes WebView treat the resource as unavailable. The toast
					// is posted to the UI thread because this callback runs on a worker thread.
					if (resp == null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast toast = Toast.makeText(activity, "Error loading post. Try refreshing.", Toast.LENGTH_LONG);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							}
						});
					}
					return resp;
				}

				/* perform normal request */
				return super.shouldInterceptRequest(view, request);
			}

			// Returning false lets WebView load the post page itself. Every other URL is handled
			// here and the method returns true, so the WebView never navigates away from the post.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// skip initial load
				if (url.equalsIgnoreCase(pageUrl))
					return false;

				// The last path segment is the comment id: a link ending in /comment/delete/987
				// asks to confirm deleting comment 987 with action 0.
				if (url.startsWith("ka-synthesis-utility://comment/delete/")) {
					String commentId = Uri.parse(url).getLastPathSegment();
					DialogFragment dialog = new ConfirmDialogFragment();
					dialog.setArguments(ConfirmDialogFragment.createArguments("Delete your comment?", "Delete", 0, commentId));
					dialog.show(getFragmentManager(), "ItemActivity");
				} else if (url.startsWith("ka-synthesis-utility://addevent/")) {
					// Event fields come from query parameters: "title", "startDate", "endDate",
					// "allDay", "location" and "duration". A date that is missing or fails to
					// parse with the sync date format stays null.
					Uri u = Uri.parse(url);
					String title = u.getQueryParameter(CalendarContract.Events.TITLE);

					Calendar startDate = null;
					String startDateString = u.getQueryParameter("startDate");
					if (!TextUtils.isEmpty(startDateString))
						try {
							Date d = Util.getSyncDateFormat().parse(startDateString);
							startDate = Calendar.getInstance();
							startDate.setTime(d);
						} catch (ParseException e) {
						}

					Calendar endDate = null;
					String endDateString = u.getQueryParameter("endDate");
					if (!TextUtils.isEmpty(endDateString))
						try {
							Date d = Util.getSyncDateFormat().parse(endDateString);
							endDate = Calendar.getInstance();
							endDate.setTime(d);
						} catch (ParseException e) {
						}

					boolean allDay = false;
					String allDayString = u.getQueryParameter(CalendarContract.Events.ALL_DAY);
					// Only "1" or "true", in any case, count as all-day; "yes" or "0" leave it
					// false.
					if (!TextUtils.isEmpty(allDayString) && (allDayString.equalsIgnoreCase("1") || allDayString.equalsIgnoreCase("true")))
						allDay = true;

					String location = u.getQueryParameter("location");
					String durationString = u.getQueryParameter(CalendarContract.Events.DURATION);
					int duration = 0;
					// The duration is read as a plain decimal integer. An empty, missing or
					// unparseable value gives 0.
					if (!TextUtils.isEmpty(durationString))
						try {
							duration = Integer.parseInt(durationString);
						} catch (NumberFormatException e) {
						}
					Util.addCalendarEvent(activity, title, subItemBody, location, startDate, endDate, allDay, duration);
				} else if (url.startsWith("ka-synthesis-utility://document/")) {
					// Everything after the document prefix is passed to FileDownloadTask as its
					// argument.
					FileDownloadTask fileDownloadTask = new FileDownloadTask(app, activity, url.replace("ka-synthesis-utility://document/", ""));
					fileDownloadTask.execute();
				} else if (url.startsWith("synthesis://")) {
					/* Other item comment link */

					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.replace("synthesis://", "ka-synthesis://")));
					startActivity(intent);
				} else {
					// Any other link goes to whatever app handles it; if none exists, a short
					// toast appears instead of a crash.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(activity, "No app can open this link", Toast.LENGTH_SHORT).show();
					}
				}
				return true;
			}
		});

		// The base URI is joined to the path as plain text. The offset is the zone's raw offset in
		// whole minutes, without daylight saving, truncated toward zero: UTC+5:30 gives 19800000 /
		// 60000 = 330, and UTC-3:30 gives -210.
		pageUrl = app.baseUri + "stream/" + itemId + "/html" + "?tzOffsetMinutes=" + (TimeZone.getDefault().getRawOffset() / 60000);
		Log.e("ItemActivity", "Load Item at " + pageUrl);

		// The credentials apply only to this top-level load. Later requests from the page that
		// lack them are proxied in shouldInterceptRequest.
		Map<String, String> headers = new HashMap<>(1);
		headers.put("Authorization", APIClient.buildBasicAuth(app.username, app.password));
		webView.loadUrl(pageUrl, headers);

		// Opens likeCursor for the first time; onResume, which follows onCreate, attaches
		// likeObserver to it.
		updateLikeButton();

		final TextView postView = (TextView) findViewById(R.id.item_post);
		final EditText commentBox = (EditText) findViewById(R.id.item_commentBox);
		commentBox.addTextChangedListener(new ComposeCharacterCounter(this, postView, commentBox));


		final SwipeRefreshLayout layout = (SwipeRefreshLayout) findViewById(R.id.refresh_swiper);
		// The scroll listener needs API 23. Pull-to-refresh is enabled only when the page is
		// scrolled to the very top, so scrolling back up inside the post is not taken as a
		// refresh.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			webView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
				@Override
				public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
					if (scrollY == 0) {
						layout.setEnabled(true);
						Log.d("ItemActivity", "enable");
					} else if (layout.isEnabled()) {
						layout.setEnabled(false);
						Log.d("ItemActivity", "disable");
					}
				}
			});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Remove visibility is decided after inflation, so the menu item exists when
		// setupRemoveMenu looks it up.
		getMenuInflater().inflate(R.menu.menu_stream_item, menu);
		setupRemoveMenu(menu);

		return true;
	}

	@Override
	protected void onDestroy() {
		// The cursor is also closed and replaced by updateLikeButton, so this closes only the
		// latest one.
		if (likeCursor != null && !likeCursor.isClosed()) {
			likeCursor.close();
		}
		super.onDestroy();
	}

	/**
	 * Up closes the screen with a right-hand transition. Remove asks for confirmation with action
	 * 1 and the item id, and onConfirmed then runs the deletion.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				/* Respond to the action bar's Up/Home button */
				finish();
				Anim.applyTransition(this, Anim.Directions.RIGHT);
				return true;
			case R.id.action_remove:
				DialogFragment dialog = new ConfirmDialogFragment();
				dialog.setArguments(ConfirmDialogFragment.createArguments("Remove this post?", "Remove Post", 1, String.valueOf(itemId)));
				dialog.show(getFragmentManager(), "ItemActivity");
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// Pairs with onResume so like changes aren't observed while the screen is in the
		// background.
		if (likeCursor != null) {
			likeCursor.unregisterContentObserver(likeObserver);
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		registerLikeObserver();
		super.onResume();
	}

	@Override
	protected void onStart() {
		// Resuming and pausing the WebView with visibility stops its media and script work while
		// the screen is hidden.
		webView.onResume();
		super.onStart();
	}

	@Override
	protected void onStop() {
		webView.onPause();
		super.onStop();
	}

	/**
	 * Builds the comment JSON with ItemID and Content, adding Mentions when there are any; in that
	 * case Content is the text with tagged spans from tagEntitySpans. On success the box and
	 * mentions are cleared, the keyboard is hidden, and the new comment is appended to the page
	 * through script rather than a reload.
	 */
	public void postBtnClick(View view) {
		try {
			final EditText commentBox = (EditText) findViewById(R.id.item_commentBox);
			String commentText = commentBox.getText().toString();
			final JSONObject jsonComment = new JSONObject();
			jsonComment.put("ItemID", itemId);
			if (mentions != null) {
				jsonComment.put("Mentions", mentions);
				commentText = Util.tagEntitySpans(commentBox.getText(), mentions, hashtags);
			}
			jsonComment.put("Content", commentText);

			new AsyncTask<Void, Void, JSONObject>() {
				ProgressDialog2 progressDialog = new ProgressDialog2(ItemActivity.this);

				@Override
				protected JSONObject doInBackground(Void... params) {
					try {
						// A NexusAPIException is recorded and turned into null, and onPostExecute
						// shows the error toast for it.
						return apiClient.requestJSON("comments", jsonComment);
					} catch (APIClient.NexusAPIException e) {
						FirebaseCrashlytics.getInstance().log("Error posting comment.");
						FirebaseCrashlytics.getInstance().recordException(e);
						return null;
					}
				}

				@Override
				protected void onPostExecute(JSONObject comment) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}

					if (comment != null) {
						try {
							commentBox.setText(null);
							mentions = null;

							// Hide the keyboard
							View focusedView = getCurrentFocus();
							if (focusedView != null) {
								((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
										.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
							}

							// JSONObject.quote turns the returned content into a valid JavaScript
							// string literal with quotes and escapes. A missing commentContent
							// throws JSONException, and the catch below then reloads the whole
							// page.
							webView.loadUrl("javascript:ka_mobile.addUserComment(" + JSONObject.quote(comment.getString("commentContent")) + ")");
							Log.i("ItemActivity", "Comment Response: " + comment);
							webView.clearCache(true);

							setResult(RESULT_OK);
						} catch (JSONException e) {
							FirebaseCrashlytics.getInstance().log("Error posting comment. - \njsonComment: " + String.valueOf(jsonComment));
							FirebaseCrashlytics.getInstance().recordException(e);
							webView.reload();
						}
					} else {
						Toast.makeText(ItemActivity.this, "Error posting comment", Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					progressDialog.setMessage("Adding Comment");
					progressDialog.show();
				}
			}.execute();
		} catch (JSONException e) {
			Toast.makeText(ItemActivity.this, "Error posting comment", Toast.LENGTH_SHORT).show();
			FirebaseCrashlytics.getInstance().log("Error posting comment.");
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	@Override
	public JSONArray getTags() {
		return hashtags;
	}

	/**
	 * Cancelling a comment deletion tells the page to restore the comment. Cancelling post removal
	 * needs no page update.
	 */
	@Override
	public void onCancelled(final int action) {
		if (action == 0) {
			webView.loadUrl("javascript:ka_mobile.cancelRemoveComment()");
		}
	}

	/**
	 * The hosts whose credential-less requests shouldInterceptRequest fetches through APIClient.
	 */
	private static final Set<String> allowedHosts = new HashSet<>(Arrays.asList("app.vendor.example",
			"app-test.vendor.example",
			"dev.vendor.example",
			"api.vendor.example",
			"api-labs.vendor.example"));

	/**
	 * doInBackground returns null on success and an error message otherwise; onPostExecute treats
	 * null or empty as success.
	 */
	private class DeleteCommentTask
			extends AsyncTask<Void, Void, String> {
		ProgressDialog2 progressDialog = new ProgressDialog2(ItemActivity.this);
		private final String commentId;
		private final Activity activity;

		DeleteCommentTask(String commentId, Activity activity) {
			this.commentId = commentId;
			this.activity = activity;
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				String path = "/comments/" + commentId;
				boolean success = apiClient.delete(path);

				if (!success) {
					// A false from the API is recorded with the comment id and becomes a non-empty
					// error string, so the failure toast is shown.
					FirebaseCrashlytics.getInstance().recordException(new Throwable("API returned false while deleting comment " + commentId));
					return "comment not deleted";
				} else {
					return null;
				}
			} catch (IOException e) {
				FirebaseCrashlytics.getInstance().recordException(new Throwable("API error while deleting comment " + commentId, e));
				return e.getMessage();
			}
		}

		@Override
		protected void onPostExecute(String error) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			if (TextUtils.isEmpty(error)) {
				// Tells the page to drop the comment and clears the cache, so a later reload
				// doesn't bring back the deleted comment.
				webView.loadUrl("javascript:ka_mobile.removeComment(" + toJsArgument(commentId) + ")");
				webView.clearCache(true);

				setResult(RESULT_OK);
			} else {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, "Couldn't delete comment. Try refreshing.", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setMessage("Deleting Comment");
			progressDialog.show();
		}

		/**
		 * An id made only of digits is passed as a number literal, so "987" becomes 987. Anything
		 * else is quoted as a string, so "abc-1" becomes "abc-1" in quotes.
		 */
		private String toJsArgument(String value) {
			if (value != null && value.matches("\\d+")) {
				return value;
			}
			return JSONObject.quote(value);
		}
	}

	/** Like button that also updates the like state in the web page. */
	public static class LikeClickListener extends StreamAdapter.LikeClickListener {
		final WebView webView;

		/**
		 * The status given here is the one updateLikeButton read from the cursor; updateLikeButton
		 * builds a new listener on each refresh.
		 */
		LikeClickListener(int itemId, int likeStatus, WebView webView) {
			super(itemId, likeStatus);
			this.webView = webView;
		}

		/**
		 * The base handler runs first. The page is then updated from the inherited likeStatus as
		 * it stands afterward: 0 calls addUserLike, and any other value calls removeUserLike.
		 */
		@Override
		public void onClick(View v) {
			super.onClick(v);
			if (likeStatus == 0) {
				webView.loadUrl("javascript:ka_mobile.addUserLike()");
			} else {
				webView.loadUrl("javascript:ka_mobile.removeUserLike()");
			}
		}
	}
}
