package com.torrilor.hairapp;

import android.os.Environment;

import app.debug.PreferenceStore;

import com.squareup.picasso.Picasso;

import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;

/**
 * The app under Robolectric: the host's part a device gives before HairApplication starts (mounted
 * external media storage), the ping target set to this machine, and Picasso's process-wide
 * singleton cleared, since Robolectric creates the application again for each test in one process.
 */
public class TestHairApplication extends HairApplication {
    @Override
    public void onCreate() {
        try {
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("media");
        // The network indicator pings this machine, never an outside address.
        PreferenceStore.putString(this, "PING_TARGET", "127.0.0.1");
        super.onCreate();
    }
}
