/*
 * A piece of the device that Robolectric's content resolver lacks: on a device, a change notified
 * for a URI also reaches the observers of the URIs below it (a change of ".../streamContexts"
 * reaches a list's cursor on ".../streamContexts/Home/Home/All/items"). Registered in
 * robolectric.properties.
 */
package host;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Objects;

@Implements(ContentResolver.class)
public class DeviceContentResolver extends ShadowContentResolver {

    @Implementation
    protected void notifyChange(Uri uri, ContentObserver observer, int flags) {
        super.notifyChange(uri, observer, flags);
        String path = uri.getPath() == null ? "/" : uri.getPath().endsWith("/") ? uri.getPath() : uri.getPath() + "/";
        try {
            Field field = ShadowContentResolver.class.getDeclaredField("contentObservers");
            field.setAccessible(true);
            for (Object entry : (List<?>) field.get(null)) {
                Uri registered = (Uri) field(entry, "uri");
                ContentObserver target = (ContentObserver) field(entry, "observer");
                if (target != observer && Objects.equals(registered.getAuthority(), uri.getAuthority())
                        && registered.getPath() != null && registered.getPath().startsWith(path)) {
                    target.dispatchChange(false, uri);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object field(Object entry, String name) throws ReflectiveOperationException {
        Field f = entry.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(entry);
    }
}
