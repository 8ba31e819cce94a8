/*
 * GLSurfaceView that becomes clickable once its renderer is set and returns false from
 * onTouchEvent, so touches are not consumed here and fall through to the activity's onTouchEvent.
 */
package jp.co.melrerio.ChickCheeepLite;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

public class ccGLSurfaceView extends GLSurfaceView {
    public ccGLSurfaceView(Context context) {
        super(context);
    }
    
    public ccGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRenderer(Renderer renderer) {
        super.setRenderer(renderer);
        setClickable(true);
    }
    
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    	super.surfaceChanged(holder, format, w, h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
