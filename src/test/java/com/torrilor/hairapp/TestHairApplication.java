/*
 * Application subclass for tests. Before handing over to HairApplication.onCreate, it clears
 * static state by reflection and sets up mounted external storage and a local ping target. The
 * order matters: everything is reset and configured before super.onCreate, so whatever the app
 * does at start sees it already in place.
 */
package com.torrilor.hairapp;

import android.os.Environment;

import app.debug.PreferenceStore;

import com.squareup.picasso.Picasso;
import com.torrilor.hairapp.util.ImageLoader;

import org.robolectric.shadows.ShadowEnvironment;

import butterknife.internal.DebouncingOnClickListener;

import java.lang.reflect.Field;
import java.util.List;

/**
 * The app under Robolectric: the host's part a device gives before HairApplication starts (mounted
 * external media storage), the ping target set to this machine,
 * and the process-wide state of Picasso, ImageLoader and ButterKnife cleared, since Robolectric creates the
 * application again for each test in one process.
 */
public class TestHairApplication extends HairApplication {
    @Override
    public void onCreate() {
        try {
            // Clearing Picasso's static singleton makes the next use build a new instance for this
            // application rather than reuse the previous test's.
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
            // ImageLoader's download queue is process-wide too: a new process has none running.
            Field busy = ImageLoader.class.getDeclaredField("busy");
            busy.setAccessible(true);
            // A busy flag of false together with an empty queue is the idle state that a new
            // process starts in.
            busy.set(null, false);
            Field queue = ImageLoader.class.getDeclaredField("downloadQueue");
            queue.setAccessible(true);
            ((List<?>) queue.get(null)).clear();
            // So is ButterKnife's click debouncing: a re-enable post left by an earlier test
            // would swallow every later click.
            Field debounce = DebouncingOnClickListener.class.getDeclaredField("enabled");
            debounce.setAccessible(true);
            debounce.set(null, true);
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field stops the test run at start-up rather than leaving stale
            // state behind.
            throw new IllegalStateException(e);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // External storage reports mounted and gets a media directory before the app starts and
        // looks for it.
        ShadowEnvironment.addExternalDir("media");
        // The network indicator pings this machine, never an outside address.
        PreferenceStore.putString(this, "PING_TARGET", "127.0.0.1");
        super.onCreate();
    }
}
