package com.dradavex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A UUID for this device that stays the same across calls and restarts: made once, from
 * ANDROID_ID when the device has one and at random otherwise, and kept in the app's preferences.
 */
public class DeviceUuidFactory
{
    static final String PREFERENCES = "device_uuid";
    static final String KEY = "uuid";

    private final UUID mUuid;

    public DeviceUuidFactory(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String saved = prefs.getString(KEY, null);
        if (saved != null) {
            mUuid = UUID.fromString(saved);
        } else {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            mUuid = androidId == null ? UUID.randomUUID()
                    : UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8));
            prefs.edit().putString(KEY, mUuid.toString()).commit();
        }
    }

    public UUID getDeviceUuid()
    {
        return mUuid;
    }
}
