/*
 * Hosts the cocos2d-x game and records the microphone when the native side asks, using loudness to
 * find speech. record starts an ExtAudioRecorder into mic_record.wav and posts a Handler poll.
 * Every 300 ms the poll reads the peak amplitude. While the input stays quiet, it throws the
 * recording away and starts again. While the input is loud, it sends volume updates. Once loud
 * input turns quiet, it reports recordingDone. Pending handler messages double as the flag that a
 * recording is under way. onCreate finds the main OBB expansion file and gives its path to the
 * engine's loaders.
 */
package com.brabelio.abc;

import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.brabelio.easyndk.classes.AndroidNDKHelper;

import io.fabric.sdk.android.Fabric;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxETCLoader;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxMusic;
import org.cocos2dx.lib.Cocos2dxSound;
import org.json.JSONObject;

public class TalkingABC extends Cocos2dxActivity{
    /**
     * The recorder is replaced or released by record, both stop methods and the poll loop, and
     * each of them sets it to null when done.
     */
    private ExtAudioRecorder mRecorder;
    private static final long RECORD_STEP = 300;//milliseconds
    /**
     * Becomes true at the first poll whose amplitude reaches 1000, meaning sound has begun. After
     * that, a quiet poll ends the recording instead of restarting it.
     */
    private boolean isRecording;
	private static final String EXP_PATH = "/Android/obb/";
    
    static {
    	// Loads the native library when the class initializes, so it is in place before onCreate
    	// calls nativeSetApkPath.
    	System.loadLibrary("cocos2dcpp");
    }
    
    public void record(JSONObject prms){
    	// A pending message 0 or 1 means a poll loop is already running, so a second call does not
    	// start another recorder.
    	if (mHandler.hasMessages(0) || mHandler.hasMessages(1))
    		Log.i("ABC", "Recording already scheduled");
    	else{
    		if (mRecorder != null){
    			mRecorder.stop();
    			mRecorder.release();
    			mRecorder = null;
    		}
    		mRecorder = ExtAudioRecorder.getInstanse(false);
            mRecorder.setOutputFile(getFilesDir().getAbsolutePath() + "/mic_record.wav");
            
            mRecorder.prepare();
            mRecorder.start();

            isRecording = false;
            Log.i("ABC", "Recording starting");
            
            // Message 1 marks only the first poll, and stopRecord checks for it. handleMessage
            // ignores msg.what, so it treats 0 and 1 alike.
            mHandler.sendEmptyMessageDelayed(1, RECORD_STEP);//starting recorder and then start checking amplitudes
    	}
    }
    
    public void stopRecord(JSONObject prms){
    	// A stop that arrives in the first 300 ms is therefore ignored, and recording continues.
    	if (mHandler.hasMessages(1))//recorder not started yet
    		return;
    	
    	mHandler.removeMessages(0);
    	
    	if (mRecorder != null){
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
            isRecording = false;
            Log.i("ABC", "Recording stopped");
    	}
    	else
    		Log.i("ABC", "Stop failed: Recorder is not initialized");
    }
    
    public void stopRecordForced(JSONObject prms){
    	// Unlike stopRecord, this also cancels the pending first poll, so it works even in the
    	// first 300 ms.
    	mHandler.removeMessages(0);
    	mHandler.removeMessages(1);
    	if (mRecorder != null){
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
            isRecording = false;
            Log.i("ABC", "Recording stopped");
    	}
    	else
    		Log.i("ABC", "Stop failed: Recorder is not initialized");
    }
    
  //** APK Expansion handling code **/////////
    
    int obbVersion = 10031;
    
    //This code gets obb file
    String getAPKMainExpansionFile(int mainVersion){
      String packageName = getPackageName();
      String sMainObbName = null;
      // Returns null when storage is not mounted, mainVersion is zero or less, or the file is
      // missing. For example, version 10031 gives
      // <root>/Android/obb/<package>/main.10031.<package>.obb.
      if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
      	File root = Environment.getExternalStorageDirectory();
      	File expPath = new File(root.toString() + EXP_PATH + packageName);
          if ( mainVersion > 0){
              String obbFilename = expPath + File.separator + "main." + mainVersion + "." + packageName + ".obb";
              File FObbFile = new File(obbFilename);
              if (FObbFile.isFile())
              	sMainObbName = obbFilename;
          }
      }
      return sMainObbName;
    }
    
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            
            // The loop ends once the recorder is released or leaves the RECORDING state, because
            // no further message is posted.
            if (mRecorder != null && mRecorder.getState() == ExtAudioRecorder.State.RECORDING) {
                double amp = mRecorder.getMaxAmplitude();
                
                if (amp == 0){
                	// A zero reading is polled again at once, with no delay, until a nonzero value
                	// comes.
                	mHandler.sendEmptyMessage(0);
                }
                else if (amp < 1000){//if sound stopped
                	if (isRecording){
                		// Sound began earlier and has now dropped below 1000, so the file is kept
                		// and native code is told it is ready. isRecording stays true until the
                		// next record call.
                		mRecorder.release();
                        mRecorder = null;
                        AndroidNDKHelper.SendMessageWithParameters("recordingDone", new JSONObject());
                	}
                	else{//we still didn't start to record
                		// Only silence so far, so the file is deleted and a fresh recorder is
                		// started, which keeps leading silence out of the result.
                		mRecorder.release();
                		new File(getFilesDir().getAbsolutePath() + "/mic_record.wav").delete();
                        mRecorder = ExtAudioRecorder.getInstanse(false);
                        mRecorder.setOutputFile(getFilesDir().getAbsolutePath() + "/mic_record.wav");
                        
                        mRecorder.prepare();
                        mRecorder.start();
                        
                        mHandler.sendEmptyMessageDelayed(0, RECORD_STEP);
                	}
                }
                else{
                	if (!isRecording)//starting recording
                		isRecording = true;
                	try{//just passing amplitude to monitor it in the game
                    	JSONObject vol = new JSONObject();
                    	Log.i("TalkingABC", "Volume: " + (amp / Short.MAX_VALUE));
                    	// Volume is the amplitude divided by 32767; for example, 8192 gives about
                    	// 0.25.
                    	vol.put("volume", amp / Short.MAX_VALUE);
                    	AndroidNDKHelper.SendMessageWithParameters("volumeUpdate", vol);
                    } catch(Exception e){}
                	
                	mHandler.sendEmptyMessageDelayed(0, RECORD_STEP);
                }
                
            }
            
            return;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());

        String obbFileName = getAPKMainExpansionFile(obbVersion);
	    if (obbFileName != null){
	        Log.i("TalkingABC", "OBB file is " + obbFileName);
	        File obbFile = new File(obbFileName);
	        if (obbFile.isFile())
	            Log.i("TalkingABC", "OBB file exists");
	        // The same OBB path goes to the native helper and to the texture, sound and music
	        // loaders, so all of them read assets from the expansion file.
	        Cocos2dxHelper.nativeSetApkPath(obbFileName);
	        Cocos2dxETCLoader.setupObbFile(obbFileName);
	        Cocos2dxSound.setupObbFile(obbFileName);
	        Cocos2dxMusic.setupObbFile(obbFileName);
	    }
	    else{
	        Log.i("TalkingABC", "OBB file doesn't exists");
	        // finish does not return early, so the NDK receiver below is still registered.
	        finish();
	    }
	    
	    AndroidNDKHelper.SetNDKReciever(this);
    }
    
    protected void onResume() {//hide status bar and navigation
        super.onResume();
         // The immersive sticky flag exists only from API 19, so older versions keep the default
         // bars. The flags are reapplied on every resume.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) // Android 4.4
         {
           getWindow().getDecorView().setSystemUiVisibility(
                                                         View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                                         View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                                         View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                                         View.SYSTEM_UI_FLAG_FULLSCREEN |
                                                         View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                                         View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
         }
    }
    
    public Cocos2dxGLSurfaceView onCreateView() {
        // The config requests red, green and blue at 5, 6 and 5 bits, no alpha, a 16-bit depth
        // buffer and an 8-bit stencil buffer.
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // create stencil buffer
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        
        return glSurfaceView;
    }
}
