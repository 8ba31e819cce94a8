/*
 * Renders the game on the GL thread of a GLSurfaceView. It owns the GameEngine and resets viewport
 * and matrices each frame before engine.onDrawFrame draws with alpha blending. When the surface
 * changes, it feeds the surface and display sizes into the engine and its canvas. On surface
 * creation it loads textures and then messages uiHandler, which must be set before the GL thread
 * starts.
 */
package jp.co.melrerio.ChickCheeepLite;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.WindowManager;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameRenderer implements GLSurfaceView.Renderer { 
	
	public GameEngine engine;
	private Context context;
	
    private int width;
    private int height;
	
	public Handler uiHandler;
      
    public GameRenderer(Context context) {
        this.context = context;
        engine = new GameEngine();
    }
    
    public void drawFrame(GL10 gl) {
    	gl.glViewport(0, 0, width, height);
        
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        
        gl.glOrthof(-1.0f, 1.0f, -1.5f, 1.5f, 0.5f, -0.5f);
        
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
         
        gl.glClearColor(0, 0, 0, 1);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

        gl.glEnable(GL10.GL_BLEND);
		// Standard source-over blending, enabled only around the engine's drawing.
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, 
				       GL10.GL_ONE_MINUS_SRC_ALPHA);
		engine.onDrawFrame(gl);
        gl.glDisable(GL10.GL_BLEND);
    }
    
    @Override
    public void onDrawFrame(GL10 gl) {
    	drawFrame(gl);
    }
    
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;
    	WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        engine.canvas.setViewport(width, height);
        // touchOffsetY uses the unclamped display height, and displayHeight is capped to 854
        // only afterwards. Example: display 1920 and surface 1800 give touchOffsetY 120 and
        // displayHeight 854.
        engine.displayHeight = disp.getHeight();
        engine.touchOffsetY = engine.displayHeight - height;
        // Capped to 854, like displayHeight below.
        engine.screenHeight = height <= 854 ? height : 854;
        if (engine.displayHeight > 854) {
        	engine.displayHeight = 854;
        }
    }
    
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        engine.canvas.loadTextures(gl, context);
        
        // An empty message is enough, because the receiver only reacts to its arrival, which comes
        // after the textures are loaded.
        Message m= Message.obtain();
        uiHandler.sendMessage(m);
    }
}
