/*
 * Tests of StreamActivity opened through ka-synthesis links and through openStream. link uses the
 * package manager to check that the manifest routes a VIEW of the URI to StreamActivity.
 * shownOnceLoaded waits for the adapter's cursor and reads each row's itemID in cursor order. The
 * cases cover the title taken from the name parameter, the entity filter sent to the server, links
 * without an id or intents without data closing the screen, and the toast for an empty context.
 */
package com.belsaro.synthesis.activities;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;

import com.belsaro.synthesis.R;
import com.belsaro.synthesis.Session;
import com.belsaro.synthesis.adapters.StreamAdapter;
import com.belsaro.synthesis.objects.StreamContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StreamActivityTest {

    /** The item ids the stream shows once its first page has come, in order. */
    private static List<Integer> shownOnceLoaded(StreamActivity activity) {
        ListView list = activity.findViewById(R.id.stream_list);
        List<Integer> ids = new ArrayList<>();
        // Both counts must be positive, because the adapter can report rows before its cursor
        // holds the first page.
        Session.waitUntil(() -> list.getAdapter().getCount() > 0 && ((StreamAdapter) list.getAdapter()).getCursor().getCount() > 0);
        Cursor c = ((StreamAdapter) list.getAdapter()).getCursor();
        // moveToPosition returns false past the last row, which ends the loop.
        for (int i = 0; c.moveToPosition(i); i++) ids.add(c.getInt(c.getColumnIndex("itemID")));
        return ids;
    }

    /** A link as another app hands it: the manifest decides which screen opens it. */
    private static Intent link(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Clearing the component leaves resolution to the manifest's intent filters; the intent is
        // returned without a component and started as is.
        intent.setComponent(null);
        String target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        assertEquals(StreamActivity.class.getName(), target);
        return intent;
    }

    @Test
    public void aTopicLinkAndOpenStreamShowTheContextsPostsUnderItsName() {
        Session.signedIn();

        StreamActivity topic = Session.start(StreamActivity.class, link("ka-synthesis://hashtag/safety?name=safety"));
        assertEquals("safety", topic.getTitle().toString());
        assertEquals(Arrays.asList(105, 106), shownOnceLoaded(topic));

        // openStream records an intent for the project context instead of switching in place, and
        // that intent starts the second screen.
        topic.openStream(StreamContext.ContextTypes.Project, "P3001", "Riverside Bridge");
        StreamActivity project = Session.start(StreamActivity.class, shadowOf(topic).getNextStartedActivity());
        assertEquals("Riverside Bridge", project.getTitle().toString());
        assertEquals(Arrays.asList(102, 104, 108), shownOnceLoaded(project));
        // The project screen's request must carry the entity filter
        // entityType=Project&entityID=P3001.
        assertTrue(Device.server().requests().toString().contains("&entityType=Project&entityID=P3001"));
    }

    @Test
    public void aLinkWithoutIdClosesTheScreenAndAnEmptyContextSaysSo() {
        Session.signedIn();

        // buildActivity is used directly here: the URI has a name but no id path segment, and the
        // screen finishes during setup.
        StreamActivity noId = Robolectric.buildActivity(StreamActivity.class, link("ka-synthesis://Community?name=Nothing")).setup().get();
        assertTrue(noId.isFinishing());
        // An intent with no data at all finishes the screen too.
        StreamActivity noArguments = Robolectric.buildActivity(StreamActivity.class).setup().get();
        assertTrue(noArguments.isFinishing());

        StreamActivity empty = Session.start(StreamActivity.class, link("ka-synthesis://Community/4?name=Marketing%20Archive"));
        // An empty context is reported by a toast after the load, and the list shows no rows.
        Session.waitUntil(() -> "This stream is empty".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((ListView) empty.findViewById(R.id.stream_list)).getAdapter().getCount());
    }
}
