/*
 * Drives VideoCaptureAPI through a whole session in the order the engine calls it, with its
 * settings taken from system properties. It creates a camera, then feeds raw NV21 frames from a
 * file through the camera's preview callback and prints what each one leaves in the grabber's RGBA
 * ring. It can save the newest slot as a PNG, then asks for autofocus and deletes the camera.
 * setUpPhone must run before create, because create opens a camera by id from the registered
 * CameraInfo. The run only prints and asserts nothing.
 */
package com.rennoro.videocapture;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

/**
 * A stand-in for the game engine, which is not rebuilt here: it makes the calls the engine makes
 * through JNI. Robolectric's ShadowCamera stands in for the camera device, set up in setUpPhone as a
 * phone reports itself. Run: mvn -q test -Dtest=CaptureExample -Dframes=FILE -Dmode=0 -Dpng=out.png
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureExample {

	/** A back camera (0) and a front camera (1), each listing two focus and two white balance modes. */
	static void setUpPhone() {
		// Clearing first means each call, including the one before every VideoCaptureAPITest test,
		// leaves exactly these two cameras.
		ShadowCamera.clearCameraInfo();
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
			ShadowCamera.addCameraInfo(id, info);
			// The supported-mode lists are written through an opened camera, which is released
			// again so the code under test can open the same id.
			Camera camera = Camera.open(id);
			Camera.Parameters parameters = camera.getParameters();
			parameters.set("focus-mode-values", "auto,continuous-video");
			parameters.set("whitebalance-values", "auto,daylight");
			camera.setParameters(parameters);
			camera.release();
		}
	}

	@Test
	public void run() throws Exception {
		// Sends android.util.Log output, including the grabber's, to the console.
		ShadowLog.stream = System.out;
		setUpPhone();
		VideoCaptureAPI api = VideoCaptureAPI.instance();
		// The defaults are mode 1 (640x480), the back camera, focus mode 1 (continuous-video) and
		// white balance 0 (auto), matching what VideoCaptureAPITest checks.
		api.rennoroCamera_create(Integer.getInteger("mode", 1), Integer.getInteger("isFrontal", 0),
				Integer.getInteger("focusMode", 1), Integer.getInteger("whiteBalanceMode", 0));
		CameraFrameGrabber grabber = api.mCameraFrameGrabber;
		int width = grabber.getCameraPreviewWidth(), height = grabber.getCameraPreviewHeight();
		System.out.println("preview size: " + width + "x" + height);
		// With no camera opened the preview size prints as 0x0, and there is nothing to feed.
		if (grabber.mCamera == null)
			return;
		Camera camera = grabber.mCamera;
		System.out.println("focus: " + camera.getParameters().getFocusMode()
				+ ", white balance: " + camera.getParameters().getWhiteBalance());

		String frames = System.getProperty("frames"), png = System.getProperty("png");
		byte[] all = frames == null ? new byte[0] : Files.readAllBytes(new File(frames).toPath());
		// An NV21 frame is a full Y plane plus half as many chroma bytes, so 640x480 gives 460800
		// bytes.
		int frameSize = width * height * 3 / 2;
		// Only whole frames are fed, and a trailing partial one is ignored; with no frames
		// property the array is empty and the loop never runs.
		for (int n = 0; (n + 1) * frameSize <= all.length; n++) {
			byte[] frame = new byte[frameSize];
			System.arraycopy(all, n * frameSize, frame, 0, frameSize);
			// The shadow calls the grabber's callback at once, so the converted frame is already
			// in the ring when the next line reads it.
			shadowOf(camera).invokePreviewCallback(frame);
			ByteBuffer slot = grabber.mByteBufferCameraFrame[grabber.curByteBufferRead];
			System.out.println("frame " + n + ": getImage " + api.rennoroCamera_getImage() + ", slot "
					+ grabber.curByteBufferRead + ", first pixel " + (slot.get(0) & 255) + ","
					+ (slot.get(1) & 255) + "," + (slot.get(2) & 255) + "," + (slot.get(3) & 255));
		}
		// A read index of -1 means no frame was delivered.
		if (grabber.curByteBufferRead == -1) {
			System.out.println("no frame has come yet");
		} else if (png != null) {
			ByteBuffer slot = grabber.mByteBufferCameraFrame[grabber.curByteBufferRead];
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			// Pixel i sits at column i % width and row i / width; the RGBA bytes are repacked as
			// an ARGB int, with byte 3 as alpha in the top bits and blue lowest.
			for (int i = 0; i < width * height; i++)
				image.setRGB(i % width, i / width, (slot.get(4 * i + 3) & 255) << 24
						| (slot.get(4 * i) & 255) << 16 | (slot.get(4 * i + 1) & 255) << 8 | slot.get(4 * i + 2) & 255);
			ImageIO.write(image, "png", new File(png));
			System.out.println("newest frame written to " + png);
		}

		api.rennoroCamera_focus();
		System.out.println("autofocus asked: " + shadowOf(camera).hasRequestedAutoFocus());
		api.rennoroCamera_delete();
		System.out.println("camera released: " + shadowOf(camera).isReleased());
	}
}
