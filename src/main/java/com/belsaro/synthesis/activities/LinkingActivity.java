/*
 * Lets the user pick a web page to attach and hands it back to the caller as a
 * ComposeActivity.WebpageAttachment. On create it checks the clipboard for an http or https link
 * and previews it, and a UrlTextWatcher then previews whatever the user types. Both paths start a
 * LinkPreviewTask, which asks the API's "website" endpoint about the URL and reports through a
 * LinkResultListener. Loaded previews become tappable rows built by addLinkPreviewRow, and pending
 * timers and preview tasks are cancelled when the screen stops or is destroyed.
 */
package com.belsaro.synthesis.activities;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belsaro.synthesis.ImageLoader;
import com.belsaro.synthesis.R;
import com.belsaro.synthesis.common.APIClient;

import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Allows user to enter a web address, shows a preview of the link, and returns the
 * chosen link to the calling activity.
 */
public class LinkingActivity extends BaseActivity {
	Uri                     linkUri;
	/**
	 * The clipboard preview task, cancelled in onStop and onDestroy.
	 */
	private AsyncTask previewTask;
	private UrlTextWatcher urlTextWatcher;


	/**
	 * Returns the running task so the caller can cancel it later.
	 */
	public static AsyncTask startPreviewTask( Uri uri, LinkResultListener callback ) {
		return new LinkPreviewTask( uri, callback ).execute();
	}


	static class LinkPreviewTask extends AsyncTask< Void, Void, JSONObject > {
		final Uri uri;
		final LinkResultListener callback;


		LinkPreviewTask( Uri uri, LinkResultListener callback ) {
			this.uri = uri;
			this.callback = callback;
		}


		@Override
		protected JSONObject doInBackground( Void... params ) {
			try {
				APIClient apiClient = new APIClient();
				String apiCall = "website?url=" + URLEncoder.encode( uri.toString(), "UTF-8" );
				Log.i( "LinkingActivity", "Loading link preview " + apiCall );
				return apiClient.getJSON( apiCall );
			}
			catch( Exception e ) {
				Log.e( "LinkingActivity", null, e );
				FirebaseCrashlytics.getInstance().recordException( e );
				return null;
			}
		}


		@Override
		protected void onPreExecute() {
			// Runs on the main thread before the request, so listeners can show progress.
			callback.onPreviewStarted();
		}


		@Override
		protected void onPostExecute( JSONObject json ) {
			if( !isCancelled() && json != null ) {
				JSONArray results = json.optJSONArray( "results" );
				if( results != null && results.length() > 0 ) {
					// Only the first result is used, and below only its first image; optString
					// gives "" for missing keys, so title, subTitle and description are never
					// null.
					JSONObject result = results.optJSONObject( 0 );
					String error = result.optString( "error" );
					if( TextUtils.isEmpty( error ) ) {
						String title = result.optString( "title" ).trim();
						String subTitle = result.optString( "subTitle" ).trim();
						String description = result.optString( "description" ).trim();

						JSONArray imagesJson = result.optJSONArray( "images" );
						if( imagesJson != null && imagesJson.length() > 0 ) {
							JSONObject firstImage = imagesJson.optJSONObject( 0 );
							// An image without "src" yields "", which addLinkPreviewRow treats as
							// no image.
							String imageUrl = firstImage.optString( "src" );

							callback.onPreviewLoaded( uri.toString(), title, subTitle, description, imageUrl );
						}
						else {
							callback.onPreviewLoaded( uri.toString(), title, subTitle, description, null );
						}
					}
					else {
						// A non-empty "error" in the result is passed through as the failure text.
						callback.onPreviewFailed( error );
					}
				}
				else {
					callback.onPreviewFailed( "No results" );
				}
			}
			else {
				callback.onPreviewFailed( "No response from API" );
			}
		}
	}


	private void checkClipboard() {
		final ViewGroup clipPreview = findViewById( R.id.linking_clip_preview );
		// Shows the clipboard label and preview area when a preview loads, and hides both when one
		// fails.
		LinkResultListener listener = new LinkResultListener() {
			@Override
			public void onPreviewStarted() {

			}


			@Override
			public void onPreviewLoaded( String url, String title,
										 String subTitle, String description, String imageUrl ) {
				addLinkPreviewRow( clipPreview, url, title, subTitle, description, imageUrl );
				findViewById( R.id.linking_lblClipboard ).setVisibility( View.VISIBLE );
				clipPreview.setVisibility( View.VISIBLE );
			}


			@Override
			public void onPreviewFailed( String err ) {
				findViewById( R.id.linking_lblClipboard ).setVisibility( View.GONE );
				clipPreview.setVisibility( View.GONE );
			}
		};

		try {
			ClipboardManager clipboard = ( ClipboardManager ) getSystemService( Context.CLIPBOARD_SERVICE );
			// Only plain-text or URI-list clips are read, and only their first item.
			if(	clipboard != null &&
				clipboard.hasPrimaryClip() &&
				( clipboard.getPrimaryClipDescription().hasMimeType( ClipDescription.MIMETYPE_TEXT_PLAIN )
				|| clipboard.getPrimaryClipDescription().hasMimeType( ClipDescription.MIMETYPE_TEXT_URILIST ) )
			) {
				ClipData.Item clipItem = clipboard.getPrimaryClip().getItemAt( 0 );
				CharSequence clipChars = clipItem.getText();
				String clipText = clipChars != null ? clipChars.toString() : null;
				if( !TextUtils.isEmpty( clipText ) ) {
					// The scheme check here ignores case, as does the typed-URL path in
					// SetUrlRunnable.
					if( clipText.toLowerCase().startsWith( "http://" ) || clipText.toLowerCase().startsWith( "https://" ) ) {
						previewTask = startPreviewTask( Uri.parse( clipText ), listener );
					}
				}
				else {
					// A clip with no text may carry a content URI; the first column of its last
					// row is read as the URL.
					Uri copiedUri = clipItem.getUri();
					if( copiedUri != null ) {
						// see if it is a clipped url
						Cursor cursor = getContentResolver().query( copiedUri, null, null, null, null );
						if( cursor != null ) {
							try {
								if( cursor.moveToLast() ) {
									String url = cursor.getString( 0 );
									if( url.toLowerCase().startsWith( "http://" ) || url.toLowerCase().startsWith( "https://" ) ) {
										previewTask = startPreviewTask( Uri.parse( url ), listener );
									}
								}
							}
							finally {
								cursor.close();
							}
						}
					}
				}
			}

			// Reached on every path, even after a task starts: it hides the clipboard area now,
			// and a later onPreviewLoaded shows it again.
			listener.onPreviewFailed( "No URL in clipboard" );
		}
		catch( Exception e ) {
			// Any failure while reading the clipboard or its content URI is logged and reported,
			// and the screen carries on without a clipboard preview.
			Log.e( "LinkingActivity", "Error getting clipboard data", e );
			FirebaseCrashlytics.getInstance().recordException( e );
		}
	}


	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_linking );
		setupToolbar();

		//		show user's clipboard data in preview area
		checkClipboard();

		//		watch url textbox for valid URL & preview link after delay
		EditText urlTextBox = findViewById( R.id.linking_url );
		// UrlTextWatcher's field initializers call findViewById, so it must be built after
		// setContentView; onDestroy relies on this field being set.
		urlTextWatcher = new UrlTextWatcher();
		urlTextBox.addTextChangedListener( urlTextWatcher );
	}


	public interface LinkResultListener {
		void onPreviewStarted();
		void onPreviewFailed( String err );
		void onPreviewLoaded( String url, String title, String subTitle, String description, String imageUrl );
	}


	private void addLinkPreviewRow( ViewGroup previewContainer, final String url, final String title, final String subTitle, final String description, final String imageUrl ) {
		// Preview callbacks can arrive after the activity is destroyed; in that case no row is
		// built.
		if( isDestroyed() ) return;

		LayoutInflater inflater = LayoutInflater.from( previewContainer.getContext() );
		// Each call appends a new row; the caller clears the container first when only one row
		// should show.
		View newRow = inflater.inflate( R.layout.row_link, previewContainer, false );
		// tapping a preview returns it as a WebpageAttachment to the calling activity
		newRow.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				Intent resultData = new Intent();
				// The tapped row's values go back under "Attached Webpage" with RESULT_OK, and
				// this screen closes.
				resultData.putExtra( "Attached Webpage", new ComposeActivity.WebpageAttachment( url, title, subTitle, description, imageUrl ) );
				setResult( RESULT_OK, resultData );
				finish();
			}
		} );
		ImageView thumbnail = newRow.findViewById( R.id.subitem_image );
		// Falls back to the generic link icon when the preview has no image.
		if( !TextUtils.isEmpty( imageUrl ) ) {
			ImageLoader.with( this )
					.load( imageUrl )
					.into( thumbnail );
		}
		else {
			thumbnail.setImageResource( R.drawable.link );
		}

		// Without a title, the row shows the URL itself.
		if( !TextUtils.isEmpty( title ) ) {
			TextView previewTitle = newRow.findViewById( R.id.subitem_title );
			previewTitle.setText( title );
		}
		else {
			TextView previewTitle = newRow.findViewById( R.id.subitem_title );
			previewTitle.setText( url );
		}

		previewContainer.addView( newRow );
	}


	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		// Handle item selection
		switch( item.getItemId() ) {
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected( item );
		}
	}


	@Override
	protected void onStop() {
		// Leaving the screen cancels the clipboard preview, so its callback does not touch the
		// views.
		if( previewTask != null && !previewTask.isCancelled() ) {
			previewTask.cancel( true );
		}
		super.onStop();
	}


	@Override
	protected void onDestroy() {
		if( previewTask != null && !previewTask.isCancelled() ) {
			previewTask.cancel( true );
		}
		// The typed URL's pending timer and its preview end with the screen.
		if( urlTextWatcher.timer != null ) {
			urlTextWatcher.timer.cancel();
		}
		if( urlTextWatcher.urlPreviewTask != null ) {
			urlTextWatcher.urlPreviewTask.cancel( true );
		}
		super.onDestroy();
	}


	/**
	 * Debounces typing: every change cancels the pending timer and the preview still loading, and
	 * a preview starts only 1 s after the last edit. Input qualifies only if it is longer than 3
	 * characters and contains '.', e.g. "a.co" qualifies but "a.c" does not.
	 */
	class UrlTextWatcher implements TextWatcher, LinkResultListener {
		/**
		 * Looked up when the watcher is created, so setContentView must already have run.
		 */
		final ViewGroup previewContainer = findViewById( R.id.linking_url_preview );
		final View progressView = findViewById( R.id.linking_progress );
		Timer timer;
		AsyncTask urlPreviewTask;


		/**
		 * Fires on the Timer's background thread, so the work is posted to the main thread through
		 * runOnUiThread.
		 */
		class DelayedUrlTask extends TimerTask {
			final String url;


			DelayedUrlTask( String url ) {
				this.url = url;
			}


			@Override
			public void run() {
				runOnUiThread( new SetUrlRunnable( this ) );
			}


			class SetUrlRunnable implements Runnable {
				final DelayedUrlTask task;


				SetUrlRunnable( DelayedUrlTask task ) {
					this.task = task;
				}


				@Override
				public void run() {
					previewContainer.removeAllViews();
					if( task.url.toLowerCase().startsWith( "http://" ) || task.url.toLowerCase().startsWith( "https://" ) ) {
						linkUri = Uri.parse( task.url );
					}
					else {
						linkUri = Uri.parse( "http://" + task.url );
					}
					// Passes the watcher itself as the listener, so the progress view tracks this
					// request.
					urlPreviewTask = startPreviewTask( linkUri, UrlTextWatcher.this );
				}
			}
		}

		@Override
		public void beforeTextChanged( CharSequence s, int start, int count, int after ) {}


		@Override
		public void onTextChanged( CharSequence s, int start, int before, int count ) {
			// Each edit discards the previous timer and request; a new Timer is created only for
			// text that qualifies.
			if( timer != null ) {
				timer.cancel();
			}
			if( urlPreviewTask != null ) {
				urlPreviewTask.cancel( true );
			}

			previewContainer.removeAllViews();
			// Hides the progress view left over from the cancelled request.
			progressView.setVisibility( View.GONE );

			String url = s.toString();
			if( s.length() > 3 && url.indexOf( '.' ) != -1 ) {
				timer = new Timer();
				timer.schedule( new DelayedUrlTask( url ), 1000 );
			}
		}


		@Override
		public void afterTextChanged( Editable s ) {
		}


		@Override
		public void onPreviewStarted() {
			// The progress view stays visible until the request fails or loads.
			progressView.setVisibility( View.VISIBLE );
		}


		@Override
		public void onPreviewFailed( String err ) {
			progressView.setVisibility( View.GONE );
		}


		@Override
		public void onPreviewLoaded( String url, String title, String subTitle, String description, String imageUrl ) {
			addLinkPreviewRow( previewContainer, url, title, subTitle, description, imageUrl );
			progressView.setVisibility( View.GONE );
		}
	}
}
