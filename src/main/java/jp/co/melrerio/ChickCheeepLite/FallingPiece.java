/*
 * Runs a falling three-cell column piece and its three-cell preview against engine.pieces. State 0
 * waits for engine.allBlocksPlaced and then lockFrames updates, spawns the preview at the top and
 * refills it with generateNext. State 2 applies rotation, sideways moves and the drop key while
 * the piece falls one row per dropSpeed of accumulated time. State 3 is a landing delay, after
 * which the cells are written into the board and engine.resolveChains runs.
 */
package jp.co.melrerio.ChickCheeepLite;

import java.util.Random;

public class FallingPiece
{
	/**
	 * Index i of currentPieces sits at board row row+i.
	 */
	private int[] nextPieces    = new int [3];
	private int[] currentPieces = new int [3];
	public int row, column;

	/**
	 * Marks kinds already chosen for the current preview, indexed by kind; generateNext clears
	 * entries 1 to 7.
	 */
	private int[] usedKinds = new int [8];
	public static final int[] pieceKinds = {1,2,3,4,6,5};
	/**
	 * 0 waiting to spawn, 2 falling, 3 landed and waiting to lock.
	 */
	private int state;
	private int moveDirection;
	private int lockFrames;
	private int lockTimer;
	private int dropSpeed;
	private int minDropSpeed;
	private int piecesLeft;
	private int levelProgress;
	private float dropProgress;
	private int rotateCooldown;

	public int spawnCount;
	public int specialCountdown;

	private Random random;

	public GameEngine engine;

	public FallingPiece()
	{
		random = new Random();
	}

	public void reset()
	{
		state = 0;
		moveDirection = 0;
		lockFrames = 30;
		dropSpeed = 60;
		piecesLeft = 3;
		minDropSpeed = 40;
		levelProgress = 0;
		specialCountdown = random.nextInt(30) + 30;
		spawnCount = 0;
		// spawnCount is still 0 here, so randomKind keeps the first preview free of repeated
		// kinds.
		generateNext();
		spawnCount++;
	}

	public void update( float dt )
	{
		if ( rotateCooldown > 0 )
			rotateCooldown--;

		if ( state == 0 )
		{
			if ( !engine.allBlocksPlaced() )
				return;

			// Wait for lock timer before spawning
			lockTimer++;
			if ( lockTimer >= lockFrames )
			{
				column = 2;
				if ( moveDirection == 1 ) column--;
				else if ( moveDirection == 2 ) column++;
				// If the spawn column is already filled in rows 0 to 2, the engine is asked to
				// quit.
				row = 0;

				// Game over check: all top 3 spawn cells filled
				if ( engine.pieces[column][0] != 0 && engine.pieces[column][1] != 0 && engine.pieces[column][2] != 0 )
					engine.requestQuit();

				engine.resetChain();
				currentPieces[0] = nextPieces[0];
				currentPieces[1] = nextPieces[1];
				currentPieces[2] = nextPieces[2];
				generateNext();
				spawnCount++;

				state = 2;
				lockTimer = 0;
				// Starting full makes the piece move down one row on its first falling update.
				dropProgress = dropSpeed;
				// Every third spawn, dropSpeed falls by one until it reaches engine.lockFrames.
				// After that, each engine.dropLimit such steps lowers lockFrames: from 30 it
				// becomes 20 with dropSpeed 40. The next step's 10 is raised to 12 with dropSpeed
				// 20, and minDropSpeed falls by one, never below 10.
				piecesLeft--;

				// Level up every 3 pieces
				if ( piecesLeft <= 0 )
				{
					piecesLeft = 3;

					if ( dropSpeed > engine.lockFrames )
					{
						dropSpeed--;
					}
					else
					{
						levelProgress++;
						if ( levelProgress >= engine.dropLimit )
						{
							if ( lockFrames == 30 )
								dropSpeed = 40;
							else
								dropSpeed = 30;

							lockFrames -= 10;
							if ( lockFrames < 12 )
							{
								lockFrames = 12;
								dropSpeed = 20;
								minDropSpeed--;
								if ( minDropSpeed < 10 )
									minDropSpeed = 10;
							}
							levelProgress = 0;

							// Increase drop limit, by more on difficulty 2
							if ( engine.difficulty == 2 )
								engine.dropLimit += 5;
							else
								engine.dropLimit += 2;
						}
					}
				}
				engine.cancelDrag();
			}
			else
			{
				// Input held while waiting is kept in moveDirection and shifts the next spawn
				// column by one.
				if ( (engine.prevInput & GameEngine.INPUT_LEFT) == GameEngine.INPUT_LEFT )
				{
					moveDirection = 1;
				}
				else if ( (engine.prevInput & GameEngine.INPUT_RIGHT) == GameEngine.INPUT_RIGHT )
				{
					moveDirection = 2;
				}
			}
		}
		else
		{
			if ( state == 2 )
			{
				// Drop fills dropProgress so the loop below moves a row in this update.
				if ( (engine.prevInput & GameEngine.INPUT_DROP) == GameEngine.INPUT_DROP )
					dropProgress = dropSpeed;

				if ( rotateCooldown == 0 )
				{
					if ( (engine.prevInput & GameEngine.INPUT_TAP) == GameEngine.INPUT_TAP )
					{
						int temp;
						// With rotateOn, each cell moves one index down the column and the bottom
						// one wraps to the top; otherwise the order shifts the other way.
						if ( engine.rotateOn )
						{
							temp = currentPieces[2];
							currentPieces[2] = currentPieces[1];
							currentPieces[1] = currentPieces[0];
							currentPieces[0] = temp;
						}
						else
						{
							temp = currentPieces[0];
							currentPieces[0] = currentPieces[1];
							currentPieces[1] = currentPieces[2];
							currentPieces[2] = temp;
						}
						rotateCooldown = 5;
						engine.playSound( 8 );
					}

					boolean blocked;
					// Each left attempt costs one unit of drop progress. The move happens only if
					// column-1 is empty in the piece's three rows, ignoring rows above the board.
					if ( (engine.prevInput & GameEngine.INPUT_LEFT) == GameEngine.INPUT_LEFT && column > 0 )
					{
						dropProgress--;
						blocked = false;
						for ( int i = 0; i < 3; i++ )
						{
							if ( row + i >= 0 && engine.pieces[column - 1][row + i] != 0 )
							{
								blocked = true;
								break;
							}
						}
						if ( !blocked )
						{
							column--;
							rotateCooldown = 5;
						}
					}
					if ( (engine.prevInput & GameEngine.INPUT_RIGHT) == GameEngine.INPUT_RIGHT )
					{
						if ( column < 5 )
						{
							dropProgress--;
							blocked = true;
							for ( int i = 0; i < 3; i++ )
							{
								if ( row + i >= 0 && engine.pieces[column + 1][row + i] != 0 )
									blocked = false;
							}
							if ( blocked )
							{
								column++;
								rotateCooldown = 5;
							}
						}
					}
				}

				int effectiveDrop = dropSpeed;
				// effectiveDrop is dropSpeed raised to at least minDropSpeed and serves as the
				// landing delay.
				if ( dropSpeed < minDropSpeed )
					effectiveDrop = minDropSpeed;

				dropProgress += dt;
				// Each whole dropSpeed in dropProgress moves the piece down one row. Once the cell
				// at row+3 is filled, the piece stays until progress reaches effectiveDrop, unless
				// drop is held or engine.slideReady is set; e.g. with dropSpeed 20 and
				// minDropSpeed 40 it rests for 40 units.
				while ( (int)dropProgress >= dropSpeed )
				{
					if ( engine.pieces[column][row + 3] != 0 )
					{
						// Reached bottom
						if ( (int)dropProgress < effectiveDrop && (engine.prevInput & GameEngine.INPUT_DROP) != GameEngine.INPUT_DROP && !engine.slideReady )
							break;

						dropProgress = 0.0f;
						state = 3;

						// On overlap with filled cells, the piece stays in state 3 when
						// engine.requestQuit returns false and goes back to waiting when it
						// returns true.
						if ( engine.pieces[column][row] != 0 ||
							 engine.pieces[column][row+1] != 0 ||
							 engine.pieces[column][row+2] != 0 )
						{
							// Landed on cells that are already filled
							if ( !engine.requestQuit() )
								break;
							state = 0;
							moveDirection = 0;
						}
						break;
					}
					dropProgress -= dropSpeed;
					row++;
				}
			}
			else if ( state == 3 )
			{
				int effectiveDrop = dropSpeed;
				if ( dropSpeed < minDropSpeed )
					effectiveDrop = minDropSpeed;

				if ( rotateCooldown == 0 )
				{
					if ( (engine.prevInput & GameEngine.INPUT_TAP) == GameEngine.INPUT_TAP )
					{
						int temp;
						if ( engine.rotateOn )
						{
							temp = currentPieces[2];
							currentPieces[2] = currentPieces[1];
							currentPieces[1] = currentPieces[0];
							currentPieces[0] = temp;
						}
						else
						{
							temp = currentPieces[0];
							currentPieces[0] = currentPieces[1];
							currentPieces[1] = currentPieces[2];
							currentPieces[2] = temp;
						}
						rotateCooldown = 5;
						engine.playSound( 8 );
					}
					if ( (engine.prevInput & GameEngine.INPUT_DROP) == GameEngine.INPUT_DROP )
						dropProgress = effectiveDrop;
				}

				if ( engine.slideReady )
					dropProgress = effectiveDrop;

				dropProgress += dt;
				if ( (int)dropProgress >= effectiveDrop )
				{
					dropProgress = 0.0f;
					state = 0;
					moveDirection = 0;
					// Writes the three cells into the column, skipping rows above the board,
					// before chains are resolved.
					for ( int i = 0; i < 3; i++ )
					{
						if ( row + i >= 0 )
							engine.pieces[column][row + i] = currentPieces[i];
					}
					engine.playSound( 4 );
					engine.cancelDrag();
					engine.resolveChains();
				}
			}
		}
	}

	/**
	 * Puts kind 7 in the slot when engine.bonusReady is set, else 8, and clears the flag. It
	 * rearms the countdown with 30 extra units per 100 spawns: at spawnCount 250 it becomes 90 to
	 * 119.
	 */
	public void replaceWithBonus( int slot )
	{
		if ( engine.bonusReady )
			nextPieces[slot] = 7;
		else
			nextPieces[slot] = 8;

		engine.bonusReady = false;
		specialCountdown = random.nextInt( 30 ) + ( spawnCount / 100 + 1 ) * 30;
	}

	public void draw( TextureDrawer drawer )
	{
		// Draw next preview
		for ( int i = 0; i < 3; i++ )
			drawer.drawSprite( 260, i * 32 + 271, nextPieces[i], 0 );

		// Draw falling piece
		if ( state != 0 )
		{
			for ( int i = 0; i < 3; i++ )
			{
				// Piece row r is drawn at screen row r-3, so cells in rows 0 to 2 stay hidden.
				if ( row - 3 + i >= 0 )
					drawer.drawSprite( column * 32 + 51, (row - 3 + i) * 32 + 201, currentPieces[i], 0 );
			}
		}
	}

	public int randomKind( int range )
	{
		// At difficulty 2 or above, or before the first spawn, the chosen kind steps forward past
		// kinds already in this preview, wrapping to 1.
		int index = pieceKinds[random.nextInt( range )];

		if ( engine.difficulty >= 2 || spawnCount == 0 )
		{
			while ( usedKinds[index] != 0 )
			{
				index++;
				if ( index >= range )
					index = 1;
			}
		}

		usedKinds[index] = index;
		return index;
	}

	public void generateNext()
	{
		int tutorialSlot = -1;
		// A set engine.gameOver flag is consumed here and forces kind 7 into one random preview
		// slot.
		if ( engine.gameOver )
		{
			engine.gameOver = false;
			tutorialSlot = random.nextInt( 3 );
		}

		for ( int i = 1; i <= 7; i++ )
			usedKinds[i] = 0;

		// Difficulty 0 draws only from the first five pieceKinds, so kind 5 never comes up at
		// random.
		int range = engine.difficulty == 0 ? 5 : 6;

		// Each slot decrements specialCountdown; once it reaches zero, the slot gets a bonus kind
		// and the countdown is rearmed.
		specialCountdown--;
		if ( tutorialSlot == 0 || ( specialCountdown <= 0 && tutorialSlot != 0 ) )
		{
			if ( tutorialSlot == 0 )
				nextPieces[0] = 7;
			else
				replaceWithBonus( 0 );
		}
		else
		{
			nextPieces[0] = randomKind( range );
		}

		specialCountdown--;
		if ( tutorialSlot == 1 || ( specialCountdown <= 0 && tutorialSlot != 1 ) )
		{
			if ( tutorialSlot == 1 )
				nextPieces[1] = 7;
			else
				replaceWithBonus( 1 );
		}
		else
		{
			nextPieces[1] = randomKind( range );
		}

		specialCountdown--;
		if ( tutorialSlot == 2 || ( specialCountdown <= 0 && tutorialSlot != 2 ) )
		{
			if ( tutorialSlot == 2 )
				nextPieces[2] = 7;
			else
				replaceWithBonus( 2 );
		}
		else
		{
			nextPieces[2] = randomKind( range );
		}
	}
}
