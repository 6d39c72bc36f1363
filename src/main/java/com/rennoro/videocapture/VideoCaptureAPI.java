/*
 * Gives a flat camera interface over one CameraFrameGrabber: create replaces any running grabber
 * with a new one at a preset size, getImage returns its latest RGBA frame or null, focus triggers
 * autofocus, and delete stops the camera. The shared instance is kept in a static field.
 */
package com.rennoro.videocapture;

import android.util.Log;

public class VideoCaptureAPI {

	// 日志标示
	private static final String LOGTAG = VideoCaptureAPI.class.getName();
	
	public  VideoCaptureAPI(){
		super();
		
		// Every construction overwrites the shared instance, so instance() returns the most
		// recently created object.
		VideoCaptureAPI.instance = this;
		
	}
	
	private static VideoCaptureAPI instance;	
	public static VideoCaptureAPI instance() {		 		 
		if (VideoCaptureAPI.instance == null) {
			VideoCaptureAPI.instance = new VideoCaptureAPI();
		}		
		return VideoCaptureAPI.instance;
	}	
	
	public CameraFrameGrabber mCameraFrameGrabber;
	
	public void rennoroCamera_create(int LocalCameraMode, int isFrontal, int FocusMode, int whiteBalanceMode){
		Log.d(LOGTAG, "Enter StartCameraAndInitialize function!" ); 
		
		rennoroCamera_delete();
		mCameraFrameGrabber = new CameraFrameGrabber();
		
	 	// Mode 0 is 320x240, 2 is 1280x720, 3 is 720x480, and any other value, including 1, is
	 	// 640x480; only isFrontal equal to 1 selects the front camera.
	 	if (LocalCameraMode == 0) {
	 		mCameraFrameGrabber.startPreview(320, 240, (isFrontal == 1), FocusMode, whiteBalanceMode);

	 	} else if (LocalCameraMode == 2) {
	 		mCameraFrameGrabber.startPreview(1280, 720, (isFrontal == 1), FocusMode, whiteBalanceMode);

		} else if (LocalCameraMode == 3) {
	 		mCameraFrameGrabber.startPreview(720, 480, (isFrontal == 1), FocusMode, whiteBalanceMode);

		} else {
	 		mCameraFrameGrabber.startPreview(640, 480, (isFrontal == 1), FocusMode, whiteBalanceMode);
	 	}

		 try{ 
			 // Blocks the caller 100 ms after starting; an interrupt is only printed, and the
			 // thread's interrupted flag stays cleared.
			 Thread.sleep(100);
         } catch (InterruptedException e) {  
         	e.printStackTrace();  
         } 
	} // CreateCamera
	
	public void 	rennoroCamera_delete(){
		// The grabber reference is kept after release, so later getImage and focus calls still
		// reach the stopped grabber.
		if (mCameraFrameGrabber != null)
			mCameraFrameGrabber.releasePreview();			
	}
	
	public byte[] 	rennoroCamera_getImage(){
		if (mCameraFrameGrabber == null) return null;
		return mCameraFrameGrabber.grabVideoFrame();	
	}
	public void     rennoroCamera_focus() {
		if (mCameraFrameGrabber == null) return;
		mCameraFrameGrabber.focusCameraNow();
	}
}
