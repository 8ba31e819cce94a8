/*
 * Runs the real activity under Robolectric and drives its renderer by hand. The constructor builds
 * and sets up the activity, then calls the surface callbacks with a 480×854 surface backed by
 * DeviceGL, so frames draw without a real GL context. frames sleeps 16 ms before each onDrawFrame,
 * so code that reads the clock sees time pass. Touches are given in the game's logical units and
 * turned into screen pixels through the engine's TextureDrawer before they reach onTouchEvent. get
 * and set reach private fields by reflection.
 */
package jp.co.melrerio.ChickCheeepLite;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import gles.DeviceGL;
import java.lang.reflect.Field;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Starts the activity as a device would and plays it: frames about 16 ms apart, touches in logical units. */
class Play {
    final ActivityController<ChickCheeepActivity> controller;
    final ChickCheeepActivity activity;
    final GameEngine engine;
    final DeviceGL device = new DeviceGL();
    /** How far below the screen's top the window's touch coordinates start. */
    int windowTop;

    Play() {
        // Every media source reports a 60000 ms duration with no preparation delay, so the shadow
        // music players can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        controller = Robolectric.buildActivity(ChickCheeepActivity.class).setup();
        activity = controller.get();
        engine = activity.renderer.engine;
        // The surface callbacks are called directly, so the renderer has a GL object and a size
        // before the first frame.
        activity.renderer.onSurfaceCreated(device.gl, null);
        activity.renderer.onSurfaceChanged(device.gl, 480, 854);
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) {
            try {
                Thread.sleep(16);
            } catch (InterruptedException e) {
                // The interrupt becomes an unchecked exception, so callers need no throws clause.
                throw new IllegalStateException(e);
            }
            activity.renderer.onDrawFrame(device.gl);
        }
    }

    private void event(int action, int x, int y) {
        TextureDrawer c = engine.canvas;
        // The logical point is scaled by the canvas, then shifted by the canvas offset and the
        // engine's touchOffsetY, giving raw screen pixels.
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action,
                c.toScreenX(x) + c.offsetX, c.toScreenY(y) + c.offsetY + engine.touchOffsetY, 0);
        // Subtracting windowTop gives the point as a window starting that far down reports it. For
        // example, screen y 700 with windowTop 40 becomes 660.
        e.offsetLocation(0, -windowTop);
        activity.onTouchEvent(e);
        // MotionEvent.obtain takes events from a shared pool, so each one is handed back after
        // dispatch.
        e.recycle();
    }

    void press(int x, int y) {
        event(MotionEvent.ACTION_DOWN, x, y);
    }

    void drag(int x, int y) {
        event(MotionEvent.ACTION_MOVE, x, y);
    }

    void release(int x, int y) {
        event(MotionEvent.ACTION_UP, x, y);
    }

    /** A press, two frames, and a release at the same point. */
    void tap(int x, int y) {
        press(x, y);
        frames(2);
        release(x, y);
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    int scene() {
        return get(engine, "scene");
    }

    boolean musicPlaying() {
        MediaPlayer[] players = get(engine, "musicPlayers");
        // False when no player exists yet, as before the first frame.
        return players.length > 0 && players[0] != null && players[0].isPlaying();
    }

    /** Frames until the next piece falls; returns it. */
    FallingPiece nextPiece() {
        FallingPiece piece = get(engine, "chick");
        // Waits up to 200 frames for state 2, the state RulesTest sees right after a spawn. The
        // engine keeps the same piece object, so callers can keep watching the returned reference.
        for (int i = 0; i < 200 && (int) get(piece, "state") != 2; i++) {
            frames(1);
        }
        return piece;
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object o, String name) {
        try {
            // getDeclaredField looks only at the object's own class, so a field declared in a
            // superclass is not found and raises IllegalStateException.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object o, String name, Object value) {
        try {
            // Same lookup as get, and the same rule that the field must be declared on the
            // object's own class.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(o, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
