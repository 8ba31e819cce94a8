/*
 * Drops a sprite from a fixed start at (360, 226) by gravity times dt each update, drawing block 9
 * until 500 units of elapsed time deactivate it.
 */
package jp.co.melrerio.ChickCheeepLite;

public class FlyingSprite
{
	public float posX;
	public float posY;
	public float gravity;
	public boolean active;
	public float elapsed;

	public FlyingSprite()
	{
		gravity = 0.03f;
		active = false;
	}

	public void start()
	{
		posX = 360.0f;
		posY = 226.0f;
		active = true;
		elapsed = 0.0f;
	}

	public void update( float dt )
	{
		if ( !active )
			return;

		posY += gravity * dt;
		elapsed += dt;

		if ( elapsed >= 500.0f )
			active = false;
	}

	public void draw( TextureDrawer drawer )
	{
		if ( !active )
			return;

		drawer.drawBlock( (int)posX, (int)posY, 9 );
	}
}
