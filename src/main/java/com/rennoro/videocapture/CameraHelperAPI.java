/*
 * Binds to the native rennoroMagicFace library, loaded when the class is first initialised, for
 * frame conversion and its setup and teardown.
 */
package com.rennoro.videocapture;

import java.nio.ByteBuffer;

public class CameraHelperAPI {

	static 
    {
        System.loadLibrary("rennoroMagicFace");
    }
	
	public native static void Initialize(int width, int height);
	public native static void Release();
	public native static void ConvertYUVtoRGBA(byte[] input, ByteBuffer output, int width, int height);
}
