/*
 * Plays real games through Play with the sliding effect off, so buttons act on the tap. startGame
 * draws one frame, puts a cell on the board and taps the start button, so every test begins in the
 * main scene with that cell cleared. Private engine and piece fields are read and written by
 * reflection through Play.get and Play.set. Two tests time frames with the wall clock, which works
 * because Play.frames sleeps 16 ms before each frame.
 */
package jp.co.melrerio.ChickCheeepLite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * Scene numbers as the engine stores them in its private scene field.
     */
    private static final int TITLE = 1, MAIN = 4, RESULT = 5;
    private Play p;

    @Before
    public void startGame() {
        Play.prefs().edit().putBoolean("effect", false).commit();
        p = new Play();
        p.frames(1);
        p.engine.pieces[0][15] = 5; // cleared by the start button
        p.tap(240, 690);
    }

    /**
     * A copy, so later rotation of the piece does not change the array kept for comparison.
     */
    private static int[] current(FallingPiece piece) {
        return Play.<int[]>get(piece, "currentPieces").clone();
    }

    @Test
    public void startButtonClearsTheBoardAndAPieceFallsInColumnTwo() {
        assertEquals(MAIN, p.scene());
        assertEquals(0, p.engine.pieces[0][15]);
        assertTrue(p.musicPlaying());
        FallingPiece piece = p.nextPiece();
        assertEquals(2, piece.column);
        assertEquals(0, piece.row);
        for (int kind : Play.<int[]>get(piece, "nextPieces")) {
            assertTrue(kind >= 1 && kind <= 8);
        }
        p.frames(1);
        assertEquals(1, piece.row);
        // The piece stays on row 1 for one drop interval, 60/60 s = 1000 ms. The 800–1400 ms
        // bounds leave room for jitter in sleep and frame time.
        long start = System.currentTimeMillis();
        while (piece.row == 1) {
            p.frames(1);
        }
        assertEquals(2, piece.row);
        long ms = System.currentTimeMillis() - start; // 60 units of 1/60 s
        assertTrue(ms + " ms", ms > 800 && ms < 1400);
    }

    @Test
    public void zonesDragsFlicksAndTapsMoveDropAndRotateThePiece() {
        FallingPiece piece = p.nextPiece();
        p.tap(60, 800); // left zone
        assertEquals(1, piece.column);
        p.frames(5);
        p.tap(180, 800); // right zone
        assertEquals(2, piece.column);
        p.frames(5);
        // A 50-unit drag to the left while pressed is expected to move the piece one column left.
        p.press(240, 400);
        p.drag(190, 400);
        p.frames(1);
        p.release(190, 400);
        assertEquals(1, piece.column);
        p.frames(5);
        int[] before = current(piece);
        p.press(240, 400);
        p.frames(4); // longer than 40 ms
        p.release(240, 400);
        p.frames(1);
        // Rotation moves the last kind to the front, so {a, b, c} becomes {c, a, b}.
        assertArrayEquals(new int[] {before[2], before[0], before[1]}, current(piece));
        int row = piece.row;
        // The release lands 100 units below the press with no frame between them. Four frames
        // later the piece is expected at least four rows lower.
        p.press(240, 300);
        p.release(240, 400); // a flick
        p.frames(4);
        assertTrue(piece.row >= row + 4);
    }

    @Test
    public void aLineOfThreeFlashesHatchesAndItsEggsScoreInTheNest() {
        // Two kind-1 cells sit at the bottom of columns 0 and 1. The queued piece's last kind, the
        // one at its bottom, is 1, so dropping it in column 2 completes a line of three on row 15.
        p.engine.pieces[0][15] = 1;
        p.engine.pieces[1][15] = 1;
        Play.set(Play.get(p.engine, "chick"), "nextPieces", new int[] {2, 3, 1});
        p.nextPiece();
        // A press at y 800 with no release is the drop input these tests use.
        p.press(300, 800);
        // Stops as soon as the bottom-left cell flashes, and after 30 frames at most.
        for (int i = 0; i < 30 && p.engine.pieceFlags[0][15] == 0; i++) {
            p.frames(1);
        }
        assertArrayEquals(new int[] {1, 1, 1}, new int[] {p.engine.pieceFlags[0][15], p.engine.pieceFlags[1][15], p.engine.pieceFlags[2][15]});
        // After 70 frames the line has hatched: the middle cell is empty and eggs[0] holds a
        // kind-1 egg.
        p.frames(70);
        assertEquals(0, p.engine.pieces[1][15]);
        BoardPiece egg = Play.<BoardPiece[]>get(p.engine, "eggs")[0];
        assertEquals(1, egg.kind);
        // Waits, up to 300 frames, until three eggs have reached the nest and raised pendingCount
        // to 3.
        for (int i = 0; i < 300 && p.engine.pendingCount < 3; i++) {
            p.frames(1);
        }
        assertEquals(3, p.engine.pendingCount);
        // each egg of the first pass scores scoreSteps[1], then the nest scores steps 0, 1, 2
        assertEquals(3 * 10 + 5 + 10 + 20, (int) Play.<Integer>get(p.engine, "score"));
    }

    @Test
    public void pauseMenuResumesWithMusicOrQuitsAndAPausedActivityReturnsToIt() {
        p.nextPiece();
        // (440, 205) is the in-game pause button. Opening the menu stops the music.
        p.tap(440, 205);
        assertTrue(p.engine.inMenu);
        assertFalse(p.musicPlaying());
        p.tap(300, 810);
        assertFalse(p.engine.inMenu);
        assertTrue(p.musicPlaying());
        // A pause and resume of the activity is expected to reopen the menu rather than go back to
        // play.
        p.controller.pause().resume();
        assertTrue(p.engine.inMenu);
        p.tap(410, 810);
        assertEquals(TITLE, p.scene());
    }

    @Test
    public void aFullSpawnColumnEndsTheGameAndTheResultEggsSlideOffWorthNothing() {
        // Alternating kinds 1 and 2 fill column 2 without making any line of three, so the next
        // spawn fails and the game ends.
        for (int row = 0; row < 16; row++) {
            p.engine.pieces[2][row] = row % 2 + 1;
        }
        for (int i = 0; i < 100 && p.scene() != RESULT; i++) {
            p.frames(1);
        }
        assertEquals(RESULT, p.scene());
        p.tap(240, 400); // not settled yet
        assertEquals(RESULT, p.scene());
        BoardPiece[] eggs = Play.get(p.engine, "eggs");
        // Waits for the last egg to exist and start moving. A negative velX is its slide off to
        // the left.
        for (int i = 0; i < 200 && (eggs[15] == null || eggs[15].velX == 0); i++) {
            p.frames(1);
        }
        assertTrue(eggs[15].velX < 0);
        p.tap(240, 400);
        assertEquals(TITLE, p.scene());
        // The -1 default shows the score was written, and 0 shows the sliding eggs added nothing.
        assertEquals(0, Play.prefs().getInt("s1", -1));
    }

    @Test
    public void theResultScreenReturnsToTheTitle600UnitsAfterTheEggsAreGone() {
        p.frames(20); // steady frame times
        // Ends the game without any touch input. One frame later the result scene is showing.
        p.engine.requestQuit();
        p.frames(1);
        assertEquals(RESULT, p.scene());
        long start = System.currentTimeMillis();
        while (p.scene() == RESULT) {
            p.frames(1);
        }
        assertEquals(TITLE, p.scene());
        long ms = System.currentTimeMillis() - start; // 600 units of 1/60 s
        // 600 units of 1/60 s is 10000 ms, so the window is 9000–12000 ms.
        assertTrue(ms + " ms", ms > 9000 && ms < 12000);
    }
}
