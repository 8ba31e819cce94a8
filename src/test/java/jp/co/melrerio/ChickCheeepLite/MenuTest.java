/*
 * Walks the title, options and demo screens through Play with the default options, where the
 * sliding effect is on, so a button changes scene only after the slide. The tests wait 30 frames
 * for that slide. Options, high scores and best chains go through the default shared preferences,
 * and several tests build a second Play to check what the first one saved. Sound checks use
 * Robolectric's SoundPool shadow, which records which resources were played.
 */
package jp.co.melrerio.ChickCheeepLite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private static final int TITLE = 1, OPTIONS = 2, DEMO = 3, MAIN = 4;

    /**
     * Looks the pool up on every call, because the engine drops it on pause and builds a new one
     * on resume.
     */
    private static ShadowSoundPool pool(Play p) {
        return shadowOf(Play.<SoundPool>get(p.engine, "soundPool"));
    }

    @Test
    public void titleButtonsOpenTheirScreensSlidingOnlyWithEffect() {
        Play p = new Play();
        p.frames(1);
        assertTrue(p.musicPlaying());
        // (300, 560) is the options button. Its sound plays on the press, but the scene stays
        // TITLE until the slide ends.
        p.tap(300, 560);
        assertTrue(pool(p).wasResourcePlayed(R.raw.pi));
        assertEquals(TITLE, p.scene());
        p.frames(30);
        assertEquals(OPTIONS, p.scene());
        // a slide draws much of both screens outside the view, and each draw restores the GL state
        assertEquals(p.device.count("glPushMatrix"), p.device.count("glPopMatrix"));
        assertEquals(p.device.count("glEnable"), p.device.count("glDisable"));
        p.tap(385, 413); // effect OFF
        p.tap(240, 714); // back
        assertEquals(TITLE, p.scene());
        // (160, 560) opens the demo, and with the effect now off it switches at once.
        p.tap(160, 560);
        assertEquals(DEMO, p.scene());
        p.tap(240, 734); // back
        assertEquals(TITLE, p.scene());
        p.tap(240, 690);
        assertEquals(MAIN, p.scene());
    }

    @Test
    public void optionsAreSavedOnLeavingAndReadAtTheNextStart() {
        Play p = new Play();
        p.frames(1);
        p.tap(300, 560);
        p.frames(30);
        p.tap(385, 213); // sound OFF
        p.tap(385, 513); // rotate OFF
        // Nothing is written while the options screen is open. The "sound" key appears only after
        // the back button.
        assertFalse(Play.prefs().contains("sound"));
        p.tap(240, 714);
        p.frames(30);
        assertEquals(TITLE, p.scene());
        assertFalse(Play.prefs().getBoolean("sound", true));
        // With sound off, the next button press plays nothing.
        pool(p).clearPlayed();
        p.tap(160, 560);
        assertFalse(pool(p).wasResourcePlayed(R.raw.pi));

        Play next = new Play();
        // The taps at y 213 and 513 set entries 0 and 3 of the five-entry array to false, and the
        // rest keep their defaults.
        assertArrayEquals(new boolean[] {false, true, true, false, true}, Play.get(next.engine, "options"));
    }

    @Test
    public void musicPlaysOnlyWhileBgmIsOn() {
        Play p = new Play();
        p.frames(1);
        MediaPlayer title = Play.<MediaPlayer[]>get(p.engine, "musicPlayers")[0];
        p.tap(300, 560);
        p.frames(30);
        p.tap(235, 313); // BGM ON while it plays
        assertTrue(p.musicPlaying());
        p.tap(385, 313); // BGM OFF
        // BGM off stops the title player itself, not only the flag.
        assertFalse(title.isPlaying());
        assertFalse(p.musicPlaying());
        p.tap(385, 413); // effect OFF
        p.tap(240, 714);
        p.frames(2);
        p.tap(240, 690);
        assertEquals(MAIN, p.scene());
        assertFalse(p.musicPlaying());
        // Neither the activity resume nor leaving the in-game menu restarts the music while BGM is
        // off.
        p.controller.pause().resume();
        p.tap(300, 810); // resume from the in-game menu
        assertFalse(p.musicPlaying());

        Play next = new Play();
        // BGM off was saved, so the new title screen stays silent.
        next.frames(2);
        assertFalse(next.musicPlaying());
        // No frames are needed here: the effect was saved off, so the options screen opens at once
        // and the BGM tap takes effect.
        next.tap(300, 560);
        next.tap(235, 313); // BGM ON
        assertTrue(next.musicPlaying());
    }

    @Test
    public void demoPlaysThePatternsInTurnAndItsBackButtonReturns() {
        Play p = new Play();
        p.frames(1);
        p.tap(160, 560);
        p.frames(30);
        assertEquals(DEMO, p.scene());
        // On entering the demo, the first pattern has placed a kind-1 cell at column 3, bottom
        // row, and patternIndex is 0.
        assertArrayEquals(new int[] {1, 0}, new int[] {p.engine.pieces[3][15], Play.<Integer>get(p.engine, "patternIndex")});
        boolean flashed = false, hatched = false;
        int chain = 0;
        // Runs the first pattern until patternIndex leaves 0, up to 700 frames. Each frame records
        // whether column 4's bottom cell flashed, whether the first egg left state -1, and the
        // largest pendingCount.
        for (int i = 0; i < 700 && Play.<Integer>get(p.engine, "patternIndex") == 0; i++) {
            p.frames(1);
            flashed |= p.engine.pieceFlags[4][15] != 0;
            hatched |= Play.<BoardPiece[]>get(p.engine, "eggs")[0] != null && Play.<BoardPiece[]>get(p.engine, "eggs")[0].state != -1;
            chain = Math.max(chain, p.engine.pendingCount);
        }
        assertTrue(flashed && hatched);
        assertEquals(3, chain);
        assertEquals(1, (int) Play.<Integer>get(p.engine, "patternIndex"));
        // After the switch, the second pattern has placed kind 2 at column 5, row 13.
        assertEquals(2, p.engine.pieces[5][13]);
        // (240, 734) is the demo's back button, 20 units lower than the options back button at
        // 714.
        p.tap(240, 734);
        p.frames(30);
        assertEquals(TITLE, p.scene());
    }

    @Test
    public void highScoreAndBestChainAreSavedAndShownAtTheNextStart() {
        Play.prefs().edit().putBoolean("effect", false).commit();
        Play p = new Play();
        p.frames(1);
        p.tap(240, 690);
        p.engine.pieces[0][15] = 1;
        p.engine.pieces[1][15] = 1;
        Play.set(Play.get(p.engine, "chick"), "nextPieces", new int[] {2, 3, 1});
        p.nextPiece();
        p.press(300, 800); // drop
        // The same line-of-three drop as in GameTest. Three eggs reaching the nest give a chain of
        // 3.
        for (int i = 0; i < 400 && p.engine.pendingCount < 3; i++) {
            p.frames(1);
        }
        int score = Play.get(p.engine, "score");
        assertTrue(score > 0);
        p.tap(440, 205); // pause
        p.tap(410, 810); // quit
        assertEquals(TITLE, p.scene());
        // Quitting saves the score under "s1" and the chain under "p1". The next Play loads them
        // into index 1 of highScores and bestChains.
        assertEquals(score, Play.prefs().getInt("s1", 0));
        assertEquals(3, Play.prefs().getInt("p1", 0));

        Play next = new Play();
        assertEquals(score, Play.<int[]>get(next.engine, "highScores")[1]);
        assertEquals(3, Play.<int[]>get(next.engine, "bestChains")[1]);
    }
}
