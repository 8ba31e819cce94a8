/*
 * Runs Play for N frames, then checks the GL calls counted on p.device: two textures generated,
 * more than ten texture draws per frame, and scene() at 1.
 */
package jp.co.melrerio.ChickCheeepLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: README's start command runs this with -Dframes=N. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launchesAndDrawsTitleFrames() {
        Play p = new Play();
        // Integer.getInteger reads a system property, so a missing or non-numeric frames value
        // falls back to 10.
        int frames = Integer.getInteger("frames", 10);
        p.frames(frames);
        assertEquals(2, p.device.count("glGenTextures"));
        // With the default 10 frames, this needs at least 101 glDrawTexfOES calls.
        assertTrue(p.device.count("glDrawTexfOES") > frames * 10);
        assertEquals(1, p.scene());
        System.out.println("Drew " + frames + " title frames; GL calls: " + p.device.calls);
    }
}
