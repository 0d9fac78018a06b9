/*
 * A device-admin receiver whose only addition is a helper that opens private preferences named
 * after DeviceAdminReceiver's class rather than this subclass.
 */
package com.alrelio.android.services;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.SharedPreferences;

public class MyAdminReceiver extends DeviceAdminReceiver {

    static SharedPreferences getSamplePreferences(Context context) {
        return context.getSharedPreferences(DeviceAdminReceiver.class.getName(), Context.MODE_PRIVATE);
    }
}
