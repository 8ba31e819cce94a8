/*
 * Hosts the game. onCreate sets up the window, hands a new GameRenderer to the GL view from the
 * layout and attaches the engine to the application context. It then either loads an AdMob banner
 * or, when the network permissions are missing, shows a dialog whose button finishes the activity.
 * Lifecycle calls are forwarded to the engine and the ad view, touches go to the engine in raw
 * screen coordinates, and the back key's down event is held back. uiHandler carries messages from
 * the renderer's GL thread to this UI thread.
 */
package jp.co.melrerio.ChickCheeepLite;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;

public class ChickCheeepActivity extends Activity {
    
	public GameRenderer renderer;
	
    /**
     * Cleared when the permission check fails and by the first message on uiHandler.
     */
    private boolean running = true; 
    
    /**
     * Null unless both network permissions were granted; the lifecycle methods check it.
     */
    private AdView adView;
    private Handler handler = new Handler();
    
    public Handler uiHandler;
    
    /* GUI Thread */
    
    @Override  
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Created with no looper argument during onCreate, so it handles messages on the UI thread
        // even though the renderer sends them from the GL thread.
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (running) {
                	running = false;
                }
            }
        };
        
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
  
        int displayHeight = disp.getHeight();
        
        // Only displays shorter than 854 pixels go full screen; taller ones keep the status bar.
        if (displayHeight < 854) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);       
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.main); 

        renderer = new GameRenderer(this);
        // Must be set before setRenderer starts the GL thread, since onSurfaceCreated sends to
        // this handler.
        renderer.uiHandler = this.uiHandler;
     
        ccGLSurfaceView glview = findViewById(R.id.glView);
        glview.setRenderer(renderer);
        
        renderer.engine.attach(getApplicationContext());
        
        PackageManager pm = getApplicationContext().getPackageManager();
        // Both permissions are required. Without them no ad is requested and adView stays null.
        if(pm.checkPermission(Manifest.permission.INTERNET, getPackageName()) == PackageManager.PERMISSION_GRANTED 
        	&& pm.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, getPackageName()) == PackageManager.PERMISSION_GRANTED) {
	        // Google AdMob
	        com.google.android.gms.ads.MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000/0000000000");
	        adView = findViewById(R.id.adView);
	        AdRequest.Builder adReqBuilder = new AdRequest.Builder();
	        AdRequest adReq = adReqBuilder.build();
	        adView.loadAd(adReq);
        } else {
        	running = false;
        	new AlertDialog.Builder(this)
            .setTitle("ChickCheeepLite")
            .setMessage("Permission Error!")
            .setPositiveButton("Quit", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	ChickCheeepActivity.this.finish();
                }
            })
            .show();
        }
    }

    @Override  
    public void onStart() {
        super.onStart();
    }

    @Override  
    public void onResume() {
        super.onResume();
        // The engine is started on every resume, pairing with the onStop in onPause.
        renderer.engine.onStart();
        if (adView != null) {
        	adView.resume();
        }
    }

    @Override  
    public void onPause() {
        if (adView != null) {
        	adView.pause();
        }
        // onStop runs on every pause and again in onDestroy, so finishing the activity reaches
        // it twice.
        renderer.engine.onStop();
        super.onPause();
    }
    
    @Override  
    public void onDestroy() {
        if (adView != null) {
        	adView.destroy();
        }
        renderer.engine.onStop();
        super.onDestroy();
    }

    @Override  
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    @Override  
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {  
          case MotionEvent.ACTION_DOWN:
        	  renderer.engine.handleTouch((int) event.getRawX(), (int) event.getRawY());
              break;
          // A cancelled gesture is handled as a release.
          case MotionEvent.ACTION_CANCEL:
          case MotionEvent.ACTION_UP:
        	  // Press, drag and release use screen coordinates, because the engine subtracts
        	  // touchOffsetY, the surface's offset from the top of the display.
        	  if (renderer.engine.handleRelease((int) event.getRawX(), (int) event.getRawY())) {
        	  }
              break;
          case MotionEvent.ACTION_MOVE:
        	  renderer.engine.handleDrag((int) event.getRawX(), (int) event.getRawY());
              break;
        }
        // Returning false reports the event as not consumed.
        return false;
    }
    
    @Override  
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The back key's down event returns here without reaching super.dispatchKeyEvent, so the
        // default back handling does not see it; other keys and actions pass through.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
            	return false;
            }
        }
        return super.dispatchKeyEvent(event);
    } 
}
