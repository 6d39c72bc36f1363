/*
 * Checks the NV21 to RGBA converter on one 2x2 frame at a time: it must turn BT.601 YUV into
 * full-range RGBA with opaque alpha, read V before U, and leave the output untouched unless
 * Initialize has run and Release has not.
 */
package com.rennoro.videocapture;

import static org.junit.Assert.assertArrayEquals;

import java.nio.ByteBuffer;
import org.junit.After;
import org.junit.Test;

public class CameraHelperAPITest {

	/** A 2x2 NV21 frame: four Y bytes, then one V and one U byte. */
	private static byte[] convert(int y, int v, int u) {
		// Four bytes per RGBA pixel, so 16 bytes; the direct buffer starts zero-filled, which the
		// second test relies on to see that nothing was written.
		ByteBuffer out = ByteBuffer.allocateDirect(2 * 2 * 4);
		byte[] yuv = { (byte) y, (byte) y, (byte) y, (byte) y, (byte) v, (byte) u };
		CameraHelperAPI.ConvertYUVtoRGBA(yuv, out, 2, 2);
		byte[] pixel = new byte[4];
		// Offset 12 is the fourth and last pixel, the one read farthest into the frame.
		out.get(12, pixel);
		return pixel;
	}

	private static byte[] rgba(int r, int g, int b, int a) {
		return new byte[] { (byte) r, (byte) g, (byte) b, (byte) a };
	}

	@After
	public void release() {
		// Releasing after every test keeps converter state from one test from reaching the next.
		CameraHelperAPI.Release();
	}

	@Test
	public void convertsBt601ColoursWithVBeforeU() {
		CameraHelperAPI.Initialize(2, 2);
		assertArrayEquals("grey", rgba(128, 128, 128, 255), convert(126, 128, 128));
		assertArrayEquals("black", rgba(0, 0, 0, 255), convert(16, 128, 128));
		assertArrayEquals("white", rgba(255, 255, 255, 255), convert(235, 128, 128));
		assertArrayEquals("red", rgba(255, 0, 0, 255), convert(81, 240, 90));
		assertArrayEquals("blue", rgba(0, 0, 255, 255), convert(41, 110, 240));
	}

	@Test
	public void writesNothingWhenNotPrepared() {
		assertArrayEquals("before Initialize", new byte[4], convert(126, 128, 128));
		CameraHelperAPI.Initialize(2, 2);
		CameraHelperAPI.Release();
		assertArrayEquals("after Release", new byte[4], convert(126, 128, 128));
	}
}
