/*
 * Part of the Device stand-in: Android tells a change of a content URI also to the observers of
 * the URIs below it (a change of .../message reaches a list that watches .../message/attachment).
 * Robolectric's resolver tells only the observers at and above the URI; this shadow adds the ones
 * below. src/test/resources/robolectric.properties installs it.
 */
package com.evtetor.vvm.stubs;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.lang.reflect.Field;
import java.util.List;

@Implements(ContentResolver.class)
public class ContentNotifications extends ShadowContentResolver {

    @Implementation
    @Override
    protected void notifyChange(Uri uri, ContentObserver observer, int flags) {
        super.notifyChange(uri, observer, flags);
        try {
            Field observers = ShadowContentResolver.class.getDeclaredField("contentObservers");
            observers.setAccessible(true);
            for (Object entry : (List<?>) observers.get(null)) {
                Field observedField = entry.getClass().getDeclaredField("uri");
                Field observerField = entry.getClass().getDeclaredField("observer");
                observedField.setAccessible(true);
                observerField.setAccessible(true);
                Uri observed = (Uri) observedField.get(entry);
                ContentObserver other = (ContentObserver) observerField.get(entry);
                if (other != observer && isBelow(observed, uri)) {
                    other.dispatchChange(false, uri);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isBelow(Uri observed, Uri changed) {
        return observed.getAuthority() != null && observed.getAuthority().equals(changed.getAuthority())
                && observed.getPath() != null && observed.getPath().startsWith(changed.getPath() + "/");
    }
}
