/*
 * Runs a falling-piece puzzle game drawn through a TextureDrawer. onDrawFrame runs once per frame:
 * it averages recent frame times into frameScale, then dispatches on scene to the draw and update
 * methods. handleTouch, handleDrag and handleRelease turn touches into the selected button id and
 * the inputFlags bits. The board is a set of parallel [column][row] arrays; drawBoard animates
 * marked cells, turns finished ones into pooled BoardPiece eggs that add score, drops unsupported
 * cells, and once everything rests calls resolveChains to mark new runs. Scene changes go through
 * changeScene, and with options[2] on they are first played as a horizontal slide. attach must run
 * before onStart, since sound loading and preferences need the Context it stores.
 */
package jp.co.melrerio.ChickCheeepLite;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.preference.PreferenceManager;

import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

public class GameEngine {
	
	/**
	 * Eight step offsets indexed 0 to 7, going clockwise from (0,-1) with rows growing downward.
	 * Direction 0 steps to the row above and 2 to the next column. countChain, markChain and
	 * isLongChain walk a run by adding dirDx[dir] and dirDy[dir] at each step.
	 */
	public  static final int[]   dirDx        = { 0, 1, 1, 1, 0,-1,-1,-1};// 方向補正(X)
	public  static final int[]   dirDy        = {-1,-1, 0, 1, 1, 1, 0,-1};// 方向補正(Y)
	/**
	 * Score per step, indexed 0 to 20. addScore indexes it with pendingCount capped at 20.
	 * drawBoard indexes it with pieceTimerGrid minus one, capped at 20. The special timer codes
	 * map onto matching entries: 20001 gives index 17 (20000), 5001 gives 15 (5000), 10001 gives
	 * 16 (10000) and 50001 gives 20 (50000).
	 */
	public  static final int[]   scoreSteps   = {
		5,10,20,50,80,100,200,400,800,1000,1500,1700,2000,2500,3000,5000,10000,20000,30000,40000,50000};
	/**
	 * Vertical pixel offsets indexed by (int)animPos, which drawBoard keeps below 5. They bob the
	 * chain number in drawTimer and the caption under the row-7 sprite in drawScroller.
	 */
	public  static final int[]   bobOffsets   = {0,1,3,2,1};
	public  static final int[]   spinFrames   = {0,4,7,6};
	/**
	 * Raw sound resources loaded into soundIds at the same index by loadSound. playSound(index)
	 * plays by this index, and playFall loops index 1.
	 */
	public  static final int[]   soundRes     = {
		R.raw.gameover,
		R.raw.breakegg,
		R.raw.complate,
		R.raw.enter,
		R.raw.land,
		R.raw.piyoland,
		R.raw.ring,
		R.raw.piyo,
		R.raw.pi
	};

	/**
	 * Bits ORed into inputFlags by the touch handlers. onDrawFrame copies them to prevInput, then
	 * clears LEFT, RIGHT and TAP, so those three each last one frame.
	 */
	static final int             INPUT_LEFT    = 0x01;
	static final int             INPUT_RIGHT   = 0x02;
	static final int             INPUT_DROP    = 0x08;
	static final int             INPUT_TAP     = 0x10;
	
	/**
	 * Scene ids. Zero is used as "none": for pendingScene it means no change is queued, and for
	 * transition it means no slide is running.
	 */
	private static final int     SCENE_TITLE     = 1;
	private static final int     SCENE_OPTIONS   = 2;
	private static final int     SCENE_DEMO        = 3;
	private static final int     SCENE_MAIN         = 4;
	private static final int     SCENE_RESULT      = 5;

	/**
	 * Pixels that scrollX moves per sixtieth of a second. onDrawFrame multiplies it by frameScale,
	 * so a slide covers the same distance per second at any frame rate.
	 */
	private static final int     SCROLL_SPEED  = 20;
	
	/**
	 * Caption rectangles for drawRanking. The first two values go to drawRegion's fifth and sixth
	 * arguments and the last two to its third and fourth.
	 */
	private static final int[][] menuRectsEn  = {
		{390,590,90,16},{390,610,65,16},{390,630,75,17},
		{390,510,95,17},{390,530,95,18},{390,550,95,18},{390,570,95,18},
		{390,490,60,18}
	};
	private static final int[][] menuRectsJa  = {
		{490,590,48,18},{490,610,48,18},{490,630,65,18},{524,510,64,18},
		{590,490,65,18},{590,510,65,18},{490,490,82,18},{490,530,80,18},
		{490,510,77,18},{590,530,80,18},{590,550,94,18},{490,550,66,18},
		{490,570,66,18},{490,490,66,18},{490,530,63,18}
	};
	/**
	 * One row per patternIndex (0 to 5), with four entries for the four caption lines drawn 32 px
	 * apart from y 476. Each entry indexes menuRectsEn, or menuRectsJa for the Ja table; -1 leaves
	 * that line blank.
	 */
	private static final int[][] menuIndexEn  = {
		{-1,-1,3,0},{-1,-1,3,1},{-1,-1,3,2},
		{-1,-1,7,3},{-1, 5,7,4},{-1,-1,6,4}
	};
	private static final int[][] menuIndexJa  = {
		{-1, 0,3,4},{-1, 1,3,4},{-1, 2,3,4},
		{5,  6,8,9},{11,13,14,9},
		{-1,12,7,10}
	};
	/**
	 * Six 3x3 demo boards. advancePattern writes entry oo into column oo % 3 + 3, row oo / 3 + 13,
	 * so each pattern fills columns 3 to 5 of rows 13 to 15. For example, entry 5 lands in column
	 * 5, row 14.
	 */
	private static final int[][] patternTable = {
		{0,0,0,0,0,0,1,1,1},
		{0,0,2,0,0,2,0,0,2},
		{0,0,3,0,3,4,3,4,5},
		{0,0,6,0,0,6,0,6,6},
		{0,0,4,0,4,8,4,2,3},
		{0,0,5,0,7,4,5,4,6}
	};
	
	/**
	 * Time of the previous frame, used by onDrawFrame for the frame length. onStart resets it so
	 * the paused time is not measured as one frame.
	 */
	private long        startTime	= System.currentTimeMillis();
	public  TextureDrawer        canvas = new TextureDrawer();
	/**
	 * Selects the Ja caption tables and text regions over the En ones.
	 */
	public  boolean     japanese   = Locale.JAPAN.equals(Locale.getDefault());

	public  int        viewTop;
	public  int        displayHeight;
	public  int        screenHeight;
	public  int        touchOffsetY;
	
	/**
	 * averageFrameTime is the mean of up to 20 recent frame lengths in ms. frameScale is that mean
	 * over 16.67 ms, so it is 1.0 at 60 fps and about 2.0 at 30 fps. Every per-frame counter
	 * (timer, pieceAnim, comboTimer, stageTimer, scroll slides) advances by frameScale.
	 */
	private float       averageFrameTime;
	private float       frameScale;
	private boolean     paused;
	
	private int         score;
	private int         cooldown;
	/**
	 * Frames since the last addScore. drawCombo reads it to fade the stacked chain blocks after
	 * 120 frames.
	 */
	private float       timer;
	private float       timerLeft;
	private float       stageTimer;
	public  int         dropLimit;
	public  int         lockFrames;
	public  int         pendingCount;
	private int         maxCombo;
	private int         chainCount;
	private int         patternIndex;
	/**
	 * Zero while no slide runs; otherwise the id of the scene being slid to. onDrawFrame hands it
	 * to changeScene once scrollX passes the slide's limit.
	 */
	private int         transition;
	/**
	 * Id of the pressed button, -1 for none. handleTouch sets it, the draw methods shift the
	 * matching button one pixel down, and handleRelease acts on it and resets it to -1.
	 */
	private int         selected;
	private float       scrollTarget;
	/**
	 * Frame position shared by two animations. drawScroller advances it and wraps it at
	 * animLength. drawBoard advances it and wraps it below 5 for drawTimer and bobOffsets.
	 * setTransition and resetGame restart it at 0.
	 */
	private float       animPos;
	private float       animSpeed;
	private int         animLength;
	private int         slideX;
	private boolean     sfxPlaying;
	private int         sfxStreamId;
	private float       tickCounter;
	private int         wobbleFrame;
	private int         wobbleDir;
	
	private int         scene;
	private int         pendingScene;
	/**
	 * Horizontal slide offset in pixels. It runs from 0 toward -480 on slides that leave a scene
	 * to the left, and toward 500 on the slide into the main scene.
	 */
	private int         scrollX;
	private int         scrollY;
	private int         rowSprite;
	private Context 	context;
	private SoundPool   soundPool;
	private int[]       soundIds	  = new int[9];

	
	/**
	 * Settings by use: 0 gates every sound effect, 1 gates background music, 2 chooses an animated
	 * slide over an instant changeScene, 3 is copied to rotateOn, and 4 enables the on-screen
	 * button strip in handleTouch.
	 */
	private boolean[]   options      = new boolean[5];
	
	/**
	 * Action for each of the four bottom strip zones, left to right: 0 LEFT, 1 RIGHT, 2 DROP,
	 * anything else TAP. The defaults from loadSettings map zone i to action i.
	 */
	private int[]       keyBinds  = new int[4];
	
	public  int         difficulty = 1;
	private int[]       highScores = new int[3];
	private int[]       bestChains = new int[3];

	/**
	 * Cell values by column then row. Play uses columns 0 to 5 and rows 0 to 15, and clearBoard
	 * fills row 16 of those columns with 9. Values 1 to 8 are pieces, and 7 joins any run. A kind
	 * times 100 marks a cell whose animation ended and that drawBoard will turn into an egg. The
	 * extra column 6 and row 16 let the neighbour checks read x + 1 and y + 1 without leaving the
	 * arrays.
	 */
	public int[][]      pieces     = new int[7][17];
	/**
	 * Nonzero while a cell is marked and playing its 60-frame animation. drawBoard clears it on
	 * empty cells, and allBlocksPlaced reports false while any is set.
	 */
	public int[][]      pieceFlags = new int[7][17];
	private int[][]     pieceOwnerGrid = new int[7][17];
	/**
	 * Score code of a marked cell. It holds chainCount plus 1 from markChain, chainCount minus 1
	 * for cells flagged by a neighbouring egg, or the special codes 5001, 10001, 20001 and 50001.
	 * drawBoard turns it into points when the cell becomes an egg.
	 */
	private int[][]     pieceTimerGrid = new int[7][17];
	/**
	 * Frames elapsed in a marked cell's animation, counted up to 60 by drawBoard.
	 */
	public float[][]     pieceAnim  = new float[7][17];
	
	private FallingPiece chick    = new FallingPiece();
	private ChickAnimator guide    = new ChickAnimator();
	private ChickSprite  combo    = new ChickSprite();
	private FlyingSprite  bonus    = new FlyingSprite();
	/**
	 * Egg pool, filled from index 0 by acquireEgg. Every loop over it stops at the first null,
	 * because entries are created in order. State -1 marks a free slot.
	 */
	private BoardPiece[] eggs     = new BoardPiece[128];
	public  int         prevInput;
	public  int         inputFlags;
	public  boolean     slideReady;
	public  boolean     inMenu;
	public  boolean     movedSideways;
	public  boolean     gameOver;
	public  boolean     bonusReady;
	public  boolean     rotateOn;
	public  boolean     resultMode;
	
	/**
	 * Ring buffer of the last 20 frame lengths. frameIndex is the next write slot, and
	 * frameSamples counts valid entries, up to 20.
	 */
	private float[]     frameTimes = new float[20];
	private int         frameIndex;
	private int         frameSamples;
	
	/**
	 * Field initialisers run before this body, so the arrays and sprites exist when changeScene
	 * sets up the title. scene is 0 at that point, so exitScene matches no branch and only the
	 * title setup runs.
	 */
	public GameEngine() {
		chick.engine = this;
		guide.engine = this;
		combo.engine = this;
		
		scene = 0;
		pendingScene = 0;
		changeScene(SCENE_TITLE);
		
		prevInput = 0;
		inputFlags = 0;
		dragStartX = -1;
		mouseDown = false;
		flickSpeed = 0.0f;
		slideReady = false;
		inMenu = false;
		needSetup = true;
	}

	/**
	 * Setup for the main scene, called by changeScene. stopMusic runs before startMusic because
	 * startMusicLoop does nothing while a loop thread is still recorded.
	 */
	private void resetGame() {
		
		clearBoard();

		stageTimer = 0;
		tickCounter = 0;
		wobbleFrame = 1;
		wobbleDir = 1;
		animLength = 0;
		animPos = 0;
		scoreTick = 0;
		flickSpeed = 0;
		gameOver = false;
		bonusReady = false;
		slideReady = false;		
		rotateOn = options[3];
		resultMode = false;
		selected = -1;
		inMenu = false;
		scrollTarget = viewTop;
		stopMusic();
		startMusic();
	}
	
	/**
	 * Setup for the result scene. Remaining cells of kinds 1 to 8 are marked with timer 0, so
	 * drawBoard animates them into eggs. Since pieceTimerGrid is 0, adj becomes -1 there and they
	 * add no score.
	 */
	private void startBoard() {
		
		resultMode = true;
		scrollTarget = viewTop;
		selected = -1;
		resultDone = false;
		xButtonPressed = false;
		stageTimer = 0;
		timerLeft = 0;
		stopMusic();
		stopFall();
		playSound(0);

		for (int pp = 0; pp < 16; pp++) {
			for (int o2 = 0; o2 < 6; o2++) {
				if (pieces[o2][pp] > 0 && pieces[o2][pp] < 9) {
					pieceFlags[o2][pp] = 1;
					pieceAnim[o2][pp] = 0;
					pieceTimerGrid[o2][pp] = 0;
				} else if (pieces[o2][pp] > 10 && pieces[o2][pp] < 19) {
					pieces[o2][pp] = 0;
				}
			}
		}
	}
	
	/**
	 * Runs the current scene's exit step, so changeScene must call it before it overwrites scene.
	 * Leaving the title by any route runs initPlay and resets the play counters.
	 */
	private void exitScene() {
		if (scene == SCENE_TITLE) {
			initPlay();
		} else if (scene == SCENE_OPTIONS) {
			saveOnExit();
		} else if (scene == SCENE_DEMO) {
			exitDemo();
		} else if (scene == SCENE_MAIN) {
			exitMain();
		} else if (scene == SCENE_RESULT) {
			exitResult();
		}
	}
	
	/**
	 * Resets score and counters for a new game. dropLimit is 20, or 30 on difficulty 2.
	 */
	private void initPlay() {
		score = 0;
		cooldown = 0;
		dropLimit = 20;
		if (difficulty == 2) {
			dropLimit += 10;
		}
		lockFrames = 4;
		pendingCount = 0;
		timer = 0;
		comboDisplay = 0;
		comboTimer = 0;
		maxCombo = 1;
		pendingChains = 0;
		// With slides on, handleRelease already reset the chick before the slide began, so it is
		// not reset again here.
		if (!options[2]) {
			chick.reset();
		}
	}
	private void saveOnExit() {
		saveSettings();
	}
	/**
	 * True when every created egg is free (state -1), including when none exist. updateResult
	 * counts its idle time only then.
	 */
	private boolean allEggsSettled() {
		for (int tt = 0; tt < 128; tt++) {
			if (eggs[tt] == null) {
				break;
			}
			if (eggs[tt].state != -1) {
				return false;
			}
		}
		return true;
	}
	/**
	 * Returns the first free slot, creating a BoardPiece at the first null slot if no earlier slot
	 * is free. Returns -1 when all 128 exist and are in use; drawBoard then clears the cell
	 * without creating an egg.
	 */
	private int acquireEgg() {
		int sel = -1;
		for (int tt = 0; tt < 128; tt++) {
			if (eggs[tt] == null) {
				eggs[tt] = new BoardPiece();
				eggs[tt].engine = this;
				sel = tt;
				break;
			}
			if (eggs[tt].state == -1) {
				sel = tt;
				break;
			}
		}
		return sel;
	}
	private void resetEggs() {
		for (int tt = 0; tt < 128; tt++) {
			if (eggs[tt] == null) {
				break;
			}
			eggs[tt].reset();
		}
	}
	private void exitDemo() {
		resetEggs();
	}
	/**
	 * Leaving the main scene stops the game music, frees every egg and stores scores. needSetup
	 * makes the title branch of onDrawFrame start the title music again.
	 */
	private void exitMain() {
		stopMusic();
		resetEggs();
		saveHighScores();
		needSetup = true;
	}
	/**
	 * Also zeroes the chain display counters, so no leftover chain count shows on the title.
	 */
	private void exitResult() {
		resetEggs();
		saveHighScores();
		needSetup = true;
		pendingCount = 0;
		timer = 0;
		comboDisplay = 0;
		comboTimer = 0;
	}
	
	/**
	 * Draws the best score for the current difficulty, the current score and difficulty labels.
	 */
	private void drawScorePanel() {
		canvas.drawRegion(40,78,104,22,707,620,0,0);
		canvas.drawRegion(152,73,209,34,670,290,0,1);
		drawScore(193,78,highScores[difficulty],1);
		if (difficulty == 0) {
			canvas.drawRegion(73,131,71,22,740,420,0,0);
			canvas.drawRegion(210,168,60,23,730,330,0,0);
		} else if (difficulty == 1) {
			canvas.drawRegion(73,131,71,22,740,450,0,0);
		} else {
			canvas.drawRegion(73,131,71,22,740,480,0,0);
			canvas.drawRegion(212,168,60,23,730,380,0,0);
		}
		canvas.drawRegion(152,125,209,34,670,330,0,1);
		drawScore(193,130,score,2);
		// Outside the title, the best score is raised to the running score as it is drawn, so
		// saveHighScores stores it without a separate check. Only index 1 is persisted.
		if (scene != SCENE_TITLE) {
			if (score > highScores[difficulty]) {
				highScores[difficulty] = score;
			}
		}
	}
	
	/**
	 * Draws the stack of pending chain blocks at x 358, each 10 px above the previous one from y
	 * 505. For 120 frames after the last addScore the whole stack stays drawn.
	 */
	private void drawCombo() {
		if (inMenu) {
			return;
		}
			
		timer += frameScale;
		if (timer > 120) {
			// comboTimer is set back to 60 on each frame while blocks drain, so drawTimer keeps
			// the chain number visible for 60 frames after the stack empties.
			if (pendingCount > 0) {
				comboDisplay = pendingCount;
				comboTimer = 60;
			}
			// After 120 frames one block disappears every two frames, starting from the bottom.
			// With pendingCount 5 and timer 124, dd starts at 3, so blocks 3 to 5 remain. At timer
			// 130 (120 + 5 * 2) the stack is gone and the counter resets.
			for (int dd = (int)((timer - 120) / 2) + 1; dd <= pendingCount; dd++) {
				int effectFrame = dd - 1;
				if (effectFrame > 20) {
					effectFrame = 20;
				}
				canvas.drawBlock(358,505 - (dd - 1) * 10, effectFrame);
			}
			if (scene == SCENE_DEMO) {
				if (pendingCount > 0) {
					canvas.drawRegion(307,490,70,16,310,500,0,0);
				}
			}
			if (timer >= 120 + pendingCount * 2) {
				timer = 0;
				if (scene == SCENE_DEMO) {
					// In the demo, the next pattern loads only after a chain has actually drained
					// and no slide is running.
					if (transition == 0) {						
						if (pendingCount > 0) {
							advancePattern();
						}
					}
				}
				pendingCount = 0;
			}
		} else if (pendingCount > 0) {
			for (int tt = 1; tt <= pendingCount; tt++) {
				int effectFrame = tt - 1;
				if (effectFrame > 20) {
					effectFrame = 20;
				}
				canvas.drawBlock(358,505 - (tt - 1) * 10, effectFrame);
			}
			if (scene == SCENE_DEMO) {
				canvas.drawRegion(307,490,70,16,310,500,0,0);
			}
		}
	}
	
	/**
	 * Draws the chain counter. In the main scene it shows comboDisplay while comboTimer is
	 * running; in the result scene it shows maxCombo. Both subtract one, so a count of 1 draws
	 * nothing through drawNumber.
	 */
	private void drawTimer() {
		if (scene != SCENE_DEMO) {
			canvas.drawRegion(381,73,60,84,960,546,0,1);
		}
		if (scene == SCENE_MAIN) {
			if (comboTimer > 0) {
				comboTimer -= frameScale;
				int xp = 100;
				// Counts above 21 draw extra digits in drawNumber, so the whole group is lifted 10
				// px.
				if (comboDisplay - 1 > 20) {
					xp -= 10;
				}
				
				int cfr = (int)animPos;
				canvas.drawAnim(395,xp,8,7,cfr);
				drawNumber(382,xp + 16 + bobOffsets[cfr],comboDisplay - 1);
			} else {
				int xp = 100;
				int cfr = (int)animPos;
				canvas.drawAnim(395,xp,8,7,cfr);
			}
		} else if (scene == SCENE_RESULT) {
			if (maxCombo > 1) {
				int xp = 100;
				if (maxCombo - 1 > 20) {
					xp -= 10;
				}
				
				int cfr = (int)animPos;
				canvas.drawAnim(395,xp,8,7,cfr);
				drawNumber(381,xp + 16 + bobOffsets[cfr],maxCombo - 1);
			} else {
				int xp = 100;
				int cfr = (int)animPos;
				canvas.drawAnim(395,xp,8,7,cfr);
			}
		}
	}
	/**
	 * Per-frame board pass. It animates marked cells, converts finished ones into eggs with their
	 * score, drops unsupported cells a row, and resolves new runs once nothing moves. While
	 * inMenu, only the pause label is drawn and no board state changes.
	 */
	private void drawBoard() {
		// Rows at or above k are not drawn during a cell's animation; the demo board hides
		// everything down to row 11.
		int k = 2;
		if (scene == SCENE_DEMO) {
			canvas.drawRegion(0,473,480,14,0,760,0,0);
			canvas.drawRegion(0,681,480,14,0,780,0,0);
			canvas.drawRegion(0,487,14,194,700,410,0,0);
			canvas.drawRegion(466,487,14,194,720,410,0,0);
			canvas.drawRegion(14,487,452,194,14,607,0,1);
			k = 11;
		} else {
			// The top strip fills whatever height exceeds 800 px; with screenHeight 854 it is 54
			// px tall. The second setScrollY shifts later board drawing by that excess plus 120
			// and scrollTarget.
			canvas.setScrollY((int)scrollTarget);
			canvas.drawRegion(0,0,480,screenHeight - 800,480,148 - (screenHeight - 800),0,1);
			canvas.drawRegion(0,screenHeight - 800,480,800,0,0,0,1);
			canvas.setScrollY((screenHeight - 800) + 120 + (int)scrollTarget);
			if (!inMenu) {
				if (scene == SCENE_MAIN) {
					canvas.drawRegion(400,(selected == 12 ? 1 : 0),80,70,600,410,0,0);
				}
			}
		}

		if (inMenu) {
			canvas.drawRegion(97,397,103,24,840,990,0,1);
		} else {
			// wobbleFrame steps roughly every six frames. It climbs 1 to 15, jumps from 16 back to
			// 8 and counts down, then bounces at 1. calcSpriteFrame shows values above 7 as frame
			// 0.
			tickCounter += frameScale;
			if ((int)tickCounter > 6) {
				tickCounter -= 6;
				wobbleFrame += wobbleDir;
				if (wobbleFrame < 1) {
					wobbleDir = 1;
					wobbleFrame = 1;
				} else if (wobbleFrame > 15) {
					wobbleDir = -1;
					wobbleFrame = 8;
				}
			}
			// At 16.7 ms per frame this adds about 0.19, so the five-frame cycle repeats about
			// every 26 frames.
			animPos += 0.023f * (averageFrameTime / 2);
			for (; (int)animPos >= 5; ) {
				animPos -= 5;
			}
			// maxRows becomes the largest number of unmarked orthogonal neighbours that match any
			// cell awaiting egg conversion. Each new egg gets budget = maxRows * 200.
			int maxRows = 0;
			// only the first chain started in this pass starts the falling sound
			boolean emitFx = true;
			for (int pp = 0; pp < 16; pp++) {
				for (int o2 = 0; o2 < 6; o2++) {
					if (pieceFlags[o2][pp] != 0 && pieces[o2][pp] == 0) {
						pieceFlags[o2][pp] = 0;
						pieceAnim[o2][pp] = 0;
						pieceTimerGrid[o2][pp] = 0;
					}
					// bt is the kind stored as kind * 100. Kinds 7 and 8 match any unmarked
					// neighbour of kind 1 to 8; other kinds match only their own kind.
					if (pieces[o2][pp] >= 100) {
						int bt = pieces[o2][pp] / 100;
						int rowC = 0;
						if (o2 > 0) {
							boolean match = false;
							if ((pieces[o2 - 1][pp] == bt) && (pieceFlags[o2 - 1][pp] == 0)) {
								match = true;
							} else if (((bt == 8) || (bt == 7)) && (pieces[o2 - 1][pp] > 0) && (pieces[o2 - 1][pp] <= 8) && (pieceFlags[o2 - 1][pp] == 0)) {
								match = true;
							}
							if (match) {
								rowC++;
							}
						}
						if (pp > 0) {
							boolean match = false;
							if ((pieces[o2][pp - 1] == bt) && (pieceFlags[o2][pp - 1] == 0)) {
								match = true;
							} else if (((bt == 8) || (bt == 7)) && (pieces[o2][pp - 1] > 0) && (pieces[o2][pp - 1] <= 8) && (pieceFlags[o2][pp - 1] == 0)) {
								match = true;
							}
							if (match) {
								rowC++;
							}
						}
						// The neighbour at pp + 1 can be row 16, whose 9 never matches kinds 1 to
						// 8.
						if (pp < 16) {
							boolean match = false;
							if ((pieces[o2][pp + 1] == bt) && (pieceFlags[o2][pp + 1] == 0)) {
								match = true;
							} else if (((bt == 8) || (bt == 7)) && (pieces[o2][pp + 1] > 0) && (pieces[o2][pp + 1] <= 8) && (pieceFlags[o2][pp + 1] == 0)) {
								match = true;
							}
							if (match) {
								rowC++;
							}
						}
						if (o2 < 6) {
							boolean match = false;
							if ((pieces[o2 + 1][pp] == bt) && (pieceFlags[o2 + 1][pp] == 0)) {
								match = true;
							} else if (((bt == 8) || (bt == 7)) && (pieces[o2 + 1][pp] > 0) && (pieces[o2 + 1][pp] <= 8) && (pieceFlags[o2 + 1][pp] == 0)) {
								match = true;
							}
							if (match) {
								rowC++;
							}
						}
						if (rowC > maxRows) {
							maxRows = rowC;
						}
					}
				}
			}

			for (int pp = 0; pp < 16; pp++) {
				for (int o2 = 0; o2 < 6; o2++) {
					int pc = pieces[o2][pp];
					// Marked pieces play a 60-frame animation; unmarked ones are drawn still below
					// row 2.
					if (pc > 0 && pc <= 8) {
						if (pieceFlags[o2][pp] > 0) {
							pieceAnim[o2][pp] += frameScale;
							// At 60 frames the cell becomes kind * 100. The next pass of the
							// second loop, in a later frame, turns it into an egg.
							if (pieceAnim[o2][pp] >= 60) {

								pieceFlags[o2][pp] = 0;
								pieceAnim[o2][pp] = 0;
								pieces[o2][pp] *= 100;
								
								canvas.drawAnim(o2 * 32 + 51,(pp - 3) * 32 + 201,pc,1,0);
								
							} else if (pp > k) {
								// For the first 12 frames the sprite alternates with an effect
								// overlay whenever bit 4 of the frame count is set: frames 4 to 7
								// and 12 show the overlay.
								if (pieceAnim[o2][pp] <= 12) {
									if (((int)pieceAnim[o2][pp] & 4) == 4) {
										canvas.drawAnim(o2 * 32 + 51 - 16,(pp - 3) * 32 + 201 - 28,pc,8,(int)(pieceAnim[o2][pp] / 6));
									} else {
										canvas.drawSprite(o2 * 32 + 51,(pp - 3) * 32 + 201,pc,calcSpriteFrame(o2,pp));
									}
								} else {
									// The piece rises and sinks back. At frame 13 the offset is 2
									// - 3 = -1; at frame 36 it is 6 - 3 = 3. After 36 it is 9 -
									// (frame / 6): 3 at frame 37, falling to 0 at frame 59.
									if (pieceAnim[o2][pp] <= 36) {
										canvas.drawAnim(o2 * 32 + 51,(pp - 3) * 32 + 201 - ((int)(pieceAnim[o2][pp] / 6) - 3),pc,1,((int)(pieceAnim[o2][pp] / 6)) % 2);
									} else {
										canvas.drawAnim(o2 * 32 + 51,(pp - 3) * 32 + 201 - (9 - (int)(pieceAnim[o2][pp] / 6)),pc,1,((int)(pieceAnim[o2][pp] / 6)) % 2);
									}
									canvas.drawAnim(o2 * 32 + 51 - 16,(pp - 3) * 32 + 201 - 28,pc,8,(int)(pieceAnim[o2][pp] / 6));
								}
							}
						} else if (pp > 2) {
							canvas.drawSprite(o2 * 32 + 51,(pp - 3) * 32 + 201,pc,calcSpriteFrame(o2,pp));
						}
					} else if (pc >= 100) {
						
						// A cell holding kind * 100 becomes an egg at its screen position. Its
						// score comes from pieceTimerGrid, and its first moves come from matching
						// neighbours.
						int efk = pc / 100;
						int li = acquireEgg();
						if (li != -1) {
							eggs[li].column = o2; 
							eggs[li].row = pp ;
							eggs[li].velX = 0; 
							eggs[li].velY = 0;
							eggs[li].posX = o2 * 32 + 51; 
							eggs[li].posY = (pp - 3) * 32 + 201;
							// adj indexes scoreSteps. With chainCount 1, markChain stores 2, so
							// adj is 1 and 10 points are added. A special code is replaced by the
							// index that yields its own value and sets bonusKind.
							int adj = pieceTimerGrid[o2][pp] - 1;
							if (adj == 20000) {
								eggs[li].bonusKind = 1;
								adj = 17;
							}
							if (adj == 5000) {
								eggs[li].bonusKind = 2;
								adj = 15;
							}
							if (adj == 50000) {
								eggs[li].bonusKind = 3;
								adj = 20;
							}
							if (adj == 10000) {
								eggs[li].bonusKind = 4;
								adj = 16;
							}
							if (adj > 20) {
								adj = 20;
							}
							// Cells flagged with timer 0 give adj -1 and add no score.
							if (adj >= 0) {
								score += scoreSteps[adj];
								// The cap keeps the score within the nine digit positions that
								// drawScore draws.
								if (score > 999999999) {
									score = 999999999;
								}
							}
							
							eggs[li].kind = efk;
							eggs[li].moveIndex = -1;
							
							// Each matching neighbour appends a direction: 0 left, 1 up, 2 down, 3
							// right. Each also sets a start frame, so when several match the last
							// one checked wins. Unlike the maxRows pass, a neighbour holding 7 or
							// 8 matches any egg kind here.
							if (o2 > 0) {
								boolean ok = false;
								if (((pieces[o2 - 1][pp] == efk) || (pieces[o2 - 1][pp] == 8) || (pieces[o2 - 1][pp] == 7)) && (pieceFlags[o2 - 1][pp] == 0)) {
									ok = true;
								}else if (((efk == 8) || (efk == 7)) && (pieces[o2 - 1][pp] > 0) && (pieces[o2 - 1][pp] <= 8) && (pieceFlags[o2 - 1][pp] == 0)) {
									ok = true;
								}
								if (ok) {
									eggs[li].moveIndex++;
									eggs[li].moves[eggs[li].moveIndex] = 0;

									eggs[li].frameNo = 6;
									eggs[li].frameCount = 3;
									eggs[li].frameTime = 0;
									playSound(2);
								}
							}
							if (pp > 0) {
								boolean ok = false;
								if (((pieces[o2][pp - 1] == efk) || (pieces[o2][pp - 1] == 8) || (pieces[o2][pp - 1] == 7)) && (pieceFlags[o2][pp - 1] == 0)) {
									ok = true;
								} else if (((efk == 8) || (efk == 7)) && (pieces[o2][pp - 1] > 0) && (pieces[o2][pp - 1] <= 8) && (pieceFlags[o2][pp - 1] == 0)) {
									ok = true;
								}
								if (ok) {
									eggs[li].moveIndex++;
									eggs[li].moves[eggs[li].moveIndex] = 1;

									eggs[li].frameNo = 4;
									eggs[li].frameCount = 3;
									eggs[li].frameTime = 0;
									playSound(2);
								}
							}
							if (pp < 16) {
								boolean ok = false;
								if (((pieces[o2][pp + 1] == efk) || (pieces[o2][pp + 1] == 8) || (pieces[o2][pp + 1] == 7)) && (pieceFlags[o2][pp + 1] == 0)) {
									ok = true;
								} else if (((efk == 8) || (efk == 7)) && (pieces[o2][pp + 1] > 0) && (pieces[o2][pp + 1] <= 8) && (pieceFlags[o2][pp + 1] == 0)) {
									ok = true;
								}
								if (ok) {
									eggs[li].moveIndex++;
									eggs[li].moves[eggs[li].moveIndex] = 2;
									eggs[li].frameNo = 5;
									eggs[li].frameCount = 3;
									eggs[li].frameTime = 0;
									playSound(2);
								}
							}
							if (o2 < 6) {
								boolean ok = false;
								if (((pieces[o2 + 1][pp] == efk) || (pieces[o2 + 1][pp] == 8) || (pieces[o2 + 1][pp] == 7)) && (pieceFlags[o2 + 1][pp] == 0)) {
									ok = true;
								} else if (((efk == 8) || (efk == 7)) && (pieces[o2 + 1][pp] > 0) && (pieces[o2 + 1][pp] <= 8) && (pieceFlags[o2 + 1][pp] == 0)) {
									ok = true;
								}
								if (ok) {
									eggs[li].moveIndex++;
									eggs[li].moves[eggs[li].moveIndex] = 3;
									eggs[li].frameNo = 3;
									eggs[li].frameCount = 3;
									eggs[li].frameTime = 0;
									playSound(2);
								}
							}

							// An egg with a move enters state 1 and is counted in pendingChains.
							// The neighbour in its last recorded direction is marked with timer
							// chainCount - 1 and plays its own animation, which continues the
							// chain. Each direction was recorded only after its bounds check, so
							// the indices stay in range.
							if (eggs[li].moveIndex >= 0) {
								eggs[li].state = 1;
								pendingChains++;
								if (eggs[li].moves[eggs[li].moveIndex] == 0) {
									pieceFlags[o2 - 1][pp] = 1;
									pieceTimerGrid[o2 - 1][pp] = chainCount - 1;
								} else if (eggs[li].moves[eggs[li].moveIndex] == 1) {
									if (pp > 0) {
										pieceFlags[o2][pp - 1] = 1;
										pieceTimerGrid[o2][pp - 1] = chainCount - 1;
									}
								} else if (eggs[li].moves[eggs[li].moveIndex] == 2) {
									pieceFlags[o2][pp + 1] = 1;
									pieceTimerGrid[o2][pp + 1] = chainCount - 1;
								} else {
									pieceFlags[o2 + 1][pp] = 1;
									pieceTimerGrid[o2 + 1][pp] = chainCount - 1;
								}
								if (emitFx) {
									playFall();
								}
								emitFx = false;
								eggs[li].frameSpeed = 0.06f;
							} else {
								eggs[li].state = 0;
								eggs[li].frameNo = 1;
								eggs[li].frameCount = 2;
								eggs[li].frameSpeed = 0.03f;
								eggs[li].frameTime = 0;
							}
							eggs[li].budget = maxRows * 200;
							eggs[li].looping = true;
						}
						// The cell is cleared even when the pool was full and no egg was created.
						pieceTimerGrid[o2][pp] = 0;
						pieces[o2][pp] = 0;
					}
				}
			}

			if (cooldown > 0) {
				cooldown--;
			}
			// Gravity runs only when nothing is marked, awaiting conversion or moving as an egg.
			// Each scan from row 15 up moves every column's cells above a gap down one row, so a
			// tall gap closes over several frames.
			if (allBlocksPlaced()) {
				boolean settled = false;
				
				for (int pp = 15; pp >= 1; pp--) {
					for (int o2 = 0; o2 < 6; o2++) {
						if ((pieces[o2][pp] == 0) && (pieces[o2][pp - 1] != 0)) {
							for (int yy = pp; yy >= 1; yy--) {
								pieces[o2][yy] = pieces[o2][yy - 1];
								pieceFlags[o2][yy] = pieceFlags[o2][yy - 1];
								pieceAnim[o2][yy] = pieceAnim[o2][yy - 1];
								pieceTimerGrid[o2][yy] = pieceTimerGrid[o2][yy - 1];
							}
							settled = true;
							pieces[o2][0] = 0;
							pieceFlags[o2][0] = 0;
							pieceAnim[o2][0] = 0;
							pieceTimerGrid[o2][0] = 0;
						}
					}
				}
				// The landing sound repeats at most once per 10 frames, because cooldown counts
				// down once per drawBoard pass.
				if (settled && (cooldown == 0)) {
					playSound(4);
					cooldown = 10;
				}

				// grounded stays true only when no nonzero cell sits above an empty one. The break
				// leaves only the column loop. occCount is read only when grounded stayed true, in
				// which case no break happened and the count covers rows 1 to 15.
				int occCount = 0;
				boolean grounded = true;
				for (int pp = 15; pp >= 1; pp--) {
					for (int o2 = 0; o2 < 6; o2++) {
						if (pieces[o2][pp] != 0) {
							occCount++;
						}
						if ((pieces[o2][pp] == 0) && (pieces[o2][pp - 1] != 0)) {
							grounded = false;
							break;
						}
					}
				}
				// advancePattern sets stageTimer to 120, which holds off resolving a freshly
				// loaded demo pattern for 120 frames.
				if (scene == SCENE_DEMO) {
					if (stageTimer > 0) {
						grounded = false;
					}
				}
				if (grounded) {
					resolveChains();
					if (pendingScene == 0) {						
						if (scene == SCENE_MAIN) {
							// When rows 1 to 15 are empty after a resolve pass, each egg holding a
							// bonus other than the 20000 one adds 20000 more once, takes that
							// bonus, and starts the combo sprite.
							if (occCount == 0) {
								for (int dd = 0; dd < 128; dd++) {
									if (eggs[dd] == null) {
										break;
									}
									if (eggs[dd].bonusKind > 1) {
										score += 20000;
										if (score > 999999999) {
											score = 999999999;
										}
										eggs[dd].bonusKind = 1;
										combo.start();
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Draws the title screen: logo, sliding sprite, best score and best chain for difficulty 1.
	 * The start, ranking and options buttons drop a pixel when selected is 1, 3 or 4, the ids
	 * handleTouch gives them.
	 */
	private void drawMainMenu() {
		canvas.drawRegion(27,70,426,260,480,545,0,1);
		canvas.drawRegion(55,307,144,43,840,915,0,1);
		drawScroller(averageFrameTime / 2,307);
		canvas.drawRegion(74,387,8,50,480,380,0,1);
		canvas.drawRegion(82,387,331,50,587,380,0,1);
		canvas.drawRegion(74,437,8,16,480,528,0,1);
		canvas.drawRegion(82,437,331,16,587,528,0,1);
		drawScore(95,414,highScores[1],1);
		if (bestChains[1] > 0) {
			drawNumber(296,420,bestChains[1] - 1);
		}
		int yy = 640;
		if (selected == 1) {
			yy += 1;
		}
		canvas.drawRegion(139,yy,201,105,635,915,0,1);
		yy = 505;
		if (selected == 3) {
			yy += 1;
		}
		canvas.drawRegion(100,yy,130,105,365,805,0,1);
		yy = 505;
		if (selected == 4) {
			yy += 1;
		}
		canvas.drawRegion(250,yy,130,105,500,805,0,1);
	}
	/**
	 * Draws the options screen: four rows of paired buttons 100 px apart from y 178. The left
	 * button's id is row * 2 and the right one's is row * 2 + 1, matching handleTouch.
	 */
	private void drawTitleMenu() {
		canvas.drawRegion(138,100,216,52,0,360,0,0);
		canvas.drawRegion(25,200,90,25,0,415,0,0);
		canvas.drawRegion(25,300,90,25,0,445,0,0);
		canvas.drawRegion(25,400,125,25,0,475,0,0);
		canvas.drawRegion(25,500,95,25,0,535,0,0);
		for (int oo = 0; oo < 4; oo++) {
			// When the option is on, the two button backgrounds swap, so the highlighted one marks
			// the current value. Row 3 uses a wider label image.
			if (options[oo]) {
				int yy = 178 + (oo * 100);
				if (selected == oo * 2) {
					yy += 1;
				}
				canvas.drawRegion(170,yy,130,70,0,645,0, 0);
				if (oo == 3) {
					canvas.drawRegion(213,yy + 18,43,34,135,720,0, 0);
				} else {
					canvas.drawRegion(218,yy + 25,33,19, 0,720,0, 0);
				}
				yy = 178 + (oo * 100);
				if (selected == oo * 2 + 1) {
					yy += 1;
				}
				canvas.drawRegion(320,yy,130,70,130,645,0, 0);
				if (oo == 3) {
					canvas.drawRegion(363,yy + 18,44,34,180,720,0, 0);
				} else {
					canvas.drawRegion(363,yy + 25,44,19,35,720,0, 0);
				}
			} else {
				int yy = 178 + (oo * 100);
				if (selected == oo * 2) {
					yy += 1;
				}
				canvas.drawRegion(170,yy,130,70,130,645,0, 0);
				if (oo == 3) {
					canvas.drawRegion(213,yy + 18,43,34,135,720,0, 0);
				} else {
					canvas.drawRegion(218,yy + 25,33,19, 0,720,0, 0);
				}
				yy = 178 + (oo * 100);
				if (selected == oo * 2 + 1) {
					yy += 1;
				}
				canvas.drawRegion(320,yy,130,70,0,645,0, 0);
				if (oo == 3) {
					canvas.drawRegion(363,yy + 18,44,34,180,720,0, 0);
				} else {
					canvas.drawRegion(363,yy + 25,44,19,35,720,0, 0);
				}
			}
		}
		// The back button sits 175 px above the bottom, so it follows screenHeight.
		int yy = screenHeight - 175;
		if (selected == 10) {
			yy += 1;
		}
		canvas.drawRegion(180,yy,121,61,265,650,0, 0);
		canvas.drawRegion(214,yy + 21,52,19,80,720,0, 0);
	}
	
	/**
	 * Loads the next demo pattern, wrapping from 5 back to 0. initDemo sets patternIndex to -1 so
	 * the first call loads pattern 0. Cells outside columns 3 to 5 of rows 13 to 15 are not
	 * touched.
	 */
	private void advancePattern() {
		patternIndex += 1;
		if (patternIndex > 5) {
			patternIndex = 0;
		}
		for (int oo = 0; oo < 9; oo++) {
			pieces[oo % 3 + 3][oo / 3 + 13] = patternTable[patternIndex][oo];
		}
		stageTimer = 120;
	}
	
	/**
	 * Draws the demo scene. It shows a fixed legend of sprites, then runs the same update and
	 * board pass as the game on the demo pattern. Captions for the current pattern come from the
	 * menu tables. onDrawFrame also calls it during the title-to-demo slide, with scene
	 * temporarily set to DEMO.
	 */
	private void drawRanking() {
		canvas.drawRegion(180,70,125,52,220,360,0,0);
		canvas.drawRegion(179,128,122,26,350,360,0,0);
		canvas.drawRegion(78,205,37,25,130,410,0,0);
		canvas.drawRegion(54,239,55,35,220,450,0,0);
		canvas.drawRegion(177,205,37,25,130,440,0,0);
		canvas.drawRegion(182,239,60,38,220,490,0,0);
		canvas.drawRegion(134,285,26,35,130,470,0,0);
		canvas.drawRegion(120,330,60,38,220,530,0,0);
		canvas.drawRegion(329,185,58,75,315,415,0,0);
		canvas.drawRegion(340,288,40,22,220,570,0,0);
		canvas.drawSprite(130,170,1,0);
		canvas.drawSprite(130,202,2,0);
		canvas.drawSprite(130,234,3,0);
		canvas.drawSprite(293,170,4,0);
		canvas.drawSprite(293,202,5,0);
		canvas.drawSprite(293,234,6,0);
		canvas.drawSprite(393,170,6,0);
		canvas.drawSprite(393,202,4,0);
		canvas.drawSprite(393,234,5,0);
		canvas.drawRegion(208,426,64,26,220,410,0,0);
		updateAll(averageFrameTime);
		updateSprites();
		
		// Draws the board 20 px higher than in the game.
		canvas.setScrollY(-20);
		drawBoard();
		
		if (pendingScene == 0) {
			if (transition == 0) {
				drawEggs();
			}
		}
		
		canvas.drawRegionEx(300,580,62,82,911,806,1);
		drawCombo();
		
		canvas.setScrollY(0);
		
		// Captions are skipped while the demo is sliding in.
		if (transition != SCENE_DEMO) {
			for (int oo = 0; oo < 4; oo++) {
				int idx;
				if (japanese) {
					idx = menuIndexJa[patternIndex][oo];
				} else {
					idx = menuIndexEn[patternIndex][oo];
				}
				if (idx != -1) {
					if (japanese) {
						canvas.drawRegion(58,oo * 32 + 476,menuRectsJa[idx][2],menuRectsJa[idx][3],
								menuRectsJa[idx][0],menuRectsJa[idx][1],0,0);
					} else {
						canvas.drawRegion(58,oo * 32 + 476,menuRectsEn[idx][2],menuRectsEn[idx][3],
								menuRectsEn[idx][0],menuRectsEn[idx][1],0,0);
					}
				}
			}
		}
		
		// stageTimer is the resolve hold set by advancePattern; it counts down here every frame.
		if (stageTimer > 0) {
			stageTimer -= frameScale;
		}
		
		int yy = selected == 10 ? 1 : 0;
		canvas.drawRegion(180,690,121,61,265,650,0,0);
		canvas.drawRegion(214,yy + 711,52,19,80,720,0,0);
	}

	/**
	 * Draws the main scene. Updates and eggs are skipped while the pause menu is open, so the
	 * board freezes. The pause menu draws two buttons that drop a pixel for selected 0 and 1.
	 */
	private void drawGameFrame() {
		
		if (!inMenu) {
			updateAll(averageFrameTime);
			updateSprites();
		}
		
		drawBoard();
		drawTimer();
		if (inMenu) {
			canvas.setScrollY(screenHeight - 800 + (int)scrollTarget);
			int you = 480;
			canvas.drawRegion(0,680,you,120,you,148,0,1);
			int oy = 0;
			int py = 0;
			if (selected == 0) {
				oy = 1;
			}
			if (selected == 1) {
				py = 1;
			}
			canvas.drawRegion(250,oy + 710,100,61,920,380,0,1);
			canvas.drawRegion(360,py + 710,100,61,920,450,0,1);
			
			if (japanese) {
				canvas.drawRegion(20,730,196,22,490,330,0,0);
				canvas.drawRegion(282,oy + 731,37,19,920,290,0,1);
				canvas.drawRegion(383,py + 731,53,18,970,290,0,1);
			} else {
				canvas.drawRegion(20,731,166,20,490,360,0,0);
				canvas.drawRegion(279,oy + 732,41,17,920,320,0,1);
				canvas.drawRegion(394,py + 732,32,17,970,320,0,1);
			}
			
			canvas.setScrollY((screenHeight - 800) + 120 + (int)scrollTarget);
			combo.draw(canvas);
		} else {
			if (pendingScene == 0) {						
				drawEggs();
			}
		}
		
		drawCombo();
		if (!inMenu) {			
			canvas.drawRegionEx(300,580,62,82,911,806,1);
		}
		
		canvas.drawRegion(0,72,290,128,0,192,0,1);
		drawScorePanel();
		
		// The guide sprite is also drawn during the slide into the main scene.
		if ((scene == SCENE_MAIN) || (scene == SCENE_RESULT) || (transition == SCENE_MAIN)) {
			guide.draw(canvas);
		}
		
		canvas.setScrollY(0);
	}
	/**
	 * True while the title music still needs starting. The title branch of onDrawFrame starts it
	 * once and clears the flag; leaving the main or result scene sets it again.
	 */
	private boolean needSetup = true;
	/**
	 * Per-frame result scene. It animates the remaining cells into eggs and, after timerLeft
	 * expires or 600 frames of rest, returns to the title with a slide or directly.
	 */
	private void updateResult() {
		
		// timerLeft is a 30-frame delay armed by the button branch below; the return fires on the
		// frame it reaches zero.
		if (timerLeft > 0) {
			timerLeft -= frameScale;
			if (timerLeft <= 0) {
				if (options[2]) {
					transition = SCENE_TITLE;
					setTransition(10);
				} else {			
					changeScene(SCENE_TITLE);
				}
			}
		}
		
		if (xButtonPressed) {
			if ((!finishBlocked) && (!finishDeferred)) {
				if ((hasBonus) && (hasCharge)) {
					timerLeft = 30;
					xButtonPressed = false;
				} else {				
					xButtonPressed = false;
					resultDone = true;
				}
			}
		}
		
		updateAll(averageFrameTime);
		updateSprites();
		drawBoard();
		drawTimer();
		drawEggs();
		
		canvas.drawRegion(56,397,184,28,840,960,0,1);
		drawCombo();
		
		canvas.drawRegion(299,579,64,84,910,805,0,1);
		
		// stageTimer only grows while every egg is free, so the 600-frame wait (10 s at 60 fps)
		// starts after the last egg settles.
		if (allEggsSettled()) {
			stageTimer += frameScale;
		}
		
		if (xButtonPressed) {
			stageTimer = 0;
		}
		
		if (stageTimer > 600) {
			if (options[2]) {
				hasBonus = false;
				hasCharge = false;
				transition = SCENE_TITLE;
				setTransition(10);
			} else {
				changeScene(SCENE_TITLE);
			}
		}
		
		canvas.drawRegion(0,72,290,128,0,192,0,1);
		drawScorePanel();
		
		if ((scene == SCENE_MAIN) || (scene == SCENE_RESULT) || (transition == SCENE_MAIN)) {
			guide.draw(canvas);
		}
		
		canvas.setScrollY(0);
	}
	/**
	 * True when allBlocksPlaced holds and every egg still in use has bounce set. handleTouch lets
	 * the result screen be dismissed only then.
	 */
	private boolean canFinish() {
		boolean all = allBlocksPlaced();
		if (all) {
			for (int dd = 0; dd < 128; dd++) {
				if (eggs[dd] == null) {
					break;
				}
				if (eggs[dd].state != -1) {
					if (!eggs[dd].bounce) {
						return false;
					}
				}
			}
		}
		return all;
	}
	/**
	 * Counts addBonus calls; every fifth sets bonusReady.
	 */
	private int scoreTick;
	/**
	 * Reset to true at the start of each updateAll, so playCue sounds at most once between two
	 * updates.
	 */
	private boolean needCue;  
	private boolean hasBonus;
	private boolean hasCharge;
	private boolean xButtonPressed;
	private boolean finishBlocked;
	private boolean finishDeferred;
	/**
	 * Calls reset on eggs whose done flag is set, returning them to the pool.
	 */
	private void updateSprites() {
		for (int dd = 0; dd < 128; dd++) {
			if (eggs[dd] == null) {
				break;
			}
			if (eggs[dd].done) {
				eggs[dd].reset();
			}
		}
	}
	/**
	 * Draws eggs in use, then the sprites. The chick is drawn only in the main scene or while
	 * sliding into it.
	 */
	private void drawEggs() {
		for (int dd = 0; dd < 128; dd++) {
			if (eggs[dd] == null) {
				break;
			}
			if (eggs[dd].state == -1) {
				continue;
			}
			eggs[dd].draw(canvas);
		}
		if ((scene == SCENE_MAIN) || (scene == SCENE_RESULT) || (transition == SCENE_MAIN)) {
			if ((scene == SCENE_MAIN) || (transition == SCENE_MAIN)) {
				chick.draw(canvas);
			}
			combo.draw(canvas);
			bonus.draw(canvas);
		}
	}
	private boolean resultDone;
	private int     comboDisplay;
	private int     comboTimer;
	
	/**
	 * Raised by drawBoard for each egg started in state 1 and lowered by finishChain. explodeEggs
	 * waits until it is not above zero, and allBlocksPlaced zeroes it while eggs are moving.
	 */
	private int     pendingChains;
	
	
	private void stopMusic() {
		releaseMusic();
	}
	/**
	 * Creates two players of the same track for the loop thread. The caller must have released the
	 * previous ones, or startMusicLoop skips and the new players stay idle.
	 */
	private void startMusic() {
		musicPlayers = new MediaPlayer[] {
			MediaPlayer.create(context,R.raw.bgm),MediaPlayer.create(context,R.raw.bgm)
		};
		startMusicLoop();
	}
	
	private boolean mouseDown;
	/**
	 * Remaining frames that a flick keeps DROP set; onDrawFrame counts it down and clears DROP
	 * when it reaches zero.
	 */
	private float       flickSpeed;
	private int     dragStartX;
	private int     dragStartY;
	private int     pressX;
	private int     pressY;
	private long    pressTime;
	private int     selectedSlider;
	/**
	 * Clamped to 0 to 360 by handleDrag and handleRelease while selectedSlider is not -1.
	 */
	private int     sliderPos;
	private int     sliderOffset;
	private int     sliderBase;

	/**
	 * Advances the sprites and every egg in use. dt is the frame length in ms and the sprites get
	 * half of it, while the chick gets frameScale. Only the main and result scenes update the
	 * sprites.
	 */
	private void updateAll(float dt) {
		float half = dt / 2.0f;
		
		needCue = true;
		if ((scene == SCENE_MAIN) || (scene == SCENE_RESULT)) {
			if (scene == SCENE_MAIN) {
				chick.update(frameScale);
			}
			combo.update(half);
			bonus.update(half);
			guide.update(half);
		}
		for (int dd = 0; dd < 128; dd++) {
			if (eggs[dd] == null) {
				break;
			}
			if (eggs[dd].state == -1) {
				continue;
			}
			eggs[dd].update(half);
		}
	}

	/**
	 * Draws the animated sprite on the title screen. While sliding into the main scene slideX
	 * follows scrollX but never moves left. When leaving the result scene it is placed at scrollX
	 * + 480, not below 213. animLength must be above zero here; setTransition sets it to 2, 5 or
	 * 6.
	 */
	private void drawScroller(float dt, int yy) {
		if (transition == SCENE_MAIN) {
			if (scrollX > slideX) {
				slideX = scrollX;
			}
		} else if ((scene == SCENE_RESULT) && (transition == SCENE_TITLE)) {
			slideX = scrollX + 480;
			if (slideX < 213) {
				slideX = 213;
			}
		}
		animPos += animSpeed * dt;
		while ((int)animPos >= animLength) {
			animPos -= animLength;
		}
		canvas.drawAnim(slideX,yy,1,rowSprite,(int)animPos);
		if (rowSprite == 7) {
			canvas.drawRegion(slideX - 9,yy + 15 + bobOffsets[(int)animPos],52,12,770,230,0,0);
		}
	}
	
	/**
	 * Draws dg right-aligned in nine 16-px digit slots, then a 0 in a tenth slot. The first
	 * character of the 10-wide field is skipped, and padding spaces draw nothing. For example,
	 * 1234 fills the last four slots and the extra 0 makes it read 12340. A score of 0 shows only
	 * that trailing 0.
	 */
	private  void drawScore(int xp,int yy,int dg,int ss) {	
		String ds = String.format("%1$10d",dg);
		for (int tt = 1; tt < ds.length(); tt++) {
			int dd = ds.charAt(tt);
			if (dg > 0) {
				if ((dd >= 48) && (dd <= 57)) {
					
					dd -= 48;
					canvas.drawDigit(xp,yy,dd,ss);
				}
			}
			xp += 16;
		}
		canvas.drawDigit(xp,yy,0,ss);
	}
	
	private void startTitleBgm() {
		musicPlayers = new MediaPlayer[] {
			MediaPlayer.create(context,R.raw.title),MediaPlayer.create(context,R.raw.title)
		};
		startMusicLoop();
	}
	
	/**
	 * Needs soundPool created by onStart; otherwise loadSound leaves soundIds unchanged.
	 */
	private void loadAllSounds() {
		for (int dd = 0; dd < 9; dd++) {
			loadSound(dd);
		}
		sfxPlaying = false;
	}
	private void unloadAllSounds() {
		for (int dd = 0; dd < 9; dd++) {
			unloadSound(dd);
		}
	}
	
	/**
	 * Draws a count as a block image. Values 0 to 20 use that block frame. Larger values draw
	 * frame 20 with st - 19 as one or two digits beside it: 25 draws a 6 and 35 draws 1 and 6.
	 * Negative values draw nothing, so callers pass count minus one. The title-type scenes shift
	 * the digits and the block left by 19 px.
	 */
	private void drawNumber(int xp,int yy,int st) {
		if (st < 0) {
			return;
		}
		if (st > 20) {
			int om = st - 20 + 1;
			int po;
			int wi;
			if ((scene != SCENE_TITLE) && (scene != SCENE_OPTIONS) && (scene != SCENE_DEMO)) {
				po = 20;
				wi = 10;
			} else {
				po = -3;
				wi = 62;
				xp -= 19 ;
			}
			if (om < 10) {
				yy -= 3;
				if (scene != SCENE_TITLE) {
					xp += 3 ;
				}
				canvas.drawRegion(xp + wi,yy + po + 1,19,22,644,290,0,1);
				canvas.drawDigit(xp + wi + 19,yy + po,om % 10,0);
				if (scene != SCENE_TITLE) {
					xp -= 3 ;
				}
				yy += 3;
			} else {
				yy -= 3;
				if (scene != SCENE_TITLE) {
					xp -= 7 ;
				}
				canvas.drawRegion(xp + wi,yy + po + 1,19,22,644,290,0,1);
				canvas.drawDigit(xp + wi + 19,yy + po,om / 10,0);
				canvas.drawDigit(xp + wi + 19 + 16,yy + po,om % 10,0);
				if (scene != SCENE_TITLE) {
					xp += 7 ;
				}
				yy += 3;
			}
			st = 20;
		}
		canvas.drawBlock(xp,yy,st);
	}
	

	/**
	 * Marks the cell at (xp, yy) and the following cells in direction dir that hold the same kind
	 * or a 7, stopping at the board edge or the first other value. Each marked cell gets timer
	 * chainCount + 1. That becomes 20001 when the start kind is 8, and 5001 when isLongChain
	 * accepts the run; 5001 wins when both apply.
	 */
	private  void markChain(int xp,int yy,int dir,int length) {
		int ef = pieces[xp][yy];
		
		pieceFlags[xp][yy] = 1;
		pieceAnim[xp][yy] = 0;
		pieceTimerGrid[xp][yy] = chainCount + 1;
		
		if (ef == 8) {
			pieceTimerGrid[xp][yy] = 20001;
		}
		boolean cb = isLongChain(xp,yy,dir,length);
		if (cb) {
			pieceTimerGrid[xp][yy] = 5001;
		}
		for ( ;; ) {
			xp += dirDx[dir];
			yy += dirDy[dir];
			if ((xp < 0) || (xp >= 6) || (yy < 0) || (yy >= 16)) {
				break;
			}	
			if ((ef == pieces[xp][yy]) || (pieces[xp][yy] == 7)) {
				pieceFlags[xp][yy] = 1;
				pieceAnim[xp][yy] = 0;
				pieceTimerGrid[xp][yy] = chainCount + 1;

				if (ef == 8) {
					pieceTimerGrid[xp][yy] = 20001;
				}
				if (cb) {
					pieceTimerGrid[xp][yy] = 5001;
				}
			} else {
				break;
			}
		}
	}
	
	
	/**
	 * Counts the start cell plus the cells that follow in direction dir and match its kind or are
	 * 7. A start cell of 7 therefore counts only 7s. resolveChains marks a run once this reaches
	 * 3.
	 */
	private  int countChain(int xp,int yy,int dir) {
		int count = 1;
		int ef = pieces[xp][yy];
		for (;;) {
			xp += dirDx[dir];
			yy += dirDy[dir];
			if ((xp < 0) || (xp >= 6) || (yy < 0) || (yy >= 16)) {
				return count;
			}
			// A cell counts only when the cell below it is filled and not awaiting egg conversion,
			// so a cell still falling or resting on a vanishing cell ends the run. The start
			// cell's own support is not checked.
			if (pieces[xp][yy + 1] == 0) {
				return count;
			}
			if (pieces[xp][yy + 1] >= 100) {
				return count;
			}
			if ((ef == pieces[xp][yy]) || (pieces[xp][yy] == 7)) {
				count++;
			} else {
				break;
			}
		}
		return count;
	}
	
	/**
	 * Returns true only when length is 5 or more, the start cell is not a 7, and the next length -
	 * 1 cells are exactly the start kind. Unlike in countChain, a 7 inside the run breaks it.
	 */
	private boolean isLongChain(int xp,int yy,int dir,int length) {
		boolean ok = false;
		if (length >= 5) {
			int ef = pieces[xp][yy];
			if (ef == 7) {
				return false;
			}
			// With length 5, the loop checks the next four cells.
			for (; length > 1; length--) {
				xp += dirDx[dir];
				yy += dirDy[dir];
				if ((xp < 0) || (xp >= 6) || (yy < 0) || (yy >= 16)) {
					return false;
				}
				if (ef != pieces[xp][yy]) {
					return false;
				}
			}
			ok = true;
		}
		return ok;
	}
	
	/**
	 * Sprite frame for a cell. On difficulty 0 and 1, a 7, or a cell with any of its eight
	 * neighbours holding the same kind or a 7, takes the shared wobbleFrame; others get 0.
	 * Difficulty 2 always gets 0. The checks at x + 1 and y + 1 read column 6 and row 16, which
	 * exist in the arrays.
	 */
	private int calcSpriteFrame(int xx, int yy) {
		int fr = 0;
		
		int ef = pieces[xx][yy];
		if(ef!=0){			
			if (difficulty < 2) {
				fr = ef == 7 ? wobbleFrame : 0;
				if (xx > 0) {
					if (pieces[xx - 1][yy] == ef || pieces[xx - 1][yy] == 7) {
						fr = wobbleFrame;
					}
					if (yy > 0) {
						if (pieces[xx - 1][yy - 1] == ef || pieces[xx-1][yy-1]==7) {
							fr = wobbleFrame;
						}
					}
					if (yy < 16) {
						if (pieces[xx - 1][yy + 1] == ef || pieces[xx-1][yy+1]==7) {
							fr = wobbleFrame;
						}
					}
				}
				if (yy > 0) {
					if (pieces[xx][yy - 1] == ef || pieces[xx][yy-1]==7) {
						fr = wobbleFrame;
					}
					if (xx > 0) {
						if (pieces[xx - 1][yy - 1] == ef || pieces[xx-1][yy-1]==7) {
							fr = wobbleFrame;
						}
					}
					if (xx < 6) {
						if (pieces[xx + 1][yy - 1] == ef || pieces[xx+1][yy-1]==7) {
							fr = wobbleFrame;
						}
					}
				}
				if (yy < 16) {
					if (pieces[xx][yy + 1] == ef || pieces[xx][yy+1]==7) {
						fr = wobbleFrame;
					}
					if (xx > 0) {
						if (pieces[xx - 1][yy + 1] == ef || pieces[xx-1][yy+1]==7) {
							fr = wobbleFrame;
						}
					}
					if (xx < 6) {
						if (pieces[xx + 1][yy + 1] == ef || pieces[xx+1][yy+1]==7) {
							fr = wobbleFrame;
						}
					}
				}
				if(xx<6){
					if (pieces[xx + 1][yy] == ef || pieces[xx+1][yy]==7) {
						fr = wobbleFrame;
					}
					if (yy > 0) {
						if (pieces[xx + 1][yy - 1] == ef || pieces[xx+1][yy-1]==7) {
							fr = wobbleFrame;
						}
					}
					if (yy < 16) {
						if (pieces[xx + 1][yy + 1] == ef || pieces[xx+1][yy+1]==7) {
							fr = wobbleFrame;
						}
					}
				}
				// wobbleFrame runs up to 15, so values 8 to 15 show as frame 0.
				if(fr>7){
					fr = 0;
				}
			}
			
		}else{
			fr = 0;
		}
		
		return fr;
	}

	
	/**
	 * Order matters: exitScene reads the old scene, then scene switches and its setup runs. The
	 * input flags, scroll and transition are reset last. Code that calls this mid-frame keeps
	 * drawing with the new scene's state.
	 */
	private void changeScene(int n) {
		exitScene();
		prevInput = 0;
		inputFlags = 0;
		scene = n;
		if (scene == SCENE_TITLE) {
			initMenu();
		} else if (scene == SCENE_OPTIONS) {
			initOptions();
		} else if (scene == SCENE_DEMO) {
			initDemo();
		} else if (scene == SCENE_MAIN) {
			resetGame();
		} else if (scene == SCENE_RESULT) {
			startBoard();
		}
		scrollX = 0;
		scrollY = 0;
		transition = 0;
		canvas.setScroll(0,0);
	}
	/**
	 * Picks the title sprite row and its cycle: row 1 loops over 2 frames, row 7 over 5 frames at
	 * a slower speed, and any other row over 6. The sprite restarts at frame 0 and x 213.
	 */
	private void setTransition(int row) {
		rowSprite = row;
		animSpeed = 0.03f;
		if (row == 1) {
			animLength = 2;
		} else if (row == 7) {
			animLength = 5;
			animSpeed = 0.023f;
		} else {
			animLength = 6;
		}
		animPos = 0;
		slideX = 213;
	}
	private void loadSound(int index) {
		if (soundPool != null) {
			soundIds[index] = soundPool.load(context,soundRes[index],1);
		}
	}
	private void unloadSound(int index) {
		if (soundPool != null) {		
			soundPool.unload(soundIds[index]);
		}
	}
	
	/**
	 * Tiles the background in 94-px strips down to screenHeight, then draws the remainder. For
	 * example, 854 gives nine strips ending at 846 and an 8-px strip.
	 */
	private void drawBackground() {
		int rr = screenHeight;
		int yy = 0;
		for ( ; rr >= 94; ) {
			canvas.drawRegion(0,yy,480,94,480,0,0,1);
			rr -= 94;
			yy += 94;
		}
		canvas.drawRegion(0,yy,480,rr,480,0,0,1);
	}
	
	
	/**
	 * Title setup: clears the board and the slide state and starts the row-7 sprite cycle.
	 */
	private void initMenu() {
		inMenu = false;
		stageTimer = 0;
		selected = -1;
		scrollX = 0;
		scrollY = 0;
		transition = 0;
		setTransition(7);
		scrollTarget = 0;
		clearBoard();
	}
	private void initOptions() {
		selected = -1;
		selectedSlider = -1;
	}
	/**
	 * Demo setup: clears the board, loads pattern 0 with its 120-frame hold, and restarts the
	 * wobble cycle.
	 */
	private void initDemo() {
		clearBoard();
		patternIndex = -1;
		advancePattern();
		tickCounter = 0;
		wobbleFrame = 1;
		wobbleDir = 1;
		selected = -1;
		selectedSlider = -1;
		resultMode = false;
	}
	/**
	 * Empties columns 0 to 5 of rows 0 to 15 and sets row 16 to 9, so gravity and countChain treat
	 * row 16 as a filled floor.
	 */
	private void clearBoard() {
		for (int yy = 0; yy < 16; yy++) {
			for (int xx = 0; xx < 6; xx++) {
				pieces[xx][yy] = 0;
				pieceOwnerGrid[xx][yy] = 0;
				pieceFlags[xx][yy] = 0;
				pieceTimerGrid[xx][yy] = 0;
				pieceAnim[xx][yy] = 0.0f;
			}
		}
		for (int xx = 0; xx < 6; xx++) {
			pieces[xx][16] = 9;
		}
	}
	
	/**
	 * Reads key bindings and settings from default preferences. A missing key gives its zone's own
	 * index or true. Needs the Context from attach.
	 */
	public void loadSettings() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		for(int kk=0;kk<4;kk++){
			keyBinds[kk] = sp.getInt("b" + kk,kk);
		}
		options[0] = sp.getBoolean("sound",true);
		options[1] = sp.getBoolean("bgm",true);
		options[3] = sp.getBoolean("rotate",true);
		options[4] = sp.getBoolean("button",true);
		options[2] = sp.getBoolean("effect",true);
		
	}
	
	/**
	 * Adds the score for the next step of the current chain. After more than 120 frames since the
	 * last call the chain restarts at 0, and steps past 20 keep scoring scoreSteps[20]. For
	 * example, pendingCount 2 adds 20 and becomes 3; kind 7 adds 2 more. Resetting timer keeps the
	 * stack in drawCombo fully drawn.
	 */
	public void addScore(int kind) {
		int li = 20;
		if (timer > 120) {
			pendingCount = 0;
		}
		if (pendingCount <= 20) {
			li = pendingCount;
		}
		score += scoreSteps[li];
		if (score > 999999999) {
			score = 999999999;
		}
		pendingCount++;
		if (kind == 7) {
			pendingCount += 2;
		}
		if (pendingCount > maxCombo) {
			maxCombo = pendingCount;
		}
		if (scene != SCENE_DEMO) {
			if (pendingCount > bestChains[difficulty]) {
				bestChains[difficulty] = pendingCount;
			}	
		}
		timer = 0;
		playSound(7);
	}
	
	/**
	 * In the main scene, with no button pressed, a downward drag over 36 px sets DROP. Failing
	 * that and while DROP is clear, a sideways drag over 36 px sets LEFT or RIGHT. Each trigger
	 * moves the drag origin to the current point, so a move from x 100 to 140 steps right once and
	 * the next step needs x above 176.
	 */
	public void handleDrag(int xp, int yy) {
		xp -= canvas.offsetX;
		yy -= (touchOffsetY + canvas.offsetY);
		if (scene == SCENE_MAIN) {
			if (selected == -1) {
				if ((yy - dragStartY) > 36) {
					inputFlags |= INPUT_DROP;
					dragStartY = yy;
					dragStartX = xp;
					mouseDown = false;
				} else if ((inputFlags & INPUT_DROP) == 0) { 
					int dx = xp - dragStartX;
					if (dx > 36) {
						inputFlags |= INPUT_RIGHT;
						dragStartY = yy;
						dragStartX = xp;
						slideReady = false;
						movedSideways = true;
						mouseDown = false;
					} else if (dx < -36) {
						inputFlags |= INPUT_LEFT;
						dragStartY = yy;
						dragStartX = xp;
						slideReady = false;
						movedSideways = true;
						mouseDown = false;
					}
				}
			}
		} else if (scene == SCENE_OPTIONS) {
			if (selectedSlider != -1) {
				sliderPos = xp - sliderOffset + sliderBase;
				if (sliderPos < 0) {
					sliderPos = 0;
				}
				if (sliderPos > 360) {
					sliderPos = 360;
				}
			}
		}
	}
	
	/**
	 * Marks a cell from outside with timer chainCount - 1, the same code drawBoard gives cells
	 * flagged by an egg.
	 */
	public void setCell(int column,int row,int flag) {
		pieceFlags[column][row] = flag;
		pieceTimerGrid[column][row] = chainCount - 1;
	}
	
	/**
	 * Must run before onStart and any preference access, since loading sounds and settings needs
	 * this Context.
	 */
	public void attach(Context context) {
		this.context = context;
		loadSettings();
		loadHighScores();
	}
	/**
	 * Per-frame entry point. It measures the frame, applies the one-frame input reset, and
	 * dispatches on scene. Queued scene changes and the flick timer are handled after drawing, and
	 * nothing but timing runs while paused.
	 */
	public void onDrawFrame(GL10 gl) {
		long ct = System.currentTimeMillis();
		frameTimes[frameIndex++] = ct - startTime;
		if (frameIndex >= 20) {
			frameIndex = 0;
		}
		if (frameSamples < 20) {
			frameSamples++;
		}
		averageFrameTime = 0;
		for (int tt = 0; tt < frameSamples; tt++) {
			averageFrameTime += frameTimes[tt];
		}
		// frameSamples is at least 1 here, so the mean never divides by zero. If 20 frames average
		// 33.3 ms, frameScale is 2.0.
		averageFrameTime /= frameSamples;
		frameScale = averageFrameTime / 16.666666f;
		
		startTime = ct;
		if (!paused) {
			// prevInput takes the full set of flags before LEFT, RIGHT and TAP are cleared. Those
			// three last only one frame, while DROP stays set until a release clears it or
			// flickSpeed runs out.
			prevInput = inputFlags;
			inputFlags &= ~(INPUT_LEFT|INPUT_RIGHT|INPUT_TAP);
			viewTop = canvas.viewTop;
			if (scene == SCENE_TITLE) {
				canvas.setScroll(0,0);
				drawBackground();
				// The title itself scrolls only for slides to options or the demo. On the slide
				// into the game, the title stays put and the game frame covers it from the left.
				if ((transition != 0) && (transition != SCENE_MAIN)) {
					canvas.setScroll(scrollX,scrollY);
				}
				drawMainMenu();
				if (transition == SCENE_OPTIONS) {
					canvas.setScrollX(scrollX + 480);
					drawTitleMenu();
					scrollX -= SCROLL_SPEED * frameScale;
					if (scrollX < -480) {
						// transition holds the target scene, so it is passed straight to
						// changeScene when the slide ends. At 20 px per sixtieth of a second, a 480
						// px slide takes about 24 frames.
						changeScene(transition);
					}
				} else if (transition == SCENE_DEMO) {
					canvas.setScrollX(scrollX + 480);
					// drawRanking branches on scene, so scene is set to DEMO for the call and put
					// back afterwards.
					scene = SCENE_DEMO;
					drawRanking();
					scene = SCENE_TITLE;
					scrollX -= SCROLL_SPEED * frameScale;
					if (scrollX < -480) {
						changeScene(transition);
					}
				} else if (transition == SCENE_MAIN) {
					// The game frame starts 480 px to the left and stops at 0, while scrollX runs
					// on to 500 before the switch.
					int ox = scrollX - 480;
					if (ox > 0) {
						ox = 0;
					}
					scrollTarget = viewTop;
					canvas.setScrollX(ox);
					drawGameFrame();
					scrollX += SCROLL_SPEED * frameScale;
					if (scrollX > 500) {
						changeScene(transition);
					}
				}
				if (needSetup) {
					needSetup = false;
					startTitleBgm();
				}
			} else if (scene == SCENE_OPTIONS) {
				canvas.setScroll(0,0);
				drawBackground();
				if (transition != 0) {
					canvas.setScrollX(scrollX);
				}
				drawTitleMenu();
				if (transition == SCENE_TITLE) {
					canvas.setScrollX(scrollX - 480);
					drawMainMenu();
					scrollX += SCROLL_SPEED * frameScale;
					if (scrollX >= 480) {
						changeScene(transition);
					}
				}
			} else if (scene == SCENE_DEMO) {
				canvas.setScroll(0,0);
				drawBackground();
				if (transition != 0) {
					canvas.setScrollX(scrollX);
				}
				drawRanking();
				if (transition == SCENE_TITLE) {
					canvas.setScrollX(scrollX - 480);
					drawMainMenu();
					scrollX += SCROLL_SPEED * frameScale;
					if (scrollX >= 480) {
						changeScene(transition);
					}
				}
			} else if (scene == SCENE_MAIN) {
				if (transition == SCENE_TITLE) {
					canvas.setScrollX(0);
					drawBackground();
					// drawMainMenu reads scene, so the title state is faked for it and restored
					// before the game frame is drawn.
					scene = SCENE_TITLE;
					drawMainMenu();
					scene = SCENE_MAIN;
					canvas.setScrollX(scrollX);
				}
				drawGameFrame();
				if (transition == SCENE_TITLE) {
					scrollX -= SCROLL_SPEED * frameScale;
					if (scrollX < -480) {
						changeScene(transition);
					}
				}
			} else if (scene == SCENE_RESULT) {
				if (transition == SCENE_TITLE) {
					canvas.setScrollX(0);
					drawBackground();
					scene = SCENE_TITLE;
					drawMainMenu();
					scene = SCENE_RESULT;
					canvas.setScrollX(scrollX);
				}
				updateResult();
				if (transition == SCENE_TITLE) {
					scrollX -= SCROLL_SPEED * frameScale;
					if (scrollX <= -480) {
						changeScene(transition);
					}
				}
			} 
			// requestQuit only queues the result scene; it is applied here after the frame is
			// drawn.
			if (pendingScene != 0) {
				changeScene(pendingScene);
				pendingScene = 0;
			}
			if (flickSpeed > 0) {
				flickSpeed -= frameScale;
				if (flickSpeed <= 0) {
					inputFlags &= ~INPUT_DROP;
				}
			}
		}
	}
	/**
	 * Only difficulty 1's best score and best chain are stored and loaded.
	 */
	public void loadHighScores() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		highScores[1] = sp.getInt("s1",0);
		bestChains[1] = sp.getInt("p1",0);

	}
	/**
	 * Plays a loaded effect once at full volume when sound effects are on and the pool exists.
	 */
	public void playSound(int index) {
		if (options[0]) {
			if (soundPool != null) {			
				soundPool.play(soundIds[index],1,1,0,0,1);
			}
		}
	}
	
	/**
	 * Records a press. Coordinates are shifted by the canvas offsets and tested against button
	 * areas through toScreenX and toScreenY. In the main scene a press either hits the bottom
	 * strip, the menu button or the pause buttons, or starts a drag tracked by handleDrag and
	 * handleRelease.
	 */
	public void handleTouch(int xp, int yy) {
		xp -= canvas.offsetX;
		yy -= (touchOffsetY + canvas.offsetY);
		if (scene == SCENE_TITLE) {
			selected = -1;
			if ((xp >= canvas.toScreenX(139)) && (xp <= canvas.toScreenX(339)) && (yy >= canvas.toScreenY(640)) && (yy <= canvas.toScreenY(745))) {
				selected = 1;
			}
			if ((yy >= canvas.toScreenY(505)) && (yy <= canvas.toScreenY(610))) {
				if ((xp >= canvas.toScreenX(100)) && (xp < canvas.toScreenX(230))) {
					selected = 3;
				} else if ((xp >= canvas.toScreenX(250)) && (xp < canvas.toScreenX(380))) {
					selected = 4;
				}
			}
		} else if (scene == SCENE_OPTIONS) {
			selected = -1;
			for (int yi = 0; yi < 4; yi++) {
				if ((yy >= canvas.toScreenY(178 + (yi * 100))) && (yy <= canvas.toScreenY(178 + (yi * 100) + 70))) {
					for (int xi = 0; xi < 2; xi++) {
						if ((xp >= canvas.toScreenX(170 + (xi * 150))) && (xp <= canvas.toScreenX(170 + (xi * 150) + 130))) {
							selected = xi + (yi * 2);
							break;
						}
					}
				}
			}
			if ((xp >= canvas.toScreenX(180)) && (xp <= canvas.toScreenX(300)) && (yy >= canvas.toScreenY(screenHeight - 175)) && (yy <= canvas.toScreenY(screenHeight - 175 + 70))) {
				selected = 20;
			}
		} else if (scene == SCENE_DEMO) {
			if ((xp >= canvas.toScreenX(180)) && (xp <= canvas.toScreenX(300)) && (yy >= canvas.toScreenY(screenHeight - 155)) && (yy <= canvas.toScreenY(screenHeight - 155 + 70))) {
				selected = 10;
			}
		} else if (scene == SCENE_MAIN) {
			int xv = 400;
			int yv = canvas.viewTop + 170;
			if (inMenu) {
				if ((yy >= canvas.toScreenY(canvas.getViewHeight() - 75)) && (yy < canvas.toScreenY(canvas.getViewHeight() - 75 + 70))) {
					if ((xp >= canvas.toScreenX(250)) && (xp < canvas.toScreenX(350))) {
						selected = 10;
					} else if ((xp >= canvas.toScreenX(360)) && (xp < canvas.toScreenX(460))) {
						selected = 11;
					}
				}
			} else {
				if (options[4]) {
					// The bottom 120 px are split into four 120-px zones, and keyBinds picks each
					// zone's action. The early return keeps such a press from starting a drag.
					if ((yy >= canvas.toScreenY(screenHeight - 120)) && (yy < canvas.toScreenY(screenHeight))) {
						if (xp < canvas.toScreenX(120)) {
							selected = keyBinds[0];
						} else if (xp < canvas.toScreenX(240)) {
							selected = keyBinds[1];
						} else if (xp < canvas.toScreenX(360)) {
							selected = keyBinds[2];
						} else {
							selected = keyBinds[3];
						}
						if (selected == 0) {
							inputFlags |= INPUT_LEFT;
							slideReady = false;
						} else if (selected == 1) {
							inputFlags |= INPUT_RIGHT;
							slideReady = false;
						} else if (selected == 2) {
							inputFlags |= INPUT_DROP;
						} else {
							inputFlags |= INPUT_TAP;
							slideReady = false;
						}
						return;
					}
				}
				if (!inMenu) {
					// The menu button is 80 px wide at x 400 and 70 px tall from viewTop + 170;
					// handleRelease opens the pause menu for it.
					if ((xp >= canvas.toScreenX(xv)) && (xp < canvas.toScreenX(xv + 80))) {
						if (yy >= canvas.toScreenY(yv)) {
							yv += 70;
							if (yy <= canvas.toScreenY(yv)) {
								selected = 12;
								return;
							}
						}
					}
				}
				// Start of a possible drag or flick. pressTime and pressX/Y let handleRelease tell
				// a held tap from a downward flick.
				dragStartX = xp;
				dragStartY = yy;
				pressX = xp;
				pressY = yy;
				pressTime = System.currentTimeMillis();
				mouseDown = true;
				movedSideways = false;
				selectedSlider = -1;
				selected = -1;
			}
		} else if (scene == SCENE_RESULT) {
			// The result screen accepts a dismiss press only once canFinish is true.
			if (canFinish()) {
				selected = 10;
			}
		}
	}
	
	/**
	 * Writes the same keys loadSettings reads; commit writes synchronously.
	 */
	public void saveSettings() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor se = sp.edit();
		for(int kk=0;kk<4;kk++){		
			se.putInt("b" + kk,keyBinds[kk]);
		}
		se.putBoolean("sound",options[0]);
		se.putBoolean("bgm",options[1]);
		se.putBoolean("rotate",options[3]);
		se.putBoolean("button",options[4]);
		se.putBoolean("effect",options[2]);
		se.commit();
	}

	public void stopSound(int index) {
		if (soundPool != null) {			
			soundPool.stop(soundIds[index]);
		}
	}
	
	/**
	 * Acts on the button pressed in handleTouch and clears selected. It returns true only for
	 * title id 5, and handleTouch does not produce that id.
	 */
	public boolean handleRelease(int xp, int yy) {
		boolean result = false;
		xp -= canvas.offsetX;
		yy -= (touchOffsetY + canvas.offsetY);
		if (scene == SCENE_TITLE) {
			if (selected != -1) {
				if (selected == 5) {
					playSound(8);
					result = true;
				} else if (selected == 4) {
					playSound(8);
					if (options[2]) {
						transition = SCENE_OPTIONS;
						setTransition(10);
					} else {
						changeScene(SCENE_OPTIONS);
					}
				} else if (selected == 3) {
					playSound(8);
					if (options[2]) {
						transition = SCENE_DEMO;
						setTransition(10);
					} else {
						changeScene(SCENE_DEMO);
					}
				} else {
					playSound(8);
					// On the title, handleTouch produces only 1 for this branch, so the chosen
					// difficulty is 1.
					difficulty = selected;
					if (options[2]) {
						setTransition(2);
						transition = SCENE_MAIN;
						chick.reset();
					} else {
						changeScene(SCENE_MAIN);
					}
				}
			}
		} else if (scene == SCENE_OPTIONS) {
			if (selectedSlider != -1) {
				sliderPos = xp;
				if (sliderPos < 0) {
					sliderPos = 0;
				}
				if (sliderPos > 360) {
					sliderPos = 360;
				}
				selectedSlider = -1;
			} else if (selected != -1) {
				if (selected == 20) {
					playSound(8);
					if (options[2]) {
						transition = SCENE_TITLE;
						setTransition(2);
					} else {
						changeScene(SCENE_TITLE);
					}
				} else if (selected < 12) {
					playSound(8);
					// Even ids turn the row's option on and odd ids turn it off; for example id 3
					// sets options[1] to false.
					options[selected / 2] = (selected & 1) == 0;
					// Row 1 is background music, so turning it on restarts the title track at once
					// and turning it off just stops it.
					if ((selected / 2) == 1) {
						stopMusic();
						if ((selected & 1) == 0) {
							startTitleBgm();
						}
					}
				}
			}
		} else if (scene == SCENE_DEMO) {
			if (selected == 10) {
				playSound(8);
				if (options[2]) {
					transition = SCENE_TITLE;
					setTransition(2);
				} else {
					changeScene(SCENE_TITLE);
				}
			}
		} else if (scene == SCENE_MAIN) {
			if (inMenu) {
				if (selected == 10) {
					playSound(8);
					startMusic();
					inMenu = false;
				} else if (selected == 11) {
					playSound(8);
					
					if (options[2]) {
						transition = SCENE_TITLE;
						setTransition(10);
					} else {
						changeScene(SCENE_TITLE);
					}
				}
				// Leaving or using the pause menu drops all input so nothing carries into play.
				inputFlags = 0;
			} else if (selected == -1) {
				// A press held longer than 40 ms with no drag is a tap. Otherwise a release that
				// moved mostly downward is a flick, and flickSpeed is its distance over time in 30
				// ms units. For example, 120 px in 300 ms gives 12, which keeps DROP set for about
				// 12 units.
				if (mouseDown && (System.currentTimeMillis() - pressTime > 40)) {
					inputFlags = INPUT_TAP;
					slideReady = false;
				} else if ((yy > pressY) && (Math.abs(xp - pressX) < Math.abs(yy - pressY)) && (!movedSideways)) {
					flickSpeed = (yy - pressY) / ((System.currentTimeMillis() - pressTime) / 30.0f);
					inputFlags |= INPUT_DROP;
					slideReady = true;
				} else {
					inputFlags &= ~INPUT_DROP;
					slideReady = false;
				}
			} else {
				// Any strip button, DROP included, is released here, so DROP lasts only while the
				// finger is down.
				inputFlags &= ~INPUT_DROP;
				if (selected == 12) {
					playSound(8);
					stopMusic();
					stopFall();
					inMenu = true;
				}
			}
			selected = -1;
		} else if (scene == SCENE_RESULT) {
			if (selected == 10) {
				playSound(8);
				if (options[2]) {
					transition = SCENE_TITLE;
					setTransition(10);
				} else {
					changeScene(SCENE_TITLE);
				}
			}
		}
		selected = -1;
		return result;
	}
	/**
	 * Stores difficulty 1's best score and best chain.
	 */
	public void saveHighScores() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor se = sp.edit();
		se.putInt("s1",highScores[1]);
		se.putInt("p1",bestChains[1]);
		se.commit();
	}
	
	/**
	 * Pauses frame updates and releases the music players and the sound pool; onStart must rebuild
	 * the pool before any sound plays.
	 */
	public void onStop() {
		paused = true;
		stopMusic();
		stopFall();
		unloadAllSounds();
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
	}
	/**
	 * Recreates the pool with up to nine streams and reloads every effect. A running game resumes
	 * into the pause menu; its music restarts only when the player resumes. Title music restarts
	 * here unless needSetup lets onDrawFrame start it.
	 */
	public void onStart() {
		soundPool = new SoundPool(9,AudioManager.STREAM_MUSIC,0);
		loadAllSounds();
		if (scene == SCENE_MAIN) {		
			inMenu = true;
		} else if ((scene != SCENE_RESULT) && (!needSetup)) {
			startTitleBgm();
		}
		startTime = System.currentTimeMillis();
		paused = false;
	}
	
	 /**
	  * Scans every filled cell in all eight directions and marks each run of 3 or more. It returns
	  * whether any run was found, and raises chainCount when one was. A run is met from both ends,
	  * so one line of three adds 6 to total.
	  */
	 public boolean resolveChains() {
		boolean flag = false;
		int total = 0;
		for (int yy = 0; yy < 16; yy++) {
			for (int xx = 0; xx < 6; xx++) {
				if (pieces[xx][yy] == 0) {
					continue;
				}
				for (int dd = 0; dd < 8; dd++) {
					int cn = countChain(xx,yy,dd);
					if (cn >= 3) {
						markChain(xx,yy,dd,cn);
						total += cn;
						flag = true;
					}
				}
			}
		}
		// Cells that got 10001 earn 10000 each. It takes at least 9 distinct marked cells with a
		// positive timer, not just a total of 9, and codes of 5000 and above are kept.
		if (total >= 9) {
			int dd = 0;
			for (int yy = 0; yy < 16; yy++) {
				for (int xx = 0; xx < 6; xx++) {
					if (pieceFlags[xx][yy] == 1) {
						if (pieceTimerGrid[xx][yy] > 0) {							
							dd++;
						}
					}
				}
			}
			if (dd >= 9) {
				for (int yy = 0; yy < 16; yy++) {
					for (int xx = 0; xx < 6; xx++) {
						if (pieceFlags[xx][yy] == 1) {
							if (pieceTimerGrid[xx][yy] > 0) {
								if (pieceTimerGrid[xx][yy] < 5000) {
									pieceTimerGrid[xx][yy] = 10001;
								}
							}
						}
					}
				}
			}
		}
		// If every filled cell of rows 0 to 15 now has a timer, the board will empty. In the main
		// scene, every marked cell then gets 50001.
		if (flag) {
			boolean ok = true;
			for (int yy = 0; yy < 16; yy++) {
				for (int xx = 0; xx < 6; xx++) {
					if (pieces[xx][yy] != 0) {
						if (pieceTimerGrid[xx][yy] == 0) {
							ok = false;
							break;
						}
					}
				}
			}
			if (ok) {
				if (scene == SCENE_MAIN) {
					for (int yy = 0; yy < 16; yy++) {
						for (int xx = 0; xx < 6; xx++) {
							if (pieceFlags[xx][yy] == 1) {
								if (pieceTimerGrid[xx][yy] > 0) {									
									pieceTimerGrid[xx][yy] = 50001;
								}
							}
						}
					}
				}
			}
			chainCount++;
			playSound(2);
		}
		return flag;
	}
	/**
	 * False while a cell is marked or awaiting egg conversion, or while an egg is in state 0 or 1.
	 * The egg case also zeroes pendingChains, so calling this to test has that effect.
	 */
	public boolean allBlocksPlaced() {
		for (int yy = 0; yy < 16; yy++) {
			for (int xx = 0; xx < 6; xx++) {
				if (pieceFlags[xx][yy] != 0) {
					return false;
				}
				if (pieces[xx][yy] >= 100) {
					return false;
				}
			}
		}
		for (int dd = 0; dd < 128; dd++) {
			if (eggs[dd] == null) {
				break;
			}
			if ((eggs[dd].state == 1) || (eggs[dd].state == 0)) {
				pendingChains = 0;
				return false;
			}
		}
		return true;
	}
	/**
	 * Called once an egg in state 1 finishes; explodeEggs waits for the count to reach zero.
	 */
	public void finishChain() {
		pendingChains--;
	}
	/**
	 * Once no egg chains remain, stops the fall loop. Every waiting egg (state 0) then moves to
	 * state 2 with a downward speed of 0.2 and a two-frame loop.
	 */
	public void explodeEggs() {
		if (pendingChains > 0) {
			return;
		}
		pendingChains = 0;
		stopFall();
		for (int dd = 0; dd < 128; dd++) {
			if (eggs[dd] == null) {
				break;
			}
			if (eggs[dd].state == 0) {
				eggs[dd].state = 2;
				eggs[dd].velX = 0.0f;
				eggs[dd].velY = 0.2f;
				eggs[dd].frameNo = 1;
				eggs[dd].frameCount = 2;
				eggs[dd].looping = true;
				eggs[dd].frameSpeed = 0.03f;
				eggs[dd].frameTime = 0;
			}
		}
	}
	/**
	 * Queues the result scene for the end of the current frame. Returns false if it is already
	 * shown or queued.
	 */
	public boolean requestQuit() {
		boolean ok;
		if ((scene != SCENE_RESULT) && (pendingScene != SCENE_RESULT)) {
			pendingScene = SCENE_RESULT;
			ok = true;
		} else {
			ok = false;
		}
		return ok;
	}
	/**
	 * chainCount 1 makes the next run's cells get timer 2, worth 10 points each.
	 */
	public void resetChain() {
		chainCount = 1;
		cooldown = 0;
	}
	public void startCombo() {
		combo.start();
	}
	public void stopCombo() {
		combo.stop();
	}
	/**
	 * Ends a flick and a held DROP at once.
	 */
	public void cancelDrag() {
		inputFlags &= ~INPUT_DROP;
		flickSpeed = 0.0f;
		slideReady = false;
	}
	/**
	 * Adds 1000, capped at nine digits. Every fifth call sets bonusReady, which resetGame clears.
	 */
	public void addBonus() {
		score += 1000;
		if (score > 999999999) {
			score = 999999999;
		}
		bonus.start();
		scoreTick++;
		if (scoreTick >= 5) {
			scoreTick = 0;
			bonusReady = true;
		}
	}
	public void playCue() {
		if (needCue) {
			needCue = false;
			playSound(5);
		}
	}
	/**
	 * Starts effect 1 looping (SoundPool loop -1) and keeps its stream id. sfxPlaying stops a
	 * second call from starting another loop until stopFall runs.
	 */
	public void playFall() {
		if (options[0]) {
			if (!sfxPlaying) {
				if (soundPool != null) {				
					sfxStreamId = soundPool.play(soundIds[1],1,1,0,-1,1);
					sfxPlaying = true;
				}
			}
		}
	}
	/**
	 * Stops the looping stream only if one was started, so calling it with none playing has no
	 * effect.
	 */
	public void stopFall() {
		if (sfxPlaying) {
			if (soundPool != null) {
				soundPool.stop(sfxStreamId);
			}
			sfxPlaying = false;
		}
	}
	private Thread musicThread;
	/**
	 * The current pair of players; empty until startMusic or startTitleBgm fills it.
	 */
	private MediaPlayer[] musicPlayers = new MediaPlayer[0];
	
	/**
	 * Starts only when no loop thread exists and the BGM option is on. releaseMusic clears the
	 * thread so the next start creates a new one. The thread is a daemon, so it does not keep
	 * the process alive.
	 */
	public void startMusicLoop() {
		if (musicThread == null && options[1]){
			musicThread = new Thread(
				new LoopingMusicPlayer(musicPlayers,System.currentTimeMillis())
			);
			musicThread.setDaemon(true);
			musicThread.start();
			// The first player starts here; the loop thread receives both players and the start
			// time.
			musicPlayers[0].start();
		}
	}
	/**
	 * Stops and releases each player and clears its slot, so a second call skips them. Clearing
	 * musicThread lets the next startMusicLoop create a new thread.
	 */
	public void releaseMusic() {
		for (int aa = 0;aa < musicPlayers.length;aa++) {
			if (musicPlayers[aa] != null) {
				musicPlayers[aa].stop();
				musicPlayers[aa].release();
				musicPlayers[aa] = null;
			}
		}
		musicThread = null;
	}
	
}
