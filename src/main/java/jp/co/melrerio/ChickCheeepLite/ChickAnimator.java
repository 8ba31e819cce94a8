/*
 * Moves a sprite at a fixed x through three phases driven by engine.pendingCount. Phase 0 rests at
 * y 267 until more than two are pending. Phase 1 rises at a speed picked from that count and calls
 * engine.startCombo once above y 228. Phase 2 sinks back, calling engine.stopCombo each update,
 * until it rests again. A separate frame timer selects the block drawn.
 */
package jp.co.melrerio.ChickCheeepLite;

public class ChickAnimator
{
	public GameEngine engine;
	private float posX = 296.0f;
	private float posY = 267.0f;
	private int phase = 0;
	private int period = 12;
	private float accel = 0.015f;
	private float stepSpeed;
	private float timer = 0.0f;

	void update( float dt )
	{
		// The frame timer wraps into 0 to period; e.g. timer 10 plus 0.015*200 gives 13, reduced
		// to 1.
		timer += accel * dt;
		while( (int)timer >= period )
			timer -= period;

		if ( phase == 0 )
		{
			if ( engine.pendingCount > 2 )
			{
				phase = 1;
				stepSpeed = 0.03f;
			}
		}
		else if ( phase == 1 )
		{
			posY -= stepSpeed * dt;
			if ( engine.pendingCount == 0 )
			{
				accel = 0.03f;
				phase = 2;
				stepSpeed = 0.03f;
			}
			else if ( engine.pendingCount > 10 )
			{
				accel = 0.05f;
				stepSpeed = 0.02f;
			}
			else if ( engine.pendingCount > 6 )
			{
				accel = 0.04f;
				stepSpeed = 0.01f;
			}
			else if ( engine.pendingCount > 3 )
			{
				accel = 0.03f;
				stepSpeed = 0.005f;
			}
			else
			{
				accel = 0.03f;
				stepSpeed = 0.002f;
			}

			if ( posY < 228.0f )
				engine.startCombo();
		}
		else if ( phase == 2 )
		{
			if ( engine.pendingCount > 1 )
			{
				phase = 1;
			}
			else
			{
				posY += stepSpeed * dt;
				if ( posY < 228.0f )
					stepSpeed = 0.03f;
				else if ( posY < 243.0f )
					stepSpeed = 0.01f;
				else
					stepSpeed = 0.002f;

				if ( posY > 267.0f )
				{
					posY = 267.0f;
					phase = 0;
					accel = 0.015f;
				}
			}
			engine.stopCombo();
		}
	}

	public void draw( TextureDrawer drawer )
	{
		drawer.drawBlock( (int)posX, (int)posY, (int)timer );
	}
}
