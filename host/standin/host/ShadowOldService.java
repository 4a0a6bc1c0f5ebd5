/*
 * Host: Android 5.1, which the app targets, takes startForeground with id 0 as "not in the
 * foreground" and needs no notification then; Robolectric's own shadow reads the notification
 * first. This shadow answers as that Android does.
 */
package standin.host;

import android.app.Notification;
import android.app.Service;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

@Implements(Service.class)
public class ShadowOldService extends ShadowService {
    @Implementation
    @Override
    protected void startForeground(int id, Notification notification) throws Exception {
        if (id != 0) {
            super.startForeground(id, notification);
        }
    }
}
