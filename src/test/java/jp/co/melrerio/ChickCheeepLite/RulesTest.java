/*
 * Tests the board, piece and egg rules on a bare GameEngine, with no activity or surface. Cells
 * are written into pieces, the private pieceTimerGrid and flags, and then resolveChains, update or
 * onDrawFrame is called directly. Cells are indexed pieces[x][y], with 6 columns and 16 rows; row
 * 15 is the bottom and row 0 the top. Several tests replace the engine field, so the helpers
 * flags, codes and spawn always act on the latest engine.
 */
package jp.co.melrerio.ChickCheeepLite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gles.DeviceGL;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the game rests on, driven on an engine without the activity. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private GameEngine engine = new GameEngine();

    /** Lays rows from the bottom row upward, one kind per column. */
    private GameEngine board(int[]... rows) {
        engine = new GameEngine();
        // rows[0] fills row 15, rows[1] row 14, and so on, and cells past a row's length stay 0. A
        // fresh engine on each call keeps one board from leaking into the next check.
        for (int r = 0; r < rows.length; r++) {
            for (int x = 0; x < rows[r].length; x++) {
                engine.pieces[x][15 - r] = rows[r][x];
            }
        }
        return engine;
    }

    /**
     * Reads one row of pieceFlags across all six columns. 1 marks a cell that resolveChains found
     * in a line.
     */
    private int[] flags(int row) {
        int[] f = new int[6];
        for (int x = 0; x < 6; x++) {
            f[x] = engine.pieceFlags[x][row];
        }
        return f;
    }

    /**
     * Reads one row of the private pieceTimerGrid, where resolveChains writes a code for each
     * marked cell.
     */
    private int[] codes(int row) {
        int[][] grid = Play.get(engine, "pieceTimerGrid");
        int[] c = new int[6];
        for (int x = 0; x < 6; x++) {
            c[x] = grid[x][row];
        }
        return c;
    }

    private static int[] row(int... kinds) {
        return kinds;
    }

    @Test
    public void threeRestingCellsInALineAreMarkedAndASevenJoinsAnyRun() {
        // Only pairs are on the board, so nothing reaches three and nothing is marked.
        assertFalse(board(row(1, 1, 2, 2, 3, 3)).resolveChains());
        // The 7 joins the 1s on both sides, so 1, 7, 1 is a run, and the 2 in column 3 ends it.
        assertTrue(board(row(1, 7, 1, 2)).resolveChains());
        assertArrayEquals(new int[] {1, 1, 1, 0, 0, 0}, flags(15));
        // Two 7s next to a 2 also make three.
        assertTrue(board(row(7, 7, 2)).resolveChains());
        assertArrayEquals(new int[] {1, 1, 1, 0, 0, 0}, flags(15));
        // the middle of the upper run has nothing under it
        assertFalse(board(row(2, 0, 2), row(1, 1, 1)).resolveChains());
        // A diagonal of 1s at (0,15), (1,14) and (2,13), each resting on the cell below it, is
        // marked.
        assertTrue(board(row(1, 2, 3), row(0, 1, 4), row(0, 0, 1)).resolveChains());
        assertArrayEquals(new int[] {1, 0, 0, 0, 0, 0}, flags(15));
        assertArrayEquals(new int[] {0, 1, 0, 0, 0, 0}, flags(14));
        assertArrayEquals(new int[] {0, 0, 1, 0, 0, 0}, flags(13));
    }

    @Test
    public void fiveInARowNineCellsKindEightAndAClearedBoardGiveBonusCodes() {
        // Five in a row puts 5001 in each marked cell. With a 7 in the middle the same run gets
        // plain 1.
        board(row(1, 1, 1, 1, 1, 2)).resolveChains();
        assertArrayEquals(new int[] {5001, 5001, 5001, 5001, 5001, 0}, codes(15));
        board(row(1, 1, 7, 1, 1, 2)).resolveChains();
        assertArrayEquals(new int[] {1, 1, 1, 1, 1, 0}, codes(15));
        // Three 8s give 20001.
        board(row(8, 8, 8, 2)).resolveChains();
        assertArrayEquals(new int[] {20001, 20001, 20001, 0, 0, 0}, codes(15));
        // A 3×3 block of kind 1 gives 10001, read here at row 13.
        board(row(1, 1, 1, 2), row(1, 1, 1), row(1, 1, 1)).resolveChains();
        assertArrayEquals(new int[] {10001, 10001, 10001, 0, 0, 0}, codes(13));
        // A plain three gives 1 outside scene 4. The same board with scene set to 4, where the
        // line clears every cell, gives 50001.
        board(row(1, 1, 1)).resolveChains();
        assertArrayEquals(new int[] {1, 1, 1, 0, 0, 0}, codes(15));
        board(row(1, 1, 1));
        Play.set(engine, "scene", 4);
        engine.resolveChains();
        assertArrayEquals(new int[] {50001, 50001, 50001, 0, 0, 0}, codes(15));
    }

    @Test
    public void eggsTakeTheBonusOfTheirCodeAndScoreItsStep() {
        board(row(100, 200, 300, 400, 500, 600));
        int[][] grid = Play.get(engine, "pieceTimerGrid");
        int[] codes = {5001, 20001, 50001, 10001, 4, 0};
        for (int x = 0; x < 6; x++) {
            grid[x][15] = codes[x];
        }
        Play.set(engine, "scene", 4);
        DeviceGL device = new DeviceGL();
        engine.canvas.gl = device.gl;
        // canvas.gl is set so the frame's draw calls go to DeviceGL.
        engine.onDrawFrame(device.gl);
        BoardPiece[] eggs = Play.get(engine, "eggs");
        int[] bonus = new int[6];
        for (int x = 0; x < 6; x++) {
            bonus[x] = eggs[x].bonusKind;
        }
        // Code 5001 gives bonus 2, 20001 gives 1, 50001 gives 3 and 10001 gives 4. Codes 4 and 0
        // give no bonus.
        assertArrayEquals(new int[] {2, 1, 3, 4, 0, 0}, bonus);
        // The bonus amounts plus 50 from the code-4 cell make 85050.
        int score = 5000 + 20000 + 50000 + 10000 + 50;
        assertEquals(score, (int) Play.<Integer>get(engine, "score"));
        // the board is now clear: each egg holding a bonus other than the 20000 one adds 20000, once
        engine.onDrawFrame(device.gl);
        engine.onDrawFrame(device.gl);
        // 85050 + 3 × 20000 = 145050 after the two further frames.
        assertEquals(score + 3 * 20000, (int) Play.<Integer>get(engine, "score"));
        assertEquals(1, (int) Play.<Integer>get(Play.get(engine, "combo"), "phase"));
    }

    /**
     * Resets the piece and holds the given input through the 30 updates of the spawn loop, then
     * releases it, so the input only affects the spawn.
     */
    private FallingPiece spawn(int input) {
        FallingPiece piece = Play.get(engine, "chick");
        piece.reset();
        engine.prevInput = input;
        spawn(piece);
        engine.prevInput = 0;
        return piece;
    }

    private static int state(FallingPiece piece) {
        return Play.get(piece, "state");
    }

    @Test
    public void aPieceSpawnsOnASettledBoardInColumnTwoOrTheHeldSide() {
        // A flagged cell means the board has not settled, so no piece appears and the state stays
        // 0.
        engine.pieceFlags[0][15] = 1;
        engine.pieces[0][15] = 1;
        assertEquals(0, state(spawn(0)));
        engine.pieceFlags[0][15] = 0;
        FallingPiece piece = spawn(0);
        assertEquals(2, state(piece));
        assertEquals(2, piece.column);
        // Holding input 1 spawns one column left, and input 2 one column right.
        assertEquals(1, spawn(1).column);
        assertEquals(3, spawn(2).column);
        assertEquals(0, (int) Play.<Integer>get(engine, "pendingScene"));
        // Filled rows 0–2 of column 2 block the spawn, and pendingScene becomes 5, the result
        // scene.
        engine.pieces[2][0] = engine.pieces[2][1] = engine.pieces[2][2] = 1;
        spawn(0);
        assertEquals(5, (int) Play.<Integer>get(engine, "pendingScene"));
    }

    @Test
    public void aLandedPieceLocksAfterTheGraceTimeAndLandingOnFilledCellsEndsTheGame() {
        // Kind 4 at the bottom of columns 0 and 1 meets the piece's bottom 4 to make a line of
        // three once it locks.
        engine.pieces[0][15] = engine.pieces[1][15] = 4;
        FallingPiece piece = spawn(0);
        Play.set(piece, "currentPieces", new int[] {1, 2, 4});
        while (state(piece) == 2) {
            piece.update(60);
        }
        // The three-cell piece comes to rest with its top on row 13 and its bottom on row 15.
        assertEquals(13, piece.row);
        // 59 units after landing the piece is still in state 3. One more unit locks it, so the
        // grace time here is 60 units.
        piece.update(59);
        assertEquals(3, state(piece));
        piece.update(1);
        assertEquals(0, state(piece));
        // The array runs top to bottom: {1, 2, 4} fills rows 13, 14 and 15.
        assertArrayEquals(new int[] {1, 2, 4}, new int[] {engine.pieces[2][13], engine.pieces[2][14], engine.pieces[2][15]});
        assertArrayEquals(new int[] {1, 1, 1, 0, 0, 0}, flags(15));

        engine = new GameEngine();
        // Row 0 of column 2 is free, so the piece spawns, but it lands at once on filled cells and
        // that ends the game.
        engine.pieces[2][1] = engine.pieces[2][2] = engine.pieces[2][3] = 1;
        piece = spawn(0);
        piece.update(1);
        assertEquals(5, (int) Play.<Integer>get(engine, "pendingScene"));
    }

    @Test
    public void wallsAndFilledCellsBlockMovesAndRotationFollowsTheOption() {
        FallingPiece piece = spawn(1);
        piece.column = 0;
        // Input 1 at column 0 stays put because of the left wall, and input 2 at column 5 because
        // of the right wall.
        engine.prevInput = 1;
        piece.update(1);
        assertEquals(0, piece.column);
        piece.column = 5;
        engine.prevInput = 2;
        Play.set(piece, "rotateCooldown", 0);
        piece.update(1);
        assertEquals(5, piece.column);
        piece.column = 3;
        // A filled cell beside the piece's bottom cell (row + 2) blocks the move right from column
        // 3.
        engine.pieces[4][piece.row + 2] = 1;
        piece.update(1);
        assertEquals(3, piece.column);
        // A filled cell beside its top cell blocks the move left.
        engine.pieces[2][piece.row] = 1;
        engine.prevInput = 1;
        piece.update(1);
        assertEquals(3, piece.column);

        Play.set(piece, "currentPieces", new int[] {1, 2, 3});
        // Input 16 rotates. With rotateOn true, {1, 2, 3} becomes {3, 1, 2}; with it false, the
        // next rotation turns the other way, back to {1, 2, 3}.
        engine.prevInput = 16;
        engine.rotateOn = true;
        piece.update(1);
        assertArrayEquals(new int[] {3, 1, 2}, Play.get(piece, "currentPieces"));
        Play.set(piece, "rotateCooldown", 0);
        engine.rotateOn = false;
        piece.update(1);
        assertArrayEquals(new int[] {1, 2, 3}, Play.get(piece, "currentPieces"));
    }

    @Test
    public void everyThirdPieceFallsFasterDownToTheFloorThenTheLockTimeShortens() {
        // Small lockFrames and dropLimit values let the speed-ups reach their limits within the
        // loops below.
        engine.lockFrames = 4;
        engine.dropLimit = 20;
        FallingPiece piece = spawn(0);
        // Two more spawns make three in all, after which dropSpeed is 59.
        for (int i = 1; i < 3; i++) {
            Play.set(piece, "state", 0);
            spawn(piece);
        }
        assertEquals(59, (int) Play.<Integer>get(piece, "dropSpeed"));
        // Starting from dropSpeed 4, sixty spawns end with dropSpeed 40, lockFrames 20, and
        // dropLimit raised from 20 to 22.
        Play.set(piece, "dropSpeed", 4);
        for (int i = 0; i < 60; i++) {
            Play.set(piece, "state", 0);
            spawn(piece);
        }
        assertEquals(40, (int) Play.<Integer>get(piece, "dropSpeed"));
        assertEquals(20, (int) Play.<Integer>get(piece, "lockFrames"));
        assertEquals(22, engine.dropLimit);
    }

    /**
     * Thirty one-unit updates, enough for a reset piece to spawn in these tests.
     */
    private void spawn(FallingPiece piece) {
        for (int i = 0; i < 30; i++) {
            piece.update(1);
        }
    }

    /**
     * The egg rests at column 2, row 15. posX is 2 × 32 + 51 = 115, one 32-unit column per step
     * from 51.
     */
    private static BoardPiece egg(GameEngine engine, int kind, int state) {
        BoardPiece egg = new BoardPiece();
        egg.engine = engine;
        egg.kind = kind;
        egg.state = state;
        egg.column = 2;
        egg.row = 15;
        egg.posX = 2 * 32 + 51;
        egg.posY = 585;
        return egg;
    }

    @Test
    public void eggsFallThenSlideIntoTheNestToScoreOrBounceOffWhenTheGameIsOver() {
        // State 0 becomes 2 on the first update. Repeated update(10) then brings the egg to state
        // 3 with velX 0.2, while a kind-7 egg slides at 0.6.
        BoardPiece egg = egg(engine, 1, 0);
        egg.update(1);
        assertEquals(2, egg.state);
        while (egg.state == 2) {
            egg.update(10);
        }
        assertEquals(3, egg.state);
        assertEquals(0.2f, egg.velX, 0);
        assertEquals(0.6f, update(egg(engine, 7, 0), 200).velX, 0);
        // Once done, the egg has reached the nest and added one to pendingCount.
        while (!egg.done) {
            egg.update(10);
        }
        assertEquals(1, engine.pendingCount);

        // With resultMode on, the egg reaches state 7 instead, moves left, and ends past x -32,
        // off the left edge.
        engine.resultMode = true;
        egg = update(egg(engine, 1, 0), 200);
        assertEquals(7, egg.state);
        assertTrue(egg.velX < 0);
        while (!egg.done) {
            egg.update(10);
        }
        assertTrue(egg.posX < -32);
    }

    private static BoardPiece update(BoardPiece egg, int times) {
        // Stops at either sliding state, 3 or 7, or after `times` updates.
        for (int i = 0; i < times && egg.state != 3 && egg.state != 7; i++) {
            egg.update(10);
        }
        return egg;
    }

    /** Past the 200 units a step waits for, then the update that takes the step. */
    private static void step(BoardPiece egg) {
        egg.update(201);
        egg.update(0);
    }

    @Test
    public void anEggPassesTheChainToItsMovesLastToFirstUntilBlockedOrDone() {
        BoardPiece egg = egg(engine, 1, 1);
        egg.moves[0] = 3;
        egg.moves[1] = 0;
        egg.moveIndex = 1;
        // Budget 1000 covers both steps here. The next egg, with budget left unset, ends in state
        // 0 on its first step.
        egg.budget = 1000;
        // 100 units is under the 200-unit wait, so nothing is flagged yet.
        egg.update(100);
        assertEquals(0, engine.pieceFlags[3][15]);
        step(egg);
        assertEquals(1, egg.state);
        assertEquals(1, engine.pieceFlags[3][15]);
        assertEquals(3, egg.frameNo);
        step(egg);
        // After the second step the egg is in state 0.
        assertEquals(0, egg.state);

        egg = egg(engine, 1, 1);
        egg.moves[0] = 3;
        egg.moveIndex = 1;
        step(egg);
        assertEquals(0, egg.state);

        egg = egg(engine, 1, 1);
        // moveIndex 0 means there are no moves, so the step sends the egg to state 2, the falling
        // state seen above.
        egg.moveIndex = 0;
        step(egg);
        assertEquals(2, egg.state);

        egg = egg(engine, 1, 1);
        egg.row = 0; // the top row has no cell above it
        // Move 1 would lead above row 0, so the egg is blocked and stops in state 0.
        egg.moves[0] = 1;
        egg.moveIndex = 1;
        step(egg);
        assertEquals(0, egg.state);
    }

    @Test
    public void pendingChainsMakeTheChickClimbAndEveryFifthSwingBonusMakesTheNextSpecialASeven() {
        // guide, combo and bonus are private engine sprites reached by reflection.
        ChickAnimator guide = Play.get(engine, "guide");
        ChickSprite combo = Play.get(engine, "combo");
        FlyingSprite bonus = Play.get(engine, "bonus");
        // With 11 pending chains, 300 guide updates of 8 units bring combo to phase 1.
        engine.pendingCount = 11;
        for (int i = 0; i < 300; i++) {
            guide.update(8);
        }
        assertEquals(1, (int) Play.<Integer>get(combo, "phase"));
        // Each swing adds exactly 1000 to the score and makes the bonus sprite active. bonusReady
        // turns true only on the fifth swing.
        for (int swing = 1; swing <= 5; swing++) {
            int score = Play.get(engine, "score");
            while ((int) Play.<Integer>get(engine, "score") == score) {
                combo.update(8);
            }
            assertEquals(score + 1000, (int) Play.<Integer>get(engine, "score"));
            assertTrue(bonus.active);
            assertEquals(swing == 5, engine.bonusReady);
        }
        FallingPiece piece = Play.get(engine, "chick");
        // With bonusReady set, the next special in slot 0 becomes a 7 and the flag is cleared.
        // Without the flag, replaceWithBonus(1) gives an 8.
        piece.replaceWithBonus(0);
        assertEquals(7, Play.<int[]>get(piece, "nextPieces")[0]);
        assertFalse(engine.bonusReady);
        piece.replaceWithBonus(1);
        assertEquals(8, Play.<int[]>get(piece, "nextPieces")[1]);
    }
}
