/*
 * Shows one StreamFragment for a context type and id. onCreate takes them from saved state, else
 * the intent extras, else the intent's data URI, and finishes when it finds neither.
 * createArguments builds the Bundle under the keys onCreate reads, both for callers launching the
 * screen and for onSaveInstanceState. As the fragment's StreamListener it shows a toast when a
 * refresh finds the stream empty.
 */
package com.belsaro.synthesis.activities;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.belsaro.synthesis.R;
import com.belsaro.synthesis.fragments.StreamFragment;
import com.belsaro.synthesis.objects.StreamContext;

public class StreamActivity extends BaseActivity implements StreamFragment.StreamListener {

    private String contextId;

    /**
     * contextType is stored as the enum's string and turned back with valueOf in onCreate; the id
     * and title may be null.
     */
    public static Bundle createArguments(StreamContext.ContextTypes streamContextType, String streamContextId, String streamTitle) {
        Bundle result = new Bundle();
        result.putString("contextType", streamContextType.toString());
        result.putString("contextID", streamContextId);
        result.putString("streamTitle", streamTitle);
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stream);
        setupToolbar();

        // Saved state wins over the intent, since onSaveInstanceState writes the same keys.
        Bundle savedArguments = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();

        String contextType = "";
        String openTitle = "";
        if (savedArguments != null) {
            contextType = savedArguments.getString("contextType");
            contextId = savedArguments.getString("contextID");
            openTitle = savedArguments.getString("streamTitle");

            setTitle(openTitle);
        }

        // try to load from uri instead
        if (TextUtils.isEmpty(contextType) && TextUtils.isEmpty(contextId))
        {
            Uri pageUri = this.getIntent().getData();
            if (pageUri != null && pageUri.getPathSegments().size() >= 1)
            {
                // The host gives the type, with hashtag mapped to Topic; the first path segment is
                // the id and the name query parameter is the title. Host hashtag with first
                // segment news gives Topic and id news, which becomes #news below.
                contextType = pageUri.getHost();
                if (contextType.equalsIgnoreCase("hashtag"))
                {
                    contextType = "Topic";
                }
                contextId = pageUri.getPathSegments().get(0);
                openTitle = pageUri.getQueryParameter("name");

                setTitle(openTitle);
            }
        }

        if (!TextUtils.isEmpty(contextType) && !TextUtils.isEmpty(contextId)) {
            // Any type other than the hashtag mapping must spell a ContextTypes constant exactly,
            // case included, or valueOf throws IllegalArgumentException.
            StreamContext.ContextTypes streamContextType = StreamContext.ContextTypes.valueOf(contextType);
            //ensure the id starts with hashtag
            if (streamContextType == StreamContext.ContextTypes.Topic && !contextId.startsWith("#")) {
                contextId = "#" + contextId;
            }
            StreamFragment newStream = StreamFragment.newInstance(streamContextType, contextId);
            // CloseSearch looks the fragment up by the tag "StreamFragment". Replacing drops the
            // fragment that a recreated screen gets back from its saved state.
            getSupportFragmentManager().beginTransaction().replace(R.id.stream_container, newStream, "StreamFragment").commit();
        } else {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the keys onCreate reads, so a recreated screen opens the same stream.
        StreamFragment frag = (StreamFragment)getSupportFragmentManager().findFragmentByTag("StreamFragment");
        if (frag != null)
            outState.putAll(createArguments(frag.contextType, contextId, getTitle() != null ? getTitle().toString() : null));
    }

    public void CloseSearch(View view) {
        StreamFragment frag = (StreamFragment)getSupportFragmentManager().findFragmentByTag("StreamFragment");
        // Forwards the click to the fragment found by the same tag used when it was added.
        frag.CloseSearch(null);
    }

    @Override
    public void onStreamRefresh() {
        // Posted to the UI thread so the listener can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(StreamActivity.this,"This stream is empty",Toast.LENGTH_SHORT).show();
            }
        });
    }

}
