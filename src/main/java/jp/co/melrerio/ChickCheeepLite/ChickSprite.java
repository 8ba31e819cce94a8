/*
 * Animates one sprite by swinging frame back and forth between 1 and 8 at rate accel. start begins
 * a swing in phase 1, which plays sound 6 as frame crosses 4 and calls engine.addBonus on reaching
 * 8. After stop sets phase 0, the swing halts on the next upward pass through frame 4 and stops
 * sound 6.
 */
package jp.co.melrerio.ChickCheeepLite;

public class ChickSprite {

	public GameEngine engine;

    private float posX = 348;
    private float posY = 480 - 284;
    private int phase = 0;
    private boolean bonusPending = false;
    
    private float frame = 4;
    private float accel = 0;
	
	public void update(float t) {
		frame += accel * t;
        // Both ends reverse direction: frame 9.1 becomes 8 with accel negated, and -0.3 becomes 1.
        if ((int) frame >= 9) {
            frame = 8;
            accel = -accel;
        } else if (frame < 0) {
            frame = 1;
            accel = -accel;
        }
        if (phase == 0) {
            if (accel > 0 && (int) frame == 4) {
                bonusPending = false;
                accel = 0;
                engine.stopSound(6);
            }
        } else if (phase == 1) {
            if ((int) frame == 4 && !bonusPending) {
                bonusPending = true;
                engine.playSound(6);
            }
        }
        // The bonus fires once per swing: bonusPending is set at frame 4 in phase 1 and cleared
        // here at 8.
        if ((int) frame == 8 && bonusPending) {
        	bonusPending = false;
    		engine.addBonus();
        }
	}
    
	public void draw(TextureDrawer drawer) {
		drawer.drawRegion((int) posX, (int) posY, 72, 64, 
				(int) frame * 72 + 40, 828 + 112, 0, 0);
	}
	
	public void start() {
		if (phase == 0) {
			accel = 0.02f;
			bonusPending = false;
			phase = 1;
		}
	}

	/**
	 * Ignored while frame sits on 4.
	 */
	public void stop() {
		if ((int) frame != 4) {
			phase = 0;
		}
	}
}
