package jp.co.melrerio.ChickCheeepLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gles.DeviceGL;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launchesAndDrawsTitleFrames() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ChickCheeepActivity activity = Robolectric.buildActivity(ChickCheeepActivity.class).setup().get();
        DeviceGL device = new DeviceGL();
        activity.renderer.onSurfaceCreated(device.gl, null);
        activity.renderer.onSurfaceChanged(device.gl, 480, 854);
        int frames = Integer.getInteger("frames", 10);
        for (int i = 0; i < frames; i++) {
            Thread.sleep(16);
            activity.renderer.onDrawFrame(device.gl);
        }
        assertEquals(2, device.count("glGenTextures"));
        assertTrue(device.count("glDrawTexfOES") > frames * 10);
        System.out.println(device.calls);
    }
}
