/*
 * Shows a list of locations passed in the "EXTRA_LOCATIONS" extra as a JSON array string, drawn by
 * LocationAdapter together with the "EXTRA_ENTITY_NAME" extra. The optional "EXTRA_TITLE" and
 * "EXTRA_HEADER" extras set the action bar title and add a header row above the list.
 */
package com.belsaro.synthesis.activities;

import android.app.ActivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.belsaro.synthesis.R;
import com.belsaro.synthesis.adapters.LocationAdapter;
import com.belsaro.synthesis.common.Anim;

import org.json.JSONArray;
import org.json.JSONException;

public class LocationListActivity extends BaseActivity {
	private ListView listView;


	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// Under the monkey test tool the screen returns before setting any content.
		if( ActivityManager.isUserAMonkey() ) {
			return;
		}

		setContentView( R.layout.activity_location_list );

		listView = findViewById( R.id.location_list );

		setupToolbar();

		applyIntentTitle();

		Bundle intentExtras = getIntent().getExtras();

		// Adds the header before the adapter is set below.
		addHeaderFromExtras( intentExtras );

		if( intentExtras != null && intentExtras.containsKey( "EXTRA_LOCATIONS" ) ) {
			try {
				listView.setAdapter( new LocationAdapter( this, new JSONArray( intentExtras.getString( "EXTRA_LOCATIONS" ) ), intentExtras.getString( "EXTRA_ENTITY_NAME" ) ) );
			}
			catch( JSONException e ) {
				// Malformed JSON is logged along with the raw extra, and the list stays empty.
				Log.e( "LocationListActivity", "Error parsing jsonLocations from intent extras: " + intentExtras.getString( "EXTRA_LOCATIONS" ), e );
			}
		}
	}


	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		switch( item.getItemId() ) {
			case android.R.id.home:
				finish();
				// Plays a rightward transition when leaving through the home button.
				Anim.applyTransition( this, Anim.Directions.RIGHT );
				return true;
			default:
				return super.onOptionsItemSelected( item );
		}
	}


	private void applyIntentTitle() {
		Bundle bundle = getIntent().getExtras();
		if( bundle != null ) {
			String title = bundle.getString( "EXTRA_TITLE" );
			// An absent or empty title leaves the toolbar's default title in place.
			if( !TextUtils.isEmpty( title ) ) {
				getSupportActionBar().setTitle( title );
			}
		}
	}


	private void addHeaderFromExtras( Bundle intentExtras ) {
		if( intentExtras != null && intentExtras.containsKey( "EXTRA_HEADER" ) ) {
			TextView header = ( TextView ) getLayoutInflater().inflate( R.layout.header_relationships, listView, false );
			header.setText( intentExtras.getString( "EXTRA_HEADER" ) );
			listView.addHeaderView( header );
		}
	}
}
