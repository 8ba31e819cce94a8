/*
 * Draws rectangles from two texture atlases with the OES draw-texture extension. Callers work in a
 * logical space 480 wide and 854 high with y running down. drawRegion adds the scroll offsets,
 * clips to that space, flips y for the bottom-up window coordinates and scales by the factors
 * setViewport derives from the surface size. loadTextures must run on the GL thread before any
 * draw, because it stores the GL object the draws use; the small helpers only map sprite kinds to
 * atlas coordinates.
 */
package jp.co.melrerio.ChickCheeepLite;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class TextureDrawer {
    public GL10 gl; 
    public int offsetX = 0;
    public int offsetY = 0;
    /**
     * Logical height used to flip y when placing a region in window coordinates.
     */
    public int viewHeight = 854;
    public int viewTop = 0;
    
    /**
     * inScaled false keeps bitmaps at their file size, so atlas coordinates match texels
     * regardless of screen density; ARGB_8888 keeps alpha.
     */
    private static final BitmapFactory.Options decodeOptions = 
        new BitmapFactory.Options();
    
    /**
     * Clip rectangle in logical units, covering the 480 by 854 space.
     */
    private int clipMinX = 0;
    private int clipMaxX = 480;
    private int clipMinY = 0;
    private int clipMaxY = 854;
    private int scrollX = 0;
    private int scrollY = 0;
    private float scaleUnitX = 1;
    private float scaleUnitY = 1;
    /**
     * Reused by every draw call for the crop parameters.
     */
    private int[] cropRect = new int[4];
    /**
     * GL texture names indexed by texIndex; loadTextures fills slot 0 from egg and slot 1 from
     * back.
     */
    private int[] textures = new int[3];

    static {
        decodeOptions.inScaled = false;
        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
    }
    
    public void loadTextures(GL10 gl, Context context) {
        // Receives one generated name per pass and shadows the field.
        int[] textures = new int[1];
        int[] ids = {R.drawable.egg, R.drawable.back};

        if (this.gl != gl) {
            this.gl = gl;
        }
        Resources r = context.getResources();
        for (int i = 0; i < 2; ++i) {
            Bitmap b = BitmapFactory.decodeResource(r, ids[i], decodeOptions);
            // A bitmap that fails to decode stops the loop, leaving that slot and any later ones
            // as they were.
            if (b == null) {
                break;
            }

            this.gl.glGenTextures(1, textures, 0);
            this.gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
            
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, b, 0);
            this.gl.glTexParameterf(GL10.GL_TEXTURE_2D, 
                    GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            this.gl.glTexParameterf(GL10.GL_TEXTURE_2D, 
                GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            this.gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
            // texImage2D has already copied the pixels into GL, so the bitmap can be freed.
            b.recycle();

            this.textures[i] = textures[0];
        }
    }
    
    /**
     * Logical height of the whole surface: offsetY 418 at scale 2.25 gives 854 + 185 = 1039.
     */
    public int getViewHeight() {
        return (int) (854.0 + offsetY / scaleUnitY);
    }

    public void setScrollX(int x) {
        scrollX = x;
    }
    
    public void setScrollY(int y) {
        scrollY = y;
    }

    public void setScroll(int x, int y) {
        scrollX = x;
        scrollY = y;
    }

    public void drawIcon(int x, int y) {
    	drawRegion(x, y, 26, 6, 0, 1000, 0, 0);
    }
    
    /**
     * Blocks are 60 by 10 in a column at x 770, so index 17 reads from y 170.
     */
    public void drawBlock(int x, int y, int index) {
    	drawRegion(x, y, 60, 10, 770, index * 10, 0, 0);
    }
    
    public void drawSprite(int x, int y, int frame, int line) {
    	drawRegion(x, y, 32, 36, (frame - 1) * 32, line * 36, 0, 0);
    }
    
	public int toScreenX(int x) {
		return (int) (x * scaleUnitX);
	}

	public int toScreenY(int y) {
		return (int) (y * scaleUnitY) - offsetY;
	}

    public void drawBanner(int x, int y, int index) {
    	drawRegion(x, y, 176, 80, 830, index * 80, 0, 0);
    }
    
    /**
     * Only helper that draws from texture 1; digit i sits 16 pixels across and row j 30 pixels
     * down from (480, 290).
     */
    public void drawDigit(int x, int y, int i, int j) {
        drawRegion(x, y, 16, 22, i * 16 + 480, j * 30 + 290, 0, 1);
    }
    
    /**
     * frame = kind - 1 picks a 64-wide column per kind, frameNo picks the row band and styleNo
     * steps 32 pixels through the animation. frameNo 6, 9 and 10 reuse the cells of 3, 2 and 2,
     * mirrored. Example: kind 2, frameNo 4, styleNo 1 reads from (352, 128). An unlisted frameNo
     * reads from (0, 0).
     */
    public void drawAnim(int x, int y, int kind, 
    		int frameNo, int styleNo) {
    	int frame = kind - 1;
        if (frameNo == 8) {
            // frameNo 8 draws a 64 by 64 cell; frameNo 7 lays kinds out five per row, each with
            // five 32-pixel cells.
            drawRegion(x, y, 64, 64, styleNo * 64, 860, 0, 0);
        } else if (frameNo == 7) {
            drawRegion(x, y, 32, 32,
            		(frame % 5 * 5 + styleNo) * 32, frame / 5 * 32 + 288, 0, 0);
        } else {
            int r = 0;
            int sx = 0;
            int sy = 0;
            if (frameNo == 0) {
            	sx = 256 + frame * 64;
            	sy = 0;
            } else if (frameNo == 1) {
            	sx = 256 + frame * 64;
            	sy = 32 + styleNo * 32;
            } else if (frameNo == 2 || frameNo == 10) {
            	sx = 256 + frame * 64;
            	sy = 96 + styleNo * 32;
            	if (frameNo == 10) {
            		r = 1;
            	}
            } else if (frameNo == 3) {
            	sx = 288 + frame * 64;
            	sy = 0 + styleNo * 32;
            } else if (frameNo == 4) {
            	sx = 288 + frame * 64;
            	sy = 96 + styleNo * 32;
            } else if (frameNo == 5) {
            	sx = 288 + frame * 64;
            	sy = 192 + styleNo * 32;
            } else if (frameNo == 6) {
            	sx = 288 + frame * 64;
            	sy = 0 + styleNo * 32;
            	r = 1;
            } else if (frameNo == 9) {
            	sx = 256 + frame * 64;
            	sy = 96 + styleNo * 32;
            	r = 1;
            }
            drawRegion(x, y, 32, 32, sx, sy, r, 0);
        }
    }
    
    /**
     * Same steps as drawRegion, without mirroring.
     */
    public void drawRegionEx(int x, int y, int w, int h, 
            int sx, int sy, int texIndex) {
        gl.glPushMatrix();
        gl.glColor4x(0x10000, 0x10000, 0x10000, 0x10000);
        gl.glActiveTexture(GL10.GL_TEXTURE0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[texIndex]);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        x += scrollX;
        y += scrollY;
        if (x + w > clipMaxX) {
            w -= x + w - clipMaxX;
        }
        if (y + h > clipMaxY) {
            h -= y + h - clipMaxY;
        }
        if (x + w < clipMinX || x > clipMaxX || 
            y + h < clipMinY || y > clipMaxY) {
            // outside the clip rectangle
            gl.glDisable(GL10.GL_TEXTURE_2D);
            gl.glPopMatrix();
            return;
        }
        if (y < clipMinY) {
            sy += clipMinY - y;
            h -= clipMinY - y;
            y = clipMinY;
            if (h < 0) {
                gl.glDisable(GL10.GL_TEXTURE_2D);
                gl.glPopMatrix();
                return;
            }
        }
        cropRect[0] = sx;
        cropRect[1] = sy + h;
        cropRect[2] = w;
        cropRect[3] = -h;
        ((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, 
        		GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropRect, 0);
        ((GL11Ext) gl).glDrawTexfOES(
        		offsetX + (float) x * scaleUnitX, 
        		offsetY + (float) (viewHeight - (y+h)) * scaleUnitY, 
        		0.0f, 
        		(float) w * scaleUnitX, 
        		(float) h * scaleUnitY);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glPopMatrix();
    }

    /**
     * Right and bottom overflow shrink the region, so x 470 with w 32 keeps 10 columns. A region
     * wholly outside the clip returns after undoing the GL state.
     */
    public void drawRegion(int x, int y, int w, int h, 
            int sx, int sy, int reverseX, int texIndex) {
        gl.glPushMatrix();
        gl.glColor4x(0x10000, 0x10000, 0x10000, 0x10000);
        gl.glActiveTexture(GL10.GL_TEXTURE0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[texIndex]);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        x += scrollX;
        y += scrollY;
        if (x + w > clipMaxX) {
            w -= x + w - clipMaxX;
        }
        if (y + h > clipMaxY) {
        	h -= y + h - clipMaxY;
        }
        if (x + w < clipMinX || x > clipMaxX || 
            y + h < clipMinY || y > clipMaxY) {
            gl.glDisable(GL10.GL_TEXTURE_2D);
            gl.glPopMatrix();
            return;
        }
        // A region above the top also loses its first rows from the source: y -10 with h 36
        // becomes y 0, h 26 and sy + 10.
        if (y < clipMinY) {
            sy += clipMinY - y;
            h -= clipMinY - y;
            y = clipMinY;
            if (h < 0) {
                gl.glDisable(GL10.GL_TEXTURE_2D);
                gl.glPopMatrix();
                return;
            }
        }
        
        // A negative crop width starting at sx + w reads the region right to left, mirroring it.
        if (reverseX == 0) {
        	cropRect[0] = sx;
        	cropRect[2] = w;
        } else {
        	cropRect[0] = sx + w;
        	cropRect[2] = -w;
        }
        
        // Starting at sy + h with height -h reads the rows bottom up, so the bitmap's top row
        // lands at the top of the drawn quad. Window coordinates also run bottom up, so the draw
        // places the quad at viewHeight - (y + h); at scale 1 with no offsets, y 0 and h 36 give
        // window y 818.
        cropRect[1] = sy + h;
        cropRect[3] = -h;
       
        ((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, 
  		       GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropRect, 0);
  
        ((GL11Ext) gl).glDrawTexfOES(
        		offsetX + (float) x * scaleUnitX, 
        		offsetY + (float) (viewHeight - (y+h)) * scaleUnitY, 
		        0.0f, (float) w * scaleUnitX, (float) h * scaleUnitY);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glPopMatrix();
    }

    public void setViewport(int width, int height) {
    	// scale by the 480-wide logical width; offsetY aligns the 854-high area
    	scaleUnitX = (float) width / 480;
    	scaleUnitY = (float) height / 854;
    	offsetX = 0;
    	offsetY = 0;
    	viewTop = 0;
    	// Width alone sets the scale, so pixels stay square. On a 480 by 800 surface offsetY comes
    	// out -54 and viewTop stays 0.
    	scaleUnitY = scaleUnitX;
    	offsetY = (int) (height - 854 * scaleUnitY);
    	// viewTop is offsetY in logical units, left at 0 at scale 1 or below; 418 at scale 2.25
    	// gives 185.
    	if (scaleUnitY > 1) {
    		viewTop = (int) (offsetY / scaleUnitY);
    	}
    }
}
