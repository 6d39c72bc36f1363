/*
 * Checks each VideoCaptureAPI call against ShadowCamera. It covers create's choice of camera,
 * preview size per mode, parameters and buffers, then the five-slot RGBA ring filled by the
 * preview callback, and getImage before any frame. It also checks autofocus on request and on
 * every 30th frame, and that delete releases the camera and drops later frames. Every test starts
 * from setUpPhone's two cameras.
 */
package com.rennoro.videocapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/** Each job as the engine calls it, with ShadowCamera set up as CaptureExample's phone. */
@RunWith(RobolectricTestRunner.class)
public class VideoCaptureAPITest {

	private VideoCaptureAPI api;

	@Before
	public void setUp() {
		CaptureExample.setUpPhone();
		new VideoCaptureAPI();
		api = VideoCaptureAPI.instance();
	}

	/**
	 * Returns the camera the grabber opened, or null when none could be opened.
	 */
	private Camera create(int mode, int isFrontal, int focusMode, int whiteBalanceMode) {
		api.rennoroCamera_create(mode, isFrontal, focusMode, whiteBalanceMode);
		return api.mCameraFrameGrabber.mCamera;
	}

	/** A 320x240 NV21 frame of one Y value, with no colour. */
	private static byte[] frame(int y) {
		// 320x240 is mode 0's preview size, giving 115200 bytes; chroma of 128 carries no colour,
		// so R, G and B come out equal.
		byte[] nv21 = new byte[320 * 240 * 3 / 2];
		Arrays.fill(nv21, 0, 320 * 240, (byte) y);
		Arrays.fill(nv21, 320 * 240, nv21.length, (byte) 128);
		return nv21;
	}

	@Test
	public void createSetsUpTheCameraTheEngineAsks() {
		// isFrontal 2 still opens camera 0, and focus mode 2 is not on that camera's list, so auto
		// stays.
		Camera.Parameters parameters = create(0, 2, 2, 0).getParameters();
		assertEquals("only isFrontal == 1 is the front camera", 0, ShadowCamera.getLastOpenedCameraId());
		assertEquals("a focus mode the camera lacks keeps the default",
				Camera.Parameters.FOCUS_MODE_AUTO, parameters.getFocusMode());
		assertEquals(Camera.Parameters.WHITE_BALANCE_AUTO, parameters.getWhiteBalance());
		api.rennoroCamera_delete();

		// Each row is a mode, then the preview width and height it gives.
		int[][] sizes = { { 0, 320, 240 }, { 2, 1280, 720 }, { 3, 720, 480 }, { 1, 640, 480 } };
		for (int[] size : sizes) {
			create(size[0], 0, 0, 0);
			assertEquals(size[1], api.mCameraFrameGrabber.getCameraPreviewWidth());
			assertEquals(size[2], api.mCameraFrameGrabber.getCameraPreviewHeight());
			api.rennoroCamera_delete();
		}

		Camera camera = create(0, 1, 1, 1);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		parameters = camera.getParameters();
		assertEquals(ImageFormat.NV21, parameters.getPreviewFormat());
		assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, parameters.getFocusMode());
		assertEquals(Camera.Parameters.WHITE_BALANCE_DAYLIGHT, parameters.getWhiteBalance());
		// Five RGBA slots in the ring, but only one NV21 buffer is handed to the camera, so each
		// frame must be given back before the next can come.
		assertEquals(5, api.mCameraFrameGrabber.mByteBufferCameraFrame.length);
		assertEquals(1, shadowOf(camera).getAddedCallbackBuffers().size());
		assertTrue(shadowOf(camera).isPreviewing());
	}

	@Test
	public void createWithNoCameraLeavesNone() {
		ShadowCamera.clearCameraInfo();
		assertNull(create(0, 0, 0, 0));
		assertEquals(0, api.mCameraFrameGrabber.getCameraPreviewWidth());
		assertNull(api.rennoroCamera_getImage());
	}

	@Test
	public void framesFillTheRingAsRgbaAndGoBackToTheCamera() {
		Camera camera = create(0, 0, 0, 0);
		// Y is 16 + n, so each frame differs; after frame n the newest slot is n % 5, so frame 5
		// wraps to slot 0 and frame 6 lands in slot 1.
		for (int n = 1; n <= 6; n++) {
			byte[] nv21 = frame(16 + n);
			shadowOf(camera).invokePreviewCallback(nv21);
			assertEquals(n % 5, api.mCameraFrameGrabber.curByteBufferRead);
			List<byte[]> returned = shadowOf(camera).getAddedCallbackBuffers();
			// The same array must be queued again, not a copy, so the camera reuses its one
			// buffer.
			assertSame(nv21, returned.get(returned.size() - 1));
		}
		// Frame 6 has Y 22, and (298 * (22 - 16) + 128) >> 8 is 1916 >> 8, which is 7.
		assertEquals("the newest slot holds the 6th frame as RGBA", (298 * 6 + 128) >> 8,
				api.mCameraFrameGrabber.mByteBufferCameraFrame[1].get(0) & 255);
	}

	@Test
	public void getImageIsNullWithoutAFrame() {
		assertNull("no camera created", api.rennoroCamera_getImage());
		create(0, 0, 0, 0);
		assertNull("before the first frame", api.rennoroCamera_getImage());
	}

	@Test
	public void autofocusWhenAskedAndOnThe30thFrame() {
		Camera camera = create(0, 0, 0, 0);
		api.rennoroCamera_focus();
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());

		Camera first = camera;
		camera = create(0, 0, 0, 0);
		assertTrue("a second create releases the first camera", shadowOf(first).isReleased());
		// The second camera is new, so only its own frames count; frames 1 to 29 ask nothing, and
		// the 30th asks for autofocus.
		for (int n = 1; n < 30; n++)
			shadowOf(camera).invokePreviewCallback(frame(16));
		assertFalse(shadowOf(camera).hasRequestedAutoFocus());
		shadowOf(camera).invokePreviewCallback(frame(16));
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());

		api.rennoroCamera_delete();
		api.rennoroCamera_focus(); // no camera: nothing to focus, and no crash
	}

	@Test
	public void previewSizeIsZeroAfterDelete() {
		create(2, 0, 0, 0);
		assertEquals(720, api.mCameraFrameGrabber.getCameraPreviewHeight());
		api.rennoroCamera_delete();
		assertEquals(0, api.mCameraFrameGrabber.getCameraPreviewWidth());
		assertEquals(0, api.mCameraFrameGrabber.getCameraPreviewHeight());
	}

	@Test
	public void deleteReleasesAndAFrameInFlightIsDropped() {
		Camera camera = create(0, 0, 0, 0);
		// As the first frame, it converts into slot 1.
		shadowOf(camera).invokePreviewCallback(frame(126));
		api.rennoroCamera_delete();
		assertTrue(shadowOf(camera).isReleased());
		assertFalse(shadowOf(camera).isPreviewing());

		byte[] late = frame(235);
		int queued = shadowOf(camera).getAddedCallbackBuffers().size();
		// A frame arriving after delete is pushed straight into the callback; it must not be
		// queued back, must leave the read index at -1, and must leave getImage null.
		api.mCameraFrameGrabber.bufPreviewCallback.onPreviewFrame(late, camera);
		assertEquals(queued, shadowOf(camera).getAddedCallbackBuffers().size());
		assertEquals(-1, api.mCameraFrameGrabber.curByteBufferRead);
		assertNull(api.rennoroCamera_getImage());
		// Slot 2 is where the late frame would have gone after the one in slot 1, so it must still
		// be zero.
		assertEquals("converter released: the slot is not written", 0,
				api.mCameraFrameGrabber.mByteBufferCameraFrame[2].get(0));
	}
}
