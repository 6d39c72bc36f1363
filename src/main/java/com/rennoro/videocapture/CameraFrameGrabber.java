/*
 * Opens an Android camera, sets it up for NV21 preview at a requested size, and receives each
 * preview frame through one reused callback buffer. Native code converts each frame into the next
 * slot of a five-entry ring of direct RGBA byte buffers, and the index of the newest slot is
 * published for grabVideoFrame to read. startPreview must run first, and it also initialises the
 * native helper with the final preview size, which stopPreview later releases. mIsStopping is
 * shared between stopPreview and the preview callback and decides whether the callback buffer is
 * handed back to the camera.
 */
package com.rennoro.videocapture;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CameraFrameGrabber 
{
	private static final String LOGTAG = CameraFrameGrabber.class.getName();
		
	// camera Frame
    protected Camera                mCamera;
    /**
     * Ring of maxByteBuffer RGBA output buffers, created in startPreview; curByteBuffer is the
     * slot last written and curByteBufferRead the slot readers use, or -1 when none is ready.
     */
    protected ByteBuffer []         mByteBufferCameraFrame;
    protected int                   curByteBuffer = 0;
    protected int                   curByteBufferRead = -1;
    protected int                   maxByteBuffer = 5;
    private SurfaceTexture          mSurfaceTexture;
    
    private boolean mIsStopping = false;
    
    protected int capWidth;
    protected int capHeight;
    
    public static Camera getCameraInstance(boolean useFrontal)
    {
        Log.d(LOGTAG, "Opening Camera" ); 
    	Camera c = null; 
        try 
        { 
        	// Camera id 1 for frontal, otherwise id 0; any open failure is logged and yields null
        	// instead of throwing.
        	int idx = (useFrontal == true) ? 1:0;
            c = Camera.open(idx);     
            Log.i(LOGTAG, "Camera opened" ); 
        }
        catch (Exception e)
        {
        	Log.e(LOGTAG, "failed to open Camera" ); 
        } 
        return c; 
    }

    public void startPreview(int width, int height, boolean useFrontal, int FocusMode, int WhiteBalanceMode)
    {
        Log.d(LOGTAG, "Enter surfaceCreated function!" ); 
    	mIsStopping = false; 	
	    int nbrOfCameras = Camera.getNumberOfCameras();
	    if( nbrOfCameras < 1 )
	    {
	    	return; // 摄像头错误
	    }
	    
        // Releases a camera left from an earlier call before opening another, so the old one is
        // not left held.
        if(mCamera != null)
        {
            mCamera.release();
            mCamera = null;
        }
      
        mCamera = getCameraInstance(useFrontal);      

        if(mCamera == null) 
        	return;
        else 
        {
	        /* Now that the size is known, set up the camera parameters and begin 
	         * the preview. */
	        Camera.Parameters parameters = mCamera.getParameters();

	        parameters.setPreviewSize(width, height);		
	        parameters.setPreviewFormat(ImageFormat.NV21);

	        // FocusMode codes: 0 auto, 1 continuous video, 2 fixed, 3 infinity, 4 macro, 5 EDOF;
	        // each is applied only if the device lists it, and any other code leaves the camera's
	        // default focus mode.
	        if (FocusMode == 0)
	        {
	        	if(parameters.getSupportedFocusModes().contains(
	        	        Camera.Parameters.FOCUS_MODE_AUTO))
	        	{
	        		parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
	        	}
	        	else
	        		Log.i(LOGTAG, "FOCUS mode can't use FOCUS_MODE_AUTO" ); 
	        }
	        else if (FocusMode == 1)
	        {
	        	if(parameters.getSupportedFocusModes().contains(
	        			Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
	        	{
	        		parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
	        	}
	        	else
	        		Log.i(LOGTAG, "FOCUS mode can't use FOCUS_MODE_CONTINUOUS_VIDEO" ); 
	        }
	        else if (FocusMode == 2)
	        {
	        	if(parameters.getSupportedFocusModes().contains(
	        			Camera.Parameters.FOCUS_MODE_FIXED))
	        	{
	        		parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
	        	}
	        	else
	        		Log.i(LOGTAG, "FOCUS mode can't use FOCUS_MODE_FIXED" ); 
	        }
			else if (FocusMode == 3)
	        {
	        	if(parameters.getSupportedFocusModes().contains(
	        			Camera.Parameters.FOCUS_MODE_INFINITY))
	        	{
	        		parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
	        	}
	        	else
	        		Log.i(LOGTAG, "FOCUS mode can't use FOCUS_MODE_INFINITY" ); 
	        }
			else if (FocusMode == 4)
	        {
	        	if(parameters.getSupportedFocusModes().contains(
	        			Camera.Parameters.FOCUS_MODE_MACRO))
	        	{
	        		parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
	        	}
	        	else
	        		Log.i(LOGTAG, "FOCUS mode can't use FOCUS_MODE_MACRO" ); 
	        }
			else if (FocusMode == 5)
	        {
	        	if(parameters.getSupportedFocusModes().contains(
	        			Camera.Parameters.FOCUS_MODE_EDOF))
	        	{
	        		parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_EDOF);
	        	}
	        	else
	        		Log.i(LOGTAG, "FOCUS mode can't use FOCUS_MODE_EDOF" ); 
	        }
	        
	        // WhiteBalanceMode 0 is auto and 1 daylight; other values keep the default white
	        // balance.
	        if (WhiteBalanceMode == 0)
	        {
	            if(parameters.getSupportedWhiteBalance().contains(
	    			Camera.Parameters.WHITE_BALANCE_AUTO))
	    	    {
	    	        parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
	    	    }
	            else
	            	Log.i(LOGTAG, "WHITE BALANCE mode can't use WHITE_BALANCE_AUTO" ); 
	        }
	        else if (WhiteBalanceMode == 1)
	        {
	        	if(parameters.getSupportedWhiteBalance().contains(
	    			Camera.Parameters.WHITE_BALANCE_DAYLIGHT))
	    	    {
	    	        parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_DAYLIGHT);
	    	    }
	        	else
	            	Log.i(LOGTAG, "WHITE BALANCE mode can't use WHITE_BALANCE_DAYLIGHT" ); 
	        }
			
			// If the camera rejects the parameters, for example an unsupported preview size, the
			// method returns with the camera open but not previewing.
			try
			{
	        	mCamera.setParameters(parameters);
			} 
			catch (Exception e)
			{
				Log.i(LOGTAG, "Exception when setting camera parameters : " + e.toString());
				return;
			}
	
			// Re-reads the parameters so the buffers below are sized from what the camera holds
			// rather than from the method's arguments.
			parameters = mCamera.getParameters();

			Log.d(LOGTAG, "Camera Parameters: " + parameters.getPreviewSize().width);
			Log.d(LOGTAG, "Camera Parameters: " + parameters.getPreviewSize().height);
			
			// Create byte buffers
	        int bitsPerPixel = ImageFormat.getBitsPerPixel(parameters.getPreviewFormat());
	        Log.d(LOGTAG, "Camera Parameters: " + bitsPerPixel);

	        width = parameters.getPreviewSize().width;
			height = parameters.getPreviewSize().height;
			
			
	        capWidth = width;
			capHeight = height;
        	
			// The native helper is initialised with the same size that the callback later passes
			// to ConvertYUVtoRGBA.
			CameraHelperAPI.Initialize(width, height);
			
	        // 创建接收存储区，返回RGBA格式
	        mByteBufferCameraFrame = new ByteBuffer[maxByteBuffer];
	        
	        for(int i = 0; i < maxByteBuffer; i++)
	        {
	        	// Four bytes per pixel for RGBA plus one spare byte; at 640x480 this is 1,228,801
	        	// bytes per slot.
	        	mByteBufferCameraFrame[i] = ByteBuffer.allocateDirect(width * height * 4 + 1);
	        	mByteBufferCameraFrame[i].order(ByteOrder.nativeOrder());
	        }

        	// 设置预览回调时要用到的缓存
	        try {
	        	// 设置相机处理对象
	        	mSurfaceTexture = new SurfaceTexture(0);
	            // The preview needs an output target before startPreview; an offscreen
	            // SurfaceTexture serves, so no visible view is needed.
	            mCamera.setPreviewTexture(mSurfaceTexture);
	            
	        	// NV21 reports 12 bits per pixel, so 640x480 gives 460800 + 1 bytes; only this one
	        	// buffer is queued, so frames arrive one at a time.
	        	previewCallbackBuffer = new byte[(width * height * bitsPerPixel)/8 + 1];
				mCamera.addCallbackBuffer(previewCallbackBuffer);

				try
				{
					// 设置预览回调
					Log.d(LOGTAG, "setPreviewCallbackWithBuffer!" ); 
					mCamera.setPreviewCallbackWithBuffer(bufPreviewCallback);
				}
				catch(Exception e)
				{
					Log.e(LOGTAG, "Exception when calling setPreviewCallbackWithBuffers : " +  e.toString());
					return;
				}
	        	
				// 开始预览
	    	    mCamera.startPreview();
	    	    Log.d(LOGTAG, "setPreviewCallbackWithBuffers Done");
	        } catch (IOException e) {
	            Log.d(LOGTAG, "Error setting camera preview: " + e.getMessage());
	        }
        }
    }
    
    public void releasePreview()
    {
	    Log.d(LOGTAG, "Enter releasePreview function!" ); 
    	stopPreview();
    }

    public void surfaceDestroyed(SurfaceHolder holder) 
    {
    }

    byte[] previewCallbackBuffer = null; /* somewhat large buffer */
    public long  prevTime = 0;
    int currentFrame = 0;
    Camera.PreviewCallback bufPreviewCallback = new Camera.PreviewCallback() 
    {
		// Called for each frame previewed
		public void onPreviewFrame(byte[] data, Camera camera) 
		{			
	        // Advances before writing, so with curByteBuffer starting at 0 the first frame lands
	        // in slot 1, and slot 4 is followed by slot 0.
	        curByteBuffer = (curByteBuffer + 1) % maxByteBuffer;
			CameraHelperAPI.ConvertYUVtoRGBA(data, mByteBufferCameraFrame[curByteBuffer], capWidth, capHeight);
           
			// Set only after the conversion call returns, pointing readers at the slot just
			// filled.
			curByteBufferRead = curByteBuffer;

			// Add the buffer so that we can get more frames, but only if we plan on
            // processing more			
	        if(mIsStopping == false)
	        {
				// add the buffer so that we can get more frames				
				camera.addCallbackBuffer(data);
			}
	        else
	        {
	        	// Once stopping, the buffer is not handed back, so the camera gets no more buffers
	        	// and readers are told no frame is available.
	        	curByteBufferRead = -1;
	        }
	        
	        // currentFrame is not reset, so autofocus is triggered once per grabber, on its 30th
	        // frame.
	        ++currentFrame;
	        if( 30 == currentFrame)
	        {
	        	focusCameraNow();
	        }
		}	            		
	};   	
	
    /**
     * Does nothing when no camera is open. The autofocus result is ignored.
     */
    public void focusCameraNow()
    {
    	if( null == mCamera)
    		return;
    	mCamera.autoFocus(new Camera.AutoFocusCallback()
    	{
            @Override
            public void onAutoFocus(boolean success, Camera camera)
            {
            	
            }
        });
    }
     
    public void stopPreview()
    {
		if( null != mCamera)
		{
    		// Set before stopping so a frame callback still in flight does not hand its buffer
    		// back to a camera being released.
    		mIsStopping = true;
    		
			mCamera.stopPreview();
			mCamera.setPreviewCallbackWithBuffer(null);
			
			// With mCamera null afterwards, a second stopPreview does nothing and focus and size
			// queries return early.
			mCamera.release();
			mCamera = null;
			
			// The native helper is released only inside this branch, that is, only when a camera
			// was open.
			CameraHelperAPI.Release();
		}	
    }
    
    public int getCameraPreviewWidth()
    {
    	if( null != mCamera)
    	{
	        // Reads the live parameters on each call; both size getters return 0 when no camera is
	        // open.
	        Camera.Parameters parameters = mCamera.getParameters();
	        
	        return parameters.getPreviewSize().width;
        }
    	
    	return 0;
    }

    public int getCameraPreviewHeight()
    {
    	if( null != mCamera)
    	{
	    	Camera.Parameters parameters = mCamera.getParameters();
	    	
	    	return parameters.getPreviewSize().height;
    	}
    	
    	return 0;
    }	    
    
    public byte[] grabVideoFrame()
    {
		try 
		{	
			// -1 means no frame has been converted yet or the grabber is stopping; any exception
			// while fetching the array also yields null.
			if( -1 == curByteBufferRead )
				return null;	   
					
			return mByteBufferCameraFrame[curByteBufferRead].array();
		}
		catch(Exception e)
		{
			return null;
		}
    }		           
}
