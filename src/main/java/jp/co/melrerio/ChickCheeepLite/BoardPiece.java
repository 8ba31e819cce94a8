/*
 * Moves one game piece through a small state machine on each update(t) call, advancing position by
 * velocity and animation time by frameSpeed, and draws it through a TextureDrawer. In state 1 it
 * takes one queued move every 200 time units, calling engine.setCell for each step and
 * engine.explodeEggs after each tick. When moves run out or are blocked it falls (state 0, then
 * 2), lands at y 618 and then either slides right to score (state 3) or bounces left off screen
 * (state 7). engine must be set before states 0 to 3 are used.
 */
package jp.co.melrerio.ChickCheeepLite;

public class BoardPiece {
	  public GameEngine engine;
	  
      public int column = 0;
      public int row = 0;
      public float posX = 0;
      public float posY = 0;
      public float velX = 0;
      public float velY = 0;
      /**
       * Move codes read in update are 0 left, 1 up, 2 down and 3 right; any other value ends the
       * walk the same way a blocked move does.
       */
      public int[] moves = new int[5];
      /**
       * Counts down: update decrements it before reading, so a value of 3 plays moves[2],
       * moves[1], moves[0] and then ends on reaching -1.
       */
      public int moveIndex = 0;
      /**
       * Passed to drawAnim to choose the sprite column and to engine.addScore; kind 7 also slides
       * at 0.60 instead of 0.20 after landing.
       */
      public int kind = 0;
      public boolean looping = false;
      public int bonusKind;
      /**
       * -1 matches no branch in update, so a reset piece only animates until a state is set.
       */
      public int state = -1;
      /**
       * Time units left for the walk. Each move subtracts the time it took, and once moves run out
       * budget decides between states 0 and 2.
       */
      public int budget = 0;
      public boolean bounce = false;
      public boolean done = false;
      public int frameNo = 0;
      public float frameTime = 0;
      public int frameCount = 0;
      public float frameSpeed = 0;
      /**
       * Grows by t at the very end of update, after the state checks, so a transition that zeroes
       * it still starts the next state at t rather than 0.
       */
      private float stateTimer;
      
      public BoardPiece() {
    	  reset();
      }
      
      /**
       * Position, kind, moveIndex, budget and the animation frame fields are left as they are.
       */
      public void reset() {
    	  state = -1;
          velX = 0;
          velY = 0;
          bonusKind = 0;
          bounce = false;
          done = false;
          for (int i = 0; i < 5; ++i) {
              moves[i] = 0;
          }
          stateTimer = 0;
      }
      
      /**
       * t is elapsed time in the same units as the velocities and timers; with velY 0.2 and t 16,
       * posY gains 3.2.
       */
      public void update(float t) {
          posX += velX * t;
          posY += velY * t;
          
          /* Update frame */
          frameTime += t * frameSpeed;
          // A looping animation wraps around. Any other one marks the piece done once it runs past
          // its last frame.
          while ((int) frameTime >= frameCount) {
              if (looping) {
                  // Example: frameTime 2.5 with frameCount 2 wraps to 0.5.
                  frameTime -= frameCount;
              } else {
                  done = true;
                  break;
              }
          }
          
          /* Init state */
          if (state == 0) {
              state = 2;
              velX = 0;
              velY = 0.2f;
              frameTime = 0;
              frameCount = 2;
              looping = true;
              frameSpeed = 0.015f;
              bounce = engine.resultMode;
              done = false;
          } else if (state == 1) {
        	  // State transitions
              if (stateTimer > 200) {
                  // Transition to next phase...
                  --moveIndex;
                  // Each move needs the target cell's flag in engine.pieceFlags to be 0; setCell
                  // is then called on that cell with 1 and a three-frame step animation starts. A
                  // move that cannot be made ends the walk through state 0.
                  if (moveIndex >= 0) {
                      frameSpeed = 0.06f;
                      if (moves[moveIndex] == 0 && 
                    		  column > 0 && engine.pieceFlags[column-1][row] == 0) {
                          // left;
                    	  frameNo = 6;
                          frameCount = 3;
                          frameTime = 0;
                          engine.setCell(column - 1, row, 1);
                      } else if (moves[moveIndex] == 1 && row > 0 
                    		  && engine.pieceFlags[column][row-1] == 0) {
                          // up;
                    	  frameNo = 4;
                          frameCount = 3;
                          frameTime = 0;
                          engine.setCell(column, row-1, 1);
                      } else if (moves[moveIndex] == 2 
                    		  && engine.pieceFlags[column][row+1] == 0) {
                    	  // down;
                    	  frameNo = 5;
                          frameCount = 3;
                          frameTime = 0;
                          engine.setCell(column, row+1, 1);
                      } else if (moves[moveIndex] == 3 
                    		  && engine.pieceFlags[column+1][row] == 0) {
                          // right;
                    	  frameNo = 3;
                          frameCount = 3;
                          frameTime = 0;
                          engine.setCell(column + 1, row, 1);
                      } else {
                          state = 0;
                          engine.finishChain();
                          frameNo = 1;
                          frameTime = 0;
                          frameCount = 2;
                          frameSpeed = 0.015f;
                      }
                      // The step's elapsed time comes off budget. With stateTimer 216, budget
                      // drops by 216 and the next step waits another 200 units.
                      budget -= (int) stateTimer;
                      stateTimer = 0;
                  } else if (stateTimer < budget) {
                      state = 0;
                      engine.finishChain();
                      frameNo = 1;
                      frameTime = 0;
                      frameCount = 2;
                      frameSpeed = 0.015f;
                  } else {
                      state = 2;
                      engine.finishChain();
                      velX = 0;
                      velY = 0.2f;
                      frameNo = 1;
                      frameTime = 0;
                      frameCount = 2;
                  }
                  looping = true;
                  
                  // Runs once per 200-unit tick, whichever branch was taken.
                  engine.explodeEggs();
              }
          } else if (state == 2) {
              // 618 is the landing line. The reset keeps the parity of the integer y: 621.4
              // becomes 619 and 622.7 becomes 618.
              if ((int) posY > 618) {
                  posY = 618 + ((int) posY & 1);
                  if (kind == 7) {
                	  velX = 0.60f;
                  } else {
                	  velX = 0.20f;
                  }
                  velY = 0;
                  if (bounce) {
                      velX = -velX;
                      state = 7;
                      frameNo = 9;
                  } else {
                      state = 3;
                      frameNo = 2;
                  }
                  frameTime = 0;
                  frameCount = 6;
                  looping = true;
                  frameSpeed = 0.03f;
                  engine.playCue();
              }
          } else if (state == 3) {
              // Past x 324 the piece scores and is marked done. Between 281 and 324 y follows a
              // sine hop: posX 300 gives about 609.3 and 324 gives about 601.3.
              if ((int) posX > 324) {
                  engine.addScore(kind);
                  done = true;
              } else if ((int) posX > 280) {
                  posY = (float)(618.0 - 
                    Math.sin(0.02243992857142857 * (posX - 280.0f)) * 20.0);
              }
          } else if (state == 5) {
        	  // Pins the timer, so it reads only t after this update and never accumulates.
        	  stateTimer = 0;
          } else if (state == 6) {
              // After 180 units in state 6 the animation freezes and the piece waits in state 5.
              if (stateTimer > 180) {
                  state = 5;
                  frameSpeed = 0;
                  frameTime = 0;
              }
          } else if (state == 7) {
        	  // Bounce
              if ((int) posX < -32) {
                  done = true;
              }
          }
          stateTimer += t;
      }
      
      public void draw(TextureDrawer drawer) {
    	  // An icon is drawn under the piece while it slides left of x 280 or while it bounces.
    	  if (state == 3 && (int) posX < 280) {
    		  drawer.drawIcon((int) posX + 2, (int) posY + 30);
    	  } else if (state == 7) {
    		  drawer.drawIcon((int) posX + 2, (int) posY + 30);
    	  }
    	  
    	  drawer.drawAnim((int) posX, (int) posY, 
    			  kind, frameNo, (int) frameTime);
    	  
    	  // Bonus blocks show only while falling. bonusKind 1 to 4 map to block rows 17, 15, 20
    	  // and 16, and any other value draws none.
    	  if (state == 2) { 
    		  if (bonusKind == 1) {
    			  drawer.drawBlock((int) posX - 12, (int) posY + 20, 17);
    		  } else if (bonusKind == 2) {
    			  drawer.drawBlock((int) posX - 12, (int) posY + 20, 15);
    		  } else if (bonusKind == 3) {
    			  drawer.drawBlock((int) posX - 12, (int) posY + 20, 20);
    		  } else if (bonusKind == 4) {
    			  drawer.drawBlock((int) posX - 12, (int) posY + 20, 16);
    		  }
    	  }
  }
}
