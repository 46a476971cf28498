/*
 * Checks that SoundThread plays queued SoundItems on its SoundPool in the order they were queued,
 * each with its own volumes, priority, loop and rate. It also checks that a stop item ends the
 * thread, so an item queued after the stop never plays. Playbacks are read back for each sound
 * file from Robolectric's shadow pool.
 */
package org.cocos2dx.lib.soundthread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class SoundThreadTest {

    @Test
    public void queuedSoundsPlayInOrderUntilAStopItem() throws Exception {
        SoundPool pool = new SoundPool.Builder().build();
        int click = pool.load("/click.ogg", 1), bell = pool.load("/bell.ogg", 1);
        SoundThread thread = new SoundThread(pool);
        thread.start();
        SoundItem first = new SoundItem(click, thread);
        first.setLeftVolumn(0.1f);
        first.setRightVolumn(0.3f);
        first.play();
        SoundItem looped = new SoundItem(bell, thread);
        looped.setIsLoop(true);
        looped.setPriority(5);
        looped.setRate(2f);
        looped.play();
        SoundItem second = new SoundItem(click, thread);
        second.setLeftVolumn(1f);
        second.play();
        SoundItem stop = new SoundItem(0, thread);
        stop.setIsStop(true);
        stop.play();
        SoundItem afterStop = new SoundItem(bell, thread);
        afterStop.play();
        // The 5 second limit makes a thread that never stops fail the test instead of hanging it.
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertTrue(thread.isStop());
        // Unset fields are expected to default to volume 0, priority 1, loop 0 and rate 1, so the
        // second click plays at left 1 and right 0.
        assertEquals(Arrays.asList(new ShadowSoundPool.Playback(click, 0.1f, 0.3f, 1, 0, 1f), new ShadowSoundPool.Playback(click, 1f, 0f, 1, 0, 1f)),
                shadowOf(pool).getPathPlaybacks("/click.ogg"));
        // Only one bell playback is listed, because the bell queued after the stop item must not
        // play. Loop -1 is SoundPool's value for looping forever.
        assertEquals(Arrays.asList(new ShadowSoundPool.Playback(bell, 0f, 0f, 5, -1, 2f)), shadowOf(pool).getPathPlaybacks("/bell.ogg"));
    }
}
