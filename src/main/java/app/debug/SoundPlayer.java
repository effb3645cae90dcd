/*
 * Plays short UI sounds from one SoundPool held in static fields. getInstance must run once with a
 * Context before playClick or playShutter, because it builds the pool and loads the sounds whose
 * ids those methods play.
 */
package app.debug;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.lghnh.colorformulator.R;

import java.util.Calendar;

public class SoundPlayer {
    private static SoundPlayer instance;
    private static SoundPool soundPool;
    private static int clickSoundId;
    private static int shutterSoundId;
    private static long lastPlayTime;

    private SoundPlayer() {

    }

    public static SoundPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new SoundPlayer();
            // The pool plays at most four streams at once on the music stream. Four sounds are
            // loaded, but only the click and shutter ids are kept.
            soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
            clickSoundId = soundPool.load(context, R.raw.click, 1);
            soundPool.load(context, R.raw.notify, 1);
            shutterSoundId = soundPool.load(context, R.raw.shutter, 1);
            soundPool.load(context, R.raw.button_ping_soft_double, 1);
        }

        return instance;
    }

    // 200ms 이내의 연속 재생은 무시함
    private static void playSound(final int soundId) {
        final long currentTime = Calendar.getInstance().getTimeInMillis();
        // lastPlayTime is shared by both sounds, so a shutter within 200 ms of a click is also
        // dropped. For example, a click at 1000 ms sets it, and a shutter at 1150 ms gives 150,
        // which fails the check; exactly 200 fails too.
        if ((currentTime - lastPlayTime) > 200) {
            lastPlayTime = currentTime;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    soundPool.play(soundId, 1f, 1f, 0, 0, 1f);
                }
            }).start();
        }

    }

    public static void playClick() {
        playSound(clickSoundId);
    }

    public static void playShutter() {
        playSound(shutterSoundId);
    }
}
