/*
 * Lets app services call startForeground with a null notification in tests. Only non-null notices
 * reach Robolectric's shadow.
 */
package com.alrelio.android.shadows;

import android.app.Notification;
import android.app.Service;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

/** Host gap: startForeground(0, null), a no-op on a device, throws in Robolectric's shadow. */
@Implements(Service.class)
public class ShadowForegroundService extends ShadowService {
	@Implementation
	@Override
	protected void startForeground(int id, Notification notification) throws Exception {
		// A null call leaves the shadow untouched, so getLastForegroundNotification still returns
		// the last real notice.
		if (notification != null) {
			super.startForeground(id, notification);
		}
	}
}
