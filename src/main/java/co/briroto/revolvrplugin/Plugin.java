/*
 * Turns a bright coloured light seen by the camera into a screen position, a depth value and a set
 * of button flags that the host app polls. startTracking reads a JSON config from external
 * storage. Unless the equipment mask is the default, it opens the camera in NV21 format at the
 * narrowest preview width of at least 176 and feeds frames to onPreviewFrame. That method copies
 * each frame and scans it on a new thread, which writes trackState, trackAcceleration and, in some
 * modes, the fire button. Key and generic-motion listeners installed by setContext write the other
 * buttons. setContext also builds the frame runnable, so it is called before startTracking for
 * frames to be scanned.
 */
package co.briroto.revolvrplugin;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own preview and error callback, so the camera hands frames and errors straight
 * back to this object.
 */
public class Plugin implements Camera.PreviewCallback, Camera.ErrorCallback {
	
	// singleton
	private static Plugin instance;
	
	// context
	private Context context = null;
	
	// data processing  variables
	private Camera camera;
	/**
	 * Off-screen texture the preview renders into, so frames arrive without any visible preview
	 * view.
	 */
	private SurfaceTexture surface;
	private int frameHeight;
	private int frameWidth;
	/**
	 * Half dimensions give the chroma plane's size: NV21 stores one V/U pair for each 2x2 pixel
	 * block.
	 */
	private int frameHeightD2;
	private int frameWidthD2;
	/**
	 * Byte count of the luma plane, which is also the offset where the chroma plane starts in a
	 * frame.
	 */
	private int frameSize;
	// byte arrays
	private byte[] uframe = new byte[1], vframe = new byte[1], tuframe = new byte[1], tvframe = new byte[1];
	/**
	 * Scales the lit-sample count when depth is computed in BT mode.
	 */
	private float zCalibrationCoeff = 0.6f;
	/**
	 * When 1, the scan also builds full-size U, V and Y copies for getLastU/V/Y; set from the
	 * config.
	 */
	private int debugVideo = 0;
	/**
	 * lastData holds the copy the worker scans; currData is the only buffer handed back to the
	 * camera.
	 */
	private byte[] lastData, currData, yframe, tyframe = new byte[1];
	private View currentView;
	private long lastFrameTime;
	private float lastFrameDuration;
	/**
	 * -1 means no frame duration has been measured yet, and getAcceleratedTrackState does not
	 * extrapolate until it is positive.
	 */
	private float avgFrameDuration = -1;
	/**
	 * Sign applied to both scanned axes: -1 for landscape-left or before any updateOrientation
	 * call, 1 otherwise.
	 */
	private int invertAxis;
	/**
	 * Movement length below which per-frame steps are damped in the scan.
	 */
	private float lowPassFilter;
	private float lowPassFilterMultiplier;
	
	// equipment type to process
	private int equipmentType = 0;
	
	/**
	 * Flags combined into equipmentType and tested as (equipmentType & X) == X, so a flag matches
	 * only when every bit of its value is set.
	 */
	public static int BRIROTO_TYPE_NONE = 1;
	public static int BRIROTO_TYPE_MAGNET = 2;
	public static int BRIROTO_TYPE_ALPHA = 4;
	public static int BRIROTO_TYPE_BT = 8;
	public static int BRIROTO_TYPE_LIGHTSABER_BLUE = 16;
	public static int BRIROTO_TYPE_LIGHTSABER_RED = 32;
	public static int BRIROTO_TYPE_MOUSE = 64;
	public static int BRIROTO_TYPE_APPBLASTER = 128;
	public static int BRIROTO_TYPE_GAMEPAD = 256;

	/**
	 * Several NAVIGATOR values below have more than one bit set, so each matches only when all of
	 * those bits are present in the mask.
	 */
	public static int NAVIGATOR_TYPE_NONE = 4096;
	public static int NAVIGATOR_TYPE_RVRSIMPLE = 8192;
	public static int NAVIGATOR_TYPE_RVRFULL = 16384;
	
	public static int NAVIGATOR_TYPE_LIGHTSABER_GREEN = 32786;
	public static int NAVIGATOR_TYPE_BAOFENG = 65572;
	public static int NAVIGATOR_TYPE_ABSHUTTER = 131144;
	public static int NAVIGATOR_TYPE_HANDSFREE = 262288;
	public static int NAVIGATOR_TYPE_GAMEPAD = 524576;
	
	
	/**
	 * One byte per RVR_BTN index, 1 for pressed and 0 for released; the caller reads the array
	 * itself through getButtonState.
	 */
	private byte[] buttonState;
	public static int RVR_BTN_FORWARD = 0;
	public static int RVR_BTN_BACKWARD = 1;
	public static int RVR_BTN_STRAFE_LEFT = 2;
	public static int RVR_BTN_STRAFE_RIGHT = 3;
	public static int RVR_BTN_HIDE_UNHIDE = 4;
	public static int RVR_BTN_FIRE = 5;
	public static int RVR_BTN_RELOAD = 6;
	public static int RVR_BTN_SPECIAL = 7;
	public static int RVR_BTN_SCOPE = 8;
	public static int RVR_BTN_OK = 9;
	public static int RVR_BTN_MENU = 10;
	public static int RVR_BTN_JUMP = 11;
	public static int RVR_BTN_CROUCH = 12;
	public static int RVR_BTN_USE = 13;
	public static int RVR_BTN_QUICK = 14;
	public static int RVR_BTN_MAX = 20;
	
	/**
	 * Only updateOrientation reads these; Orientation_Landscape shares the value 3 with
	 * Orientation_LandscapeLeft, so either selects the -1 axis sign.
	 */
	public static int Orientation_AutoRotation = 5;
	public static int Orientation_LandscapeRight = 4;
	public static int Orientation_LandscapeLeft = 3;
	public static int Orientation_Landscape = 3;
	public static int Orientation_PortraitUpsideDown = 2;
	public static int Orientation_Portrait = 1;
	public static int Orientation_Unknown = 0;

	/**
	 * Built once in setContext; a new Thread wraps it for every frame.
	 */
	private Runnable processFrameRunnable;
	private Thread processFrameThread;
	
	// singleton class instance loader
	public static Plugin instance() {
    	// Creates an instance lazily; the constructor also stores itself here, so the most
    	// recently constructed object is the one returned.
    	if( instance == null ) {
    		instance = new Plugin();
    	}
    	return instance;
    }

	public Plugin() {
		super();
		instance = this;
		invertAxis = -1;
		lastEnterPress = -1;
		buttonState = new byte[RVR_BTN_MAX]; 
		
		// This default mask means touch and generic-motion input only; startTracking skips the
		// camera for exactly this value.
		equipmentType = Plugin.BRIROTO_TYPE_NONE | Plugin.NAVIGATOR_TYPE_NONE;
		
		// средняя скорость движения луча
		lowPassFilter = 0.2f; // default 0.2
		// Works out to lowPassFilter^-0.125, about 1.223 for 0.2, so a step exactly lowPassFilter
		// long keeps its length after damping: 0.2^1.125 * 1.223 ≈ 0.2.
		lowPassFilterMultiplier = (float)(lowPassFilter / (Math.pow(lowPassFilter,1.125)));
		trackingThreadHighPriority = true;
	}
	
	// console debug message
	private void debugMsg(String text) {
		Log.w("BriroTo", text);
	}
	 
	// called from app when app initialized. here context may be taken from Unity and variable initialized
	public void setContext(Context cont) { 
		context = cont;
		// Expects an Activity whose window already has a focused view, since both listeners are
		// attached to that view.
		currentView = ((Activity)context).getCurrentFocus();

		currentView.setOnGenericMotionListener(new View.OnGenericMotionListener() {
	        @Override
	        public boolean onGenericMotion(View v, MotionEvent event) {
	        	if( isTracking ) {
	        		// In the default mode, ACTION_DOWN presses fire and any other action releases
	        		// it; the raw pointer axes go into trackState unscaled, with depth 1.
	        		if( (equipmentType & Plugin.BRIROTO_TYPE_NONE) == Plugin.BRIROTO_TYPE_NONE) {
	        			if( event.getAction() == MotionEvent.ACTION_DOWN) {
	        				buttonState[RVR_BTN_FIRE] = 1;
	        			} else {
	        				buttonState[RVR_BTN_FIRE] = 0;
	        			}
	        			trackState[0] = event.getAxisValue(MotionEvent.AXIS_X);
	        			trackState[1] = event.getAxisValue(MotionEvent.AXIS_Y);
	        			trackState[2] = 1.0f;
	        		} else if( (equipmentType & Plugin.BRIROTO_TYPE_MOUSE) == Plugin.BRIROTO_TYPE_MOUSE) {
	        			int bs = event.getButtonState();
	        			buttonState[RVR_BTN_FIRE] = ((bs & MotionEvent.BUTTON_PRIMARY) !=0) ? (byte)1 : (byte)0;
	        			buttonState[RVR_BTN_SCOPE] = ((bs & MotionEvent.BUTTON_SECONDARY) !=0) ? (byte)1 : (byte)0;
	        			buttonState[RVR_BTN_SPECIAL] = ((bs & MotionEvent.BUTTON_TERTIARY) !=0) ? (byte)1 : (byte)0;	        			
	        		}
	        	}
	            // Returning false lets the event continue to the view's other handlers.
	            return false;
	        }
	    });
		currentView.setOnKeyListener(new View.OnKeyListener() {
		    // Writes button states from hardware keys while tracking and returns true only for
		    // keys it handled, so unhandled keys keep their default behaviour.
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		    	boolean processEvent = false;

		    	if( isTracking == true) {
			    	 // 1st check if mouse escape pressed
			    	if( ((equipmentType & Plugin.BRIROTO_TYPE_MOUSE) == Plugin.BRIROTO_TYPE_MOUSE) && (keyCode == KeyEvent.KEYCODE_BACK) && ((event.getSource() & InputDevice.SOURCE_MOUSE) != 0) ) {
		    			// A BACK key coming from a mouse source is consumed without changing any
		    			// state, so it does not reach the activity's back handling.
		    			processEvent = true;
			    	} else {
		    		// Keys with a device id of 0 or below are ignored.
		    		if( event.getDeviceId() > 0 ) {
		    			// Any action other than ACTION_UP counts as pressed, so key repeats keep
		    			// the button held.
		    			byte newState = (byte)((event.getAction() == KeyEvent.ACTION_UP) ? 0:1);
		    			
	    				if( keyCode == KeyEvent.KEYCODE_CTRL_RIGHT) {
	    					buttonState[RVR_BTN_FIRE] = newState;
	    					processEvent = true;
	    				} else if( keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT) {
	    					buttonState[RVR_BTN_SCOPE] = newState;
	    					processEvent = true;
	    				} else if( keyCode == KeyEvent.KEYCODE_F) {
	    					buttonState[RVR_BTN_SPECIAL] = newState;
	    					processEvent = true;
	    				} else if( keyCode == KeyEvent.KEYCODE_R) {
	    					buttonState[RVR_BTN_RELOAD] = newState;
	    					processEvent = true;
	    				} else if( keyCode == KeyEvent.KEYCODE_ENTER) {
	    					buttonState[RVR_BTN_OK] = newState;
	    					// Releasing OK also clears MENU and the press timer; a press records
	    					// its time so getButtonState can raise MENU after one second.
	    					if( newState == 0 ) {
	    						buttonState[RVR_BTN_MENU] = 0;
	    						lastEnterPress = -1;
	    					} else {
	    						lastEnterPress = System.currentTimeMillis();
	    					}
	    					processEvent = true;
	    				} else if( keyCode == KeyEvent.KEYCODE_S) {
	    					buttonState[RVR_BTN_BACKWARD] = newState;
	    					buttonState[RVR_BTN_HIDE_UNHIDE] = newState;
	    					processEvent = true;
	    				} else if( keyCode == KeyEvent.KEYCODE_A) {
	    					buttonState[RVR_BTN_STRAFE_LEFT] = newState;
	    					processEvent = true;
	    				} else if( keyCode == KeyEvent.KEYCODE_D) {
	    					buttonState[RVR_BTN_STRAFE_RIGHT] = newState;
	    					processEvent = true;
	    				} else if( ((equipmentType & Plugin.NAVIGATOR_TYPE_HANDSFREE) == Plugin.NAVIGATOR_TYPE_HANDSFREE) || ((equipmentType & Plugin.NAVIGATOR_TYPE_ABSHUTTER) == Plugin.NAVIGATOR_TYPE_ABSHUTTER)) {  
	    					if( (keyCode == KeyEvent.KEYCODE_VOLUME_UP) || (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) ) {
								buttonState[RVR_BTN_FORWARD] = newState;
								buttonState[RVR_BTN_HIDE_UNHIDE] = newState;
								processEvent = true;
	    					} else if( (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) ) {
	    						buttonState[RVR_BTN_BACKWARD] = newState;
								buttonState[RVR_BTN_HIDE_UNHIDE] = newState;
								processEvent = true;
	    					} else if( (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) || (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) || (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) ) {  
								buttonState[RVR_BTN_OK] = newState;
		    					if( newState == 0 ) {
		    						buttonState[RVR_BTN_MENU] = 0;
		    						lastEnterPress = -1;
		    					} else {
		    						lastEnterPress = System.currentTimeMillis();
		    					}
								processEvent = true;
	    					} 
	    				}
		    		}
			    	}
		    	}
		        return processEvent;
		    }
		});
		// The runnable reads equipmentType and the frame sizes on each run, so it picks up values
		// set later by startTracking.
		createProcessFrameRunnable();
	}
	
	/**
	 * x and y fall roughly in [-0.5, 0.5] after a camera scan and depth in [0, 1]; the scan
	 * replaces the array rather than writing into it.
	 */
	private float[] trackState = new float[3];
	/**
	 * Reused buffer that getAcceleratedTrackState fills and returns.
	 */
	private float[] trackStateAccelerated = new float[3];
	/**
	 * Gates both listeners and the frame scan.
	 */
	private Boolean isTracking = false;
	/**
	 * Per-frame change of trackState, used to extrapolate between frames.
	 */
	private float[] trackAcceleration = new float[3];

	/**
	 * Time in milliseconds when OK was pressed, or -1 while it is not held.
	 */
	private long lastEnterPress;
	
	private void createProcessFrameRunnable() {
		processFrameRunnable = new Runnable() {
			// Finds the centroid of strong chroma samples in lastData, turns it into normalised x,
			// y and a depth, and damps small moves. It then updates fire for saber and alpha modes
			// and refreshes frame timing.
			public void run() {
				if( isTracking ) {
				     float[] tempTrackState = new float[3];
				     float[] tempTrackAccelState = new float[3];
				     float shootcnt;
					 int id2;
					 int u, v;
					 int chromaRowStart, chromaIndex;
				     int framePosCnt = 0;
				     
				     shootcnt = 0;
				     
				     // Debug buffers are reallocated only when their length differs from the
				     // current frameSize.
				     if( (debugVideo==1) && (tuframe.length != frameSize) ) {
						tuframe = new byte[frameSize];
						tvframe = new byte[frameSize];
						tyframe = new byte[frameSize];
				    }
					 // scan the interleaved chroma plane that follows the luma plane
					 for(int j=0;j<frameHeightD2;j++) {
						 // Each chroma row holds frameWidthD2 V/U pairs, which is frameWidth
						 // bytes; at 176x144, row 1 starts at 25344 + 176 = 25520.
						 chromaRowStart = (j*(frameWidth)+frameSize) ;
						 for(int i=0;i<frameWidthD2;i++) {
							 id2 = i << 1; // /2*2
							 chromaIndex = (chromaRowStart+id2);
							 // NV21 interleaves V before U within each pair.
							 v = lastData[chromaIndex] & 0xff;
							 u = lastData[chromaIndex+1]  & 0xff;
							 if( debugVideo==1 ) {
								 // each chroma sample stands for the 2x2 pixel block it covers
								 int pix = (j*2)*frameWidth + id2;
								 tuframe[pix] = tuframe[pix+1] = tuframe[pix+frameWidth] = tuframe[pix+frameWidth+1] = (byte)u;
								 tvframe[pix] = tvframe[pix+1] = tvframe[pix+frameWidth] = tvframe[pix+frameWidth+1] = (byte)v;
							 }
							 
							 // The red saber tracks V; every other mode tracks U. A sample counts
							 // only at 152 or above and is weighted by its value.
							 if( (equipmentType & Plugin.BRIROTO_TYPE_LIGHTSABER_RED) == Plugin.BRIROTO_TYPE_LIGHTSABER_RED ) {
								 if( v >= 152) {
									 tempTrackState[0] += i*v;
									 tempTrackState[1] += j*v;
									 tempTrackState[2] += v;
									 framePosCnt++;
								 }
							 } else {
								 if(u >= 152 ) {
									 tempTrackState[0] += i*u;
									 tempTrackState[1] += j*u;
									 tempTrackState[2] += u;
									 framePosCnt++;
								 }
							 	 // Alpha mode also sums strong V samples separately as a fire
							 	 // signal.
							 	 if( (equipmentType & Plugin.BRIROTO_TYPE_ALPHA) == Plugin.BRIROTO_TYPE_ALPHA ) {
									 if( v >= 152 ) {
							 			shootcnt+=v;
									 }
								 }
							 } 
					 	  }
					 }
					 // A spot needs a total weight above 400, so one sample (at most 255) is never
					 // enough and at least two are needed.
					 if( (tempTrackState[2]) > 400) {

						 if( (equipmentType & Plugin.BRIROTO_TYPE_ALPHA) == Plugin.BRIROTO_TYPE_ALPHA ) {
							if( shootcnt >= 400 ) {
								buttonState[RVR_BTN_FIRE] = 1;
							} else {
									buttonState[RVR_BTN_FIRE] = 0;
							}
						}

						 // x is the weighted column over frameWidthD2, flipped and centred: a
						 // centroid at column 22 of 88 gives 1 - 0.25 - 0.5 = 0.25, then times
						 // invertAxis. y is centred but not flipped.
						 tempTrackState[0] = (1.0f-(tempTrackState[0])/(tempTrackState[2])/((frameWidthD2)))-0.5f; tempTrackState[0] *= invertAxis;
						 tempTrackState[1] = ((tempTrackState[1])/(tempTrackState[2])/((frameHeightD2))-0.5f); tempTrackState[1] *= invertAxis;	
						 if( (equipmentType & Plugin.BRIROTO_TYPE_BT) != Plugin.BRIROTO_TYPE_BT )  {
							tempTrackState[2] = 1;										
						 } else {
							// Depth rises with the lit area relative to frame size. At 176x144
							// with 500 samples: 500*6336/25344 = 125, *0.6 = 75, -20 = 55, clamped
							// to [0, 100], gives 0.55, and 1 - 0.55^0.42 ≈ 0.22.
							tempTrackState[2] =  ((framePosCnt) * 6336f / frameSize * zCalibrationCoeff) - 20f;
							tempTrackState[2] = ((tempTrackState[2] < 0)?0:tempTrackState[2]);
							tempTrackState[2] = ((tempTrackState[2] > 100)?100:tempTrackState[2]);
							tempTrackState[2] = (float)(tempTrackState[2] / (100.0));
							tempTrackState[2] = 1.0f - (float)(Math.pow(tempTrackState[2], 0.42));
						 }
					     						    		
				    		// к сожалению, амортизацию излишней резкости можно сделать только частично
				    		tempTrackAccelState[0] = tempTrackState[0] - trackState[0];
				    		tempTrackAccelState[1] = tempTrackState[1] - trackState[1];
				    		tempTrackAccelState[2] = tempTrackState[2] - trackState[2];
						    
				    		// Moves shorter than lowPassFilter are damped per axis to
				    		// sign(d)*|d|^1.125*multiplier, so 0.1 becomes about 0.092; longer
				    		// moves and the depth change pass unchanged.
				    		if((tempTrackAccelState[0]*tempTrackAccelState[0]+tempTrackAccelState[1]*tempTrackAccelState[1]) < (lowPassFilter*lowPassFilter)) {
				    			// если скорость не очень большая, начинаем двигаться равномерно
				    			// можно ленейной интерполяцией, но по-старинке только понизим мощность - линейной интерполяцией получим постоянное течение за лучом
				    			tempTrackAccelState[0] = (float)(Math.signum(tempTrackAccelState[0]) * (Math.pow(Math.abs(tempTrackAccelState[0]),1.125) * lowPassFilterMultiplier));
				    			tempTrackAccelState[1] = (float)(Math.signum(tempTrackAccelState[1]) * (Math.pow(Math.abs(tempTrackAccelState[1]),1.125) * lowPassFilterMultiplier)); 
				    		}
				    		
				    		// The fields now point at the new arrays, so an array fetched earlier
				    		// through getTrackState keeps its old values.
				    		trackAcceleration = tempTrackAccelState;				    		
				    		trackState = tempTrackState;
				    		
				    		// In saber modes, a visible beam means fire is released.
				    		if( (((equipmentType & Plugin.BRIROTO_TYPE_LIGHTSABER_BLUE) == Plugin.BRIROTO_TYPE_LIGHTSABER_BLUE)) || ((equipmentType & Plugin.BRIROTO_TYPE_LIGHTSABER_RED) == Plugin.BRIROTO_TYPE_LIGHTSABER_RED) ) {
				    			buttonState[RVR_BTN_FIRE] = 0;
				    		}
					 } else {
						    if( (((equipmentType & Plugin.BRIROTO_TYPE_LIGHTSABER_BLUE) == Plugin.BRIROTO_TYPE_LIGHTSABER_BLUE)) || ((equipmentType & Plugin.BRIROTO_TYPE_LIGHTSABER_RED) == Plugin.BRIROTO_TYPE_LIGHTSABER_RED) ) {
						    	// если световой меч был, а теперь луч пропал, считаем, что луч погас
						    	if( (trackState[0] > -0.9) && (trackState[0] < 0.9) && (trackState[1] > -0.9) && (trackState[1] < 0.9)  ) {
						    			// Losing the beam while its last position lay within 0.9
						    			// of the centre counts as fire; losing it nearer an edge
						    			// leaves fire and motion as they were.
						    			buttonState[RVR_BTN_FIRE] = 1;
						    			// если сигнал меча ушел, то и скорость обнуляем
						    			trackAcceleration[0] = 0;
						    			trackAcceleration[1] = 0;
						    			trackAcceleration[2] = 0;
						    	}
				    		} else {
					    		// In other modes, the cursor takes one extrapolated step and then
					    		// holds. trackState then refers to the same array that
					    		// getAcceleratedTrackState reuses.
					    		trackState = getAcceleratedTrackState();
					    		
								trackAcceleration[0] = 0;
				    			trackAcceleration[1] = 0;
				    			trackAcceleration[2] = 0;
				    		}
					 }
					 if(debugVideo == 1) {
						 // Copies the luma plane into tyframe, then clones so the getters return
						 // snapshots the next scan does not overwrite.
						 System.arraycopy(lastData, 0, tyframe, 0, frameSize);
						 uframe = tuframe.clone();
					   	 vframe = tvframe.clone();
						 yframe = tyframe.clone();
					 }
				     
					 long currentTime = System.currentTimeMillis();
					 lastFrameDuration = currentTime - lastFrameTime;
					 lastFrameTime = currentTime;
					 if( avgFrameDuration > 0 ) {
						// Running mean that gives the newest frame half the weight: an average of
						// 40 ms and a new 30 ms give 35.
						avgFrameDuration = (avgFrameDuration + lastFrameDuration) / 2;
					 } else {
						avgFrameDuration = lastFrameDuration;
					}
				}
			}
		};
	}
	
	/**
	 * Set from the config's highPriority entry (1 means true); defaults to true.
	 */
	private Boolean trackingThreadHighPriority;
	
	private void startProcessFrameThread() {
		// A new thread is made for every frame because a finished Thread cannot be started again.
		processFrameThread = new Thread(processFrameRunnable);
		if ( trackingThreadHighPriority )
			processFrameThread.setPriority(Thread.MAX_PRIORITY);
		processFrameThread.start();
	}
	
	/**
	 * Reads the whole config file into a string; any failure returns "{}". That is not a JSON
	 * array, so reloadConfig logs a parse error and falls back to the default mask.
	 */
	public String loadConfig() {
		String res = "{}";
		try {
			File configFile = new File( Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"BriroTo","config.json"); 
			FileInputStream fis = new FileInputStream(configFile);
			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader myReader = new BufferedReader(isr);
			char[] buff = new char[(int) configFile.length()];
			myReader.read(buff);
			res = String.copyValueOf(buff);
			isr.close();
			myReader.close();
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Overwrites the config file, creating its directory if needed, then reloads it. equipmentType
	 * takes effect in the next scan, while camera settings apply only on the next startTracking.
	 */
	public void writeConfig(String newconf) {
		File configDir = new File( Environment.getExternalStorageDirectory().getAbsolutePath(), "BriroTo");
		configDir.mkdirs();
		File configFile = new File( configDir, "config.json"); 
		
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(configFile);
			PrintWriter pw = new PrintWriter(fos);
			pw.print(newconf);
			pw.flush();
			pw.close();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		reloadConfig();		
	}

	/**
	 * Expects an array of single-key objects. Each object applies the first key it has in the
	 * order equipmentType, highPriority, debugVideo, with values read as strings and parsed as
	 * integers.
	 */
	public void reloadConfig() {
		String conf = loadConfig();
		JSONArray json = null;
		try {
			json = new JSONArray(conf);
		} catch (JSONException e) {
			e.printStackTrace();
			debugMsg("json not parsed");
		}
		// Reset first, so a config without equipmentType ends at the default mask; highPriority
		// and debugVideo keep their earlier values when they are absent.
		equipmentType = 0;
		if( json != null ) {
			for(int i=0; i<json.length(); i++) {
				try {
					JSONObject obj = json.getJSONObject(i);

					if( obj.has("equipmentType")) {
						equipmentType = Integer.parseInt(obj.getString("equipmentType"));
					}
					else if( obj.has("highPriority")) {
						trackingThreadHighPriority = Integer.parseInt(obj.getString("highPriority")) == 1;
					}
					else if( obj.has("debugVideo")) {
						debugVideo = Integer.parseInt(obj.getString("debugVideo"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		if( equipmentType == 0 ) {
			equipmentType = Plugin.BRIROTO_TYPE_NONE | Plugin.NAVIGATOR_TYPE_NONE;
		}	
	}
	
	
	// start capture camera data for traching procedures
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH) public void startTracking() {
		
		// Reloads first because the mask decides whether the camera is opened at all.
		reloadConfig();
		
		// start camera data tracker
		isTracking = true;
		// Seeds frame timing so the first measured duration counts from the start of tracking.
		lastFrameTime = System.currentTimeMillis();
		
		if( equipmentType != (Plugin.BRIROTO_TYPE_NONE | Plugin.NAVIGATOR_TYPE_NONE) ) {
			camera = Camera.open();
			// try to optimize performance of camera
			camera.cancelAutoFocus();
			Camera.Parameters param = camera.getParameters();		

			// setup camera
			param.setPreviewFormat(ImageFormat.NV21);
			// Picks the narrowest supported width of at least 176 together with its height. For
			// example, 320x240 and 176x144 yield 176x144; when no width qualifies, 176x144 is
			// requested anyway.
			List<Camera.Size> suppSizes = param.getSupportedPreviewSizes();
			int suppW = Integer.MAX_VALUE, suppH = Integer.MAX_VALUE;
			for(int i=0; i<suppSizes.size(); i++) {
				if( (suppSizes.get(i).width < suppW) && (suppSizes.get(i).width >= 176)) {
					suppW = suppSizes.get(i).width;
					suppH = suppSizes.get(i).height;
				}
			}
			if( suppW == Integer.MAX_VALUE ) {
				suppW = 176;
				suppH = 144;
			}
			
			param.setPreviewSize(suppW, suppH);
			List<int[]> maxFps = param.getSupportedPreviewFpsRange();
			// Uses the first listed fps range.
			param.setPreviewFpsRange(maxFps.get(0)[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], maxFps.get(0)[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
			if( param.getSupportedWhiteBalance().contains(Camera.Parameters.WHITE_BALANCE_DAYLIGHT)) {
				param.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_DAYLIGHT);
			}
			if( param.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
				param.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
			} else if( param.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
				param.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
			}
			
			// Locked exposure and white balance keep the chroma values of the same light steadier
			// from frame to frame.
			if( param.isAutoExposureLockSupported() ) {
				param.setAutoExposureLock(true);
			}
			if( param.isAutoWhiteBalanceLockSupported() ) {
				param.setAutoWhiteBalanceLock(true);
			}
			if( param.getSupportedSceneModes().contains(Camera.Parameters.SCENE_MODE_SPORTS)) {
				param.setSceneMode(Camera.Parameters.SCENE_MODE_SPORTS);
			} else if( param.getSupportedSceneModes().contains(Camera.Parameters.SCENE_MODE_ACTION) ) {
				param.setSceneMode(Camera.Parameters.SCENE_MODE_ACTION);
			}
			try {
				// A rejected parameter set is only logged; the frame sizes below are read back
				// from the camera, so they match what it actually delivers.
				camera.setParameters(param);
			} catch( Exception e) {
				e.printStackTrace();
			}
	
			frameHeight = camera.getParameters().getPreviewSize().height;
			frameWidth = camera.getParameters().getPreviewSize().width;
			frameHeightD2 = (camera.getParameters().getPreviewSize().height >> 1);
			frameWidthD2 = (camera.getParameters().getPreviewSize().width >> 1);
			frameSize = frameHeight*frameWidth;
			
			// An NV21 frame is the luma plane plus half as many interleaved chroma bytes, so
			// 176x144 needs 38016 bytes.
			lastData = new byte[frameSize*3/2];
			currData = new byte[frameSize*3/2];
			
			// Only one buffer is queued, so the camera delivers the next frame only after
			// onPreviewFrame hands it back.
			camera.addCallbackBuffer(currData);
			camera.setPreviewCallbackWithBuffer(this);
			camera.setErrorCallback(this);
			
			surface = new SurfaceTexture(0);
			try {
				camera.setPreviewTexture(surface);
				camera.startPreview();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The buffer is re-queued only after its contents are copied, so the camera cannot refill it
	 * while the copy is being made.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The frame is copied out before the buffer is re-queued, and a new thread is started for
		// every frame once the last frame's thread is done, so one thread at a time scans lastData
		// and sets the states.
		if( processFrameThread != null ) {
			try {
				processFrameThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		System.arraycopy(data, 0, lastData, 0, data.length);
		camera.addCallbackBuffer(currData);
		startProcessFrameThread();
	}
	
	/**
	 * Re-queues the buffer so frame delivery is not left without one, then logs the error code.
	 */
	@Override
	public void onError(int error, Camera camera) {
		camera.addCallbackBuffer(currData);
		debugMsg("onError "+error);
	}

	/**
	 * Only LandscapeLeft (value 3) gives -1; any other value gives 1, which flips the sign of both
	 * scanned axes.
	 */
	public void updateOrientation(int deviceOrientation) {
		if( deviceOrientation == Orientation_LandscapeLeft) {
			invertAxis = -1;
		} else {
			invertAxis = 1;
		}
	}

	/**
	 * Setting isTracking first makes listeners and any later scan do nothing; the null checks make
	 * a repeat call, or a call after a camera-less start, a no-op.
	 */
	public void stopTracking() {
		// stop camera data tracker
		isTracking = false;		
		if(camera != null) {
			camera.stopPreview();
			camera.setPreviewCallback(null);
			camera.setErrorCallback(null);
			camera.release();
			camera = null;
		}
		if(surface != null) {
			surface.release();
			surface = null;
		}
	}

	// public functions for unity 
	public float[] getTrackState() {
		// Returns the live array, which the scan replaces on each accepted frame.
		return trackState;
	}
	
	public byte[] getButtonState() {
		// OK held for a second or more opens the menu
		if( (lastEnterPress != -1) && (System.currentTimeMillis() - lastEnterPress >= 1000) ) {
			// MENU stays 1 until OK is released, which clears it in the key listener.
			buttonState[RVR_BTN_MENU] = 1;
		}
		return buttonState;
	}
	
	/**
	 * Extrapolates the last per-frame change by the time since the last scan over the average
	 * frame time. With 40 ms average and 20 ms elapsed, coeff is 0.5, so x 0.1 with a change of
	 * 0.04 gives 0.12. Only depth is clamped to [0, 1].
	 */
	public float[] getAcceleratedTrackState() {
	    
		System.arraycopy(trackState, 0, trackStateAccelerated, 0, trackState.length);
		
	    if( avgFrameDuration > 0 ) {
	    		long currentTime = System.currentTimeMillis();
	    		float coeff = (currentTime - lastFrameTime) / avgFrameDuration;
	    		// Guards against the clock reading earlier than lastFrameTime.
	    		if( coeff < 0 ) {
	    			coeff = 0;
	    		}
	    		
	    		trackStateAccelerated[0] += (trackAcceleration[0] * coeff  );
	    		trackStateAccelerated[1] += (trackAcceleration[1] * coeff );
	    		trackStateAccelerated[2] += (trackAcceleration[2] * coeff );

	    		trackStateAccelerated[2] = (trackStateAccelerated[2] > 1) ? 1.0f:trackStateAccelerated[2];
	    		trackStateAccelerated[2] = (trackStateAccelerated[2] < 0) ? 0.0f:trackStateAccelerated[2];
	    	}
	    
		return trackStateAccelerated;
	}
	
	// only for debug reasons
	public byte[] getLastU() {
		// The debug getters return the last snapshots, filled only when debugVideo is 1; until
		// then U and V are one-byte arrays.
		return uframe;
	}
	
	public byte[] getLastV() {
		return vframe;
	}

	/**
	 * Stays null until a scan with debugVideo set to 1 has run.
	 */
	public byte[] getLastY() {
		return yframe;
	}
	
}
