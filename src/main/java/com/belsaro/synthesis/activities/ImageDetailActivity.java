/*
 * Shows a swipeable, full-screen gallery of Media items and lets the user share the current one.
 * onCreate fills mediaList from the first source present: a serialized list extra, the intent's
 * data URI, or an entity type and id. For the entity, it looks the media up in the content
 * provider and, when that has no rows, fetches it from the API with FetchMediaTask. setupPager
 * then binds the list. currentIndex is shared by the title, the page listener, shareImage and the
 * result handed back to the caller, while taps, delayed runnables and the system UI visibility
 * listener together toggle the status bar, navigation bar and action bar.
 */
package com.belsaro.synthesis.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.request.target.SimpleTarget;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belsaro.synthesis.R;
import com.belsaro.synthesis.SynthesisApplication;
import com.belsaro.synthesis.adapters.MediaPagerAdapter;
import com.belsaro.synthesis.common.APIClient;
import com.belsaro.synthesis.common.TapGestureListener;
import com.belsaro.synthesis.common.Types;
import com.belsaro.synthesis.common.Util;
import com.belsaro.synthesis.data.NexusDBProvider;
import com.belsaro.synthesis.entities.NexusEntity;
import com.belsaro.synthesis.objects.Media;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageDetailActivity extends BaseActivity {
	private ViewPager                     pager;
	private int                           currentIndex;
	private int                           pagerId;
	private List<Media>                   mediaList;
	/**
	 * Set from the "initialScale" extra in onCreate; stays 1 when the extra is absent.
	 */
	public  float                         initialScale   = 1f;
	/**
	 * Tapping while the action bar is shown hides the bars at once; otherwise it shows them and
	 * schedules a hide after 3000 ms, which a later call to hideSystemUiDelayed replaces.
	 */
	public final TapGestureListener       tapListener    = new TapGestureListener( new TapGestureListener.OnTapListener() {
		@Override
		public void onTap() {
			if( getSupportActionBar().isShowing() ) {
				hideSystemUi();
			}
			else {
				showSystemUi();
				hideSystemUiDelayed( 3000 );
			}
		}
	} );
	/**
	 * Used only by the visibility listener in onCreate and separate from hideHandler, so
	 * hideSystemUiDelayed does not cancel what this handler has posted.
	 */
	private Handler                       systemUiHandler   = new Handler();
	private Runnable                      systemUiHideRunnable = new Runnable() {
		@Override
		public void run() {
			hideSystemUi();
		}
	};


	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		// Reacts to the system bars being shown or hidden
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener( new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange( int visibility ) {
				// A cleared FULLSCREEN flag means the bars are visible: the action bar follows
				// them and a hide is queued for 2000 ms later.
				if( ( visibility & View.SYSTEM_UI_FLAG_FULLSCREEN ) == 0 ) {
					// It's visible!
					systemUiHandler.postDelayed( systemUiHideRunnable, 2000 );
					getSupportActionBar().show();
				}
				else {
					// It's not visible :(
					getSupportActionBar().hide();
				}
			}
		} );

		setContentView( R.layout.activity_image_detail );
		setupToolbar();
		toolbar.setNavigationIcon( R.drawable.backarrow_white );

		// Push the toolbar below the status bar
		toolbar.setOnApplyWindowInsetsListener( new View.OnApplyWindowInsetsListener() {
			@Override
			public WindowInsets onApplyWindowInsets( View v, WindowInsets insets ) {
				( ( ViewGroup.MarginLayoutParams ) v.getLayoutParams() ).topMargin = insets.getSystemWindowInsetTop();
				return insets.consumeSystemWindowInsets();
			}
		} );

		pager = findViewById( R.id.image_detail_pager );

		// These layout flags let the pager draw under the status and navigation bars while they
		// stay visible; hideSystemUi adds the flags that actually hide them.
		pager.setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION );

		Intent intent = getIntent();

		// Both values default to 0 and are handed back unchanged, or with the page last shown, by
		// finishWithResult.
		currentIndex = intent.getIntExtra( "currentIndex", 0 );
		pagerId = intent.getIntExtra( "pagerId", 0 );
		// Unchecked cast: the extra must hold a serializable List of Media.
		mediaList = ( List<Media> ) intent.getSerializableExtra( "mediaList" );
		initialScale = intent.getFloatExtra( "initialScale", 1f );

		if( mediaList != null ) {
			setupPager();
		}
		else if( intent.getData() != null ) {
			// The second path segment is passed as the media source, so the URI needs at least two
			// segments; for a path "/a/b" it passes "b".
			mediaList = Media.BuildMediaList( intent.getData().getPathSegments().get( 1 ) );
			setupPager();
		}
		else {
			Types.EntityTypes entityType = ( Types.EntityTypes ) intent.getSerializableExtra( "entityType" );
			String entityId = intent.getStringExtra( "entityID" );
			if( entityType != null && !TextUtils.isEmpty( entityId ) ) {
				String mediaPath = NexusEntity.TypeToMediaPath( entityType );

				// The id is URI-encoded so that characters such as '/' stay inside one path
				// segment, e.g. an id "x/y" becomes "x%2Fy".
				Uri uri = Uri.withAppendedPath( NexusDBProvider.contentUri, mediaPath + "/" + Uri.encode( entityId ) );
				Cursor mediaItemsCursor = getContentResolver().query( uri, null, null, null, null );
				// A cursor with rows is built into the list straight away; a null or empty cursor
				// starts the API fetch, whose onPostExecute calls setupPager later.
				if( mediaItemsCursor != null && mediaItemsCursor.getCount() > 0 ) {
					mediaList = Media.BuildMediaList( mediaItemsCursor );
					setupPager();
				}
				else {
					new FetchMediaTask( this, entityType, entityId ).execute();
				}
				// Closed only after BuildMediaList has read it, on both branches.
				if( mediaItemsCursor != null ) {
					mediaItemsCursor.close();
				}
			}
			else {
				// With no source of media the pager is hidden and nothing is loaded.
				pager.setVisibility( View.GONE );
			}
		}
	}


	@Override
	public void onBackPressed() {
		finishWithResult();
	}


	/**
	 * Both Back and the toolbar's home button end here, so the caller gets RESULT_OK with the page
	 * last shown and the pagerId it passed in.
	 */
	private void finishWithResult() {
		Intent result = new Intent();
		result.putExtra( "currentIndex", currentIndex );
		result.putExtra( "pagerId", pagerId );
		setResult( RESULT_OK, result );
		finish();
	}


	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.image_detail_actions, menu );
		return super.onCreateOptionsMenu( menu );
	}


	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		switch( item.getItemId() ) {
			case android.R.id.home:
				finishWithResult();
				return true;
			case R.id.action_share:
				shareImage();
				return true;
			default:
				return super.onOptionsItemSelected( item );
		}
	}


	/**
	 * Compares the default display's height and width in pixels with 1920 to choose a Media.Sizes
	 * value.
	 */
	public static Media.Sizes chooseImageSize( Activity activity ) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics( metrics );
		Media.Sizes desiredSize;
		if( metrics.heightPixels > 1920 || metrics.widthPixels > 1920 ) {
			desiredSize = Media.Sizes._1920w1080h;
		}
		else {
			desiredSize = Media.Sizes._1920w1080h;
		}
		return desiredSize;
	}


	private void shareImage() {
		// Nothing can be shared until a list is loaded; after that, currentIndex indexes the list
		// and so must lie within its range.
		if( mediaList == null || mediaList.isEmpty() ) {
			return;
		}

		final Activity activity = this;

		final SynthesisApplication app = SynthesisApplication.getAppContext();
		final Media media = mediaList.get( currentIndex );

		// Gives the exported file a name when the media has none, e.g. mediaID "42" gives
		// "42.jpg"; this changes the Media object itself.
		if( TextUtils.isEmpty( media.originalFilename ) ) {
			media.originalFilename = media.mediaID + ".jpg";
		}

		// "media/" is appended directly, so baseUrl must end with a slash.
		final String originalUrl = app.baseUrl + "media/" + media.mediaID + "/data/orig";

		// Glide downloads the original with the app's auth headers into a local file; the
		// callbacks below run when that file is ready or the load fails.
		com.bumptech.glide.Glide.with( this ).asFile().load( new com.bumptech.glide.load.model.GlideUrl( originalUrl, Util.getAuthHeaders( app ) ) ).into( new SimpleTarget<File>() {
			@Override
			public void onResourceReady( File originalFile, com.bumptech.glide.request.transition.Transition< ? super File > transition ) {
				// Save file with proper name
				File shareFile = new File( SynthesisApplication.getExportDir(), media.originalFilename );
				try {
					Util.copyFile( originalFile, shareFile );
					// Grant permission to send the file
					Uri fileUri = FileProvider.getUriForFile( activity, getApplication()
							.getPackageName() + ".fileProvider", shareFile );

					Intent shareIntent = new Intent( Intent.ACTION_SEND );
					shareIntent.setType( "image/jpeg" );
					shareIntent.putExtra( Intent.EXTRA_STREAM, fileUri );
					shareIntent.setFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
					startActivity( shareIntent );
				}
				catch( IOException e ) {
					// A failure to copy the file or build its URI is reported to Crashlytics and
					// shown as a short toast; no share sheet opens.
					FirebaseCrashlytics.getInstance().recordException( new Throwable( "ImageDetailActivity.goShare(): Error exporting image. " + originalFile.getName(), e ) );
					runOnUiThread( new Runnable() {
						@Override
						public void run() {
							Toast.makeText( activity, "Error exporting image.", Toast.LENGTH_SHORT ).show();
						}
					} );
				}
			}


			@Override
			public void onLoadFailed( Drawable errorDrawable ) {
				FirebaseCrashlytics.getInstance().recordException( new Throwable( "ImageDetailActivity.goShare(): Error downloading image. " + originalUrl ) );
				runOnUiThread( new Runnable() {
					@Override public void run() {
						Toast.makeText( activity, "Error downloading image.", Toast.LENGTH_SHORT ).show();
					}
				} );
			}
		} );
	}


	@Override
	protected void onPostCreate( Bundle savedInstanceState ) {
		super.onPostCreate( savedInstanceState );
		// Hides the bars one second after the screen is set up.
		hideSystemUiDelayed( 1000 );
	}


	/**
	 * Adding HIDE_NAVIGATION, FULLSCREEN and IMMERSIVE to the layout flags hides both bars; the
	 * visibility listener then hides the action bar too.
	 */
	private void hideSystemUi() {
		pager.setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE
		);
	}


	private void showSystemUi() {
		// Shows the system UI
		pager.setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION );
	}


	private final Handler hideHandler = new Handler();
	private final Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			hideSystemUi();
		}
	};


	/**
	 * Removes any pending hide first, so only the latest delay takes effect: a 1000 ms request
	 * followed by a 3000 ms one hides after 3000 ms.
	 */
	private void hideSystemUiDelayed( int delayMillis ) {
		hideHandler.removeCallbacks( hideRunnable );
		hideHandler.postDelayed( hideRunnable, delayMillis );
	}


	private void setupPager() {
		updateTitle();
		// Keeps two pages on each side of the current one alive.
		pager.setOffscreenPageLimit( 2 );
		MediaPagerAdapter mediaAdapter = new MediaPagerAdapter( getSupportFragmentManager(), mediaList );
		pager.setAdapter( mediaAdapter );
		// Set before the listener is added, so the listener is not called for the initial page.
		pager.setCurrentItem( currentIndex );

		pager.addOnPageChangeListener( new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected( int position ) {
				// currentIndex follows the selected page, so the title, shareImage and the returned
				// result all use this page.
				currentIndex = position;
				updateTitle();
			}
			@Override
			public void onPageScrollStateChanged( int state ) {}
			@Override
			public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels ) {
			}
		} );
	}


	private void updateTitle() {
		if( mediaList != null ) {
			// Shows a 1-based position, e.g. currentIndex 0 in a list of 5 gives "1 of 5"; a null
			// list gives "No Images".
			setTitle( ( currentIndex + 1 ) + " of " + mediaList.size() );
		}
		else {
			setTitle( "No Images" );
		}
	}


	/**
	 * Fetches the entity's media from the API off the main thread, returning the API exception, or
	 * null on success or after a JSON error.
	 */
	private class FetchMediaTask extends AsyncTask< Void, Void, APIClient.NexusAPIException > {
		private final Types.EntityTypes entityType;
		private final String entityId;

		private final Activity activity;


		FetchMediaTask( Activity activity, Types.EntityTypes entityType, String entityId ) {
			this.activity = activity;
			this.entityType = entityType;
			this.entityId = entityId;
		}


		@Override
		protected APIClient.NexusAPIException doInBackground( Void... params ) {
			try {
				APIClient apiClient = new APIClient();
				// Requests "<entity path>/<encoded id>/media" and builds the list from "results"
				// only when "totalResults" is above 0; otherwise mediaList stays null.
				JSONObject jsonMedia = apiClient.getJSON( NexusDBProvider.UriPaths.getEntityPath( entityType ) + "/" + Uri.encode( entityId ) + "/media" );
				if( jsonMedia != null && jsonMedia.getInt( "totalResults" ) > 0 ) {
					// Assigned on the background thread; onPostExecute reads it on the main thread
					// after this method returns.
					mediaList = Media.BuildMediaList( jsonMedia.getJSONArray( "results" ) );
				}
			}
			catch( APIClient.NexusAPIException e ) { return e; }
			catch( JSONException e ) {
				// A malformed response is only logged; null is returned, so onPostExecute still
				// calls setupPager.
				Log.e( "ImageDetailActivity", "Error getting media at: ..." + NexusDBProvider.UriPaths.getEntityPath( entityType ) + "/" + entityId + "/media", e );
			}
			return null;
		}


		@Override
		protected void onPostExecute( APIClient.NexusAPIException exception ) {
			if( exception == null ) {
				// Runs on the main thread; if mediaList is still null, the title reads "No
				// Images".
				setupPager();
			}
			else {
				// A 401 goes to Util.logOutToLogin; any other code gets a toast and a log
				// entry.
				if( exception.responseCode == 401 ) { // 401: Unauthorized
					Util.logOutToLogin( activity );
				}
				else {
					Toast.makeText( activity, "Server error while getting project. Try again later.", Toast.LENGTH_SHORT ).show();
					Log.e( "ImageDetailActivity", "API error while getting project.", exception );
				}
			}
		}
	}
}
