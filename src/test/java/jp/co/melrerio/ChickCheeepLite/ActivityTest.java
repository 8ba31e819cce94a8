/*
 * Drives the whole activity through Robolectric lifecycles, using Play, to check ad loading, the
 * permission error dialog, the release and rebuild of sound on pause and resume, touches from a
 * window that starts below the screen top, and teardown before any frame. Play's constructor has
 * already run setup() and created the GL surface, so each test starts with a resumed activity. The
 * permission test builds its own activity, because the package info must be edited before onCreate
 * runs.
 */
package jp.co.melrerio.ChickCheeepLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.media.SoundPool;
import android.os.Looper;
import android.view.KeyEvent;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivityTest {
    @Test
    public void grantedPermissionsLoadTheAdAndTheLifecycleDrivesIt() {
        Play p = new Play();
        AdView ad = p.activity.findViewById(R.id.adView);
        // A non-null app id and request show the activity set up the ad library and asked for an
        // ad. The permission test below expects no request when that setup is refused.
        assertNotNull(MobileAds.appId);
        assertNotNull(ad.request);
        p.controller.pause();
        assertTrue(ad.paused);
        p.controller.resume();
        assertFalse(ad.paused);
        p.controller.pause().stop().destroy();
        assertTrue(ad.destroyed);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aMissingPermissionShowsAnErrorWhoseQuitClosesTheActivity() {
        // The package info is edited before the activity is built, so its permission check sees
        // INTERNET as the only permission requested and granted.
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        info.requestedPermissions = new String[] {Manifest.permission.INTERNET};
        info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        ActivityController<ChickCheeepActivity> controller = Robolectric.buildActivity(ChickCheeepActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permission Error!", shadowOf(dialog).getMessage());
        assertNull(((AdView) controller.get().findViewById(R.id.adView)).request);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs any work the click queued on the main looper before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void pauseReleasesSoundAndMusicAndResumeRebuildsThem() {
        Play p = new Play();
        // One frame lets the engine start the title music, so the pause below has music to stop.
        p.frames(1);
        assertTrue(p.musicPlaying());
        p.controller.pause();
        assertNull(Play.get(p.engine, "soundPool"));
        assertFalse(p.musicPlaying());
        p.controller.resume();
        SoundPool pool = Play.get(p.engine, "soundPool");
        assertNotNull(pool);
        // A positive id for every entry shows that each sound was loaded again into the new pool.
        for (int id : Play.<int[]>get(p.engine, "soundIds")) {
            assertTrue(id > 0);
        }
        assertTrue(p.musicPlaying());
        // Only the down event is sent. The test expects it to be left unhandled and the activity
        // to keep running.
        assertFalse(p.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(p.activity.isFinishing());
    }

    @Test
    public void aTouchInAWindowBelowTheStatusBarActsWherePressAndReleaseFall() {
        // With the effect option off, title buttons switch scene without the slide, so the tap
        // acts at once.
        Play.prefs().edit().putBoolean("effect", false).commit();
        Play p = new Play();
        p.frames(1);
        // The event is moved 40 pixels up after it is placed, as a window starting 40 pixels down
        // would report it. The expected scene 4 shows the tap was still resolved onto the start
        // button.
        p.windowTop = 40;
        p.tap(240, 645); // the top edge of the start button
        assertEquals(4, p.scene());
    }

    @Test
    public void pausingBeforeTheFirstFrameStopsCleanly() {
        // No frame is drawn, so the engine is torn down before its first onDrawFrame, and the pool
        // must still end up null.
        Play p = new Play();
        p.controller.pause().stop().destroy();
        assertNull(Play.get(p.engine, "soundPool"));
    }
}
