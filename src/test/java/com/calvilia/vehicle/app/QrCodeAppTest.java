/*
 * Robolectric tests of QrCodeApp, the scanner that returns the text of a QR code seen by the
 * camera. Two shadows stand in for the hardware. PreviewSurface gives the screen a holder with a
 * surface. OpenedCamera records the camera the screen opens in a static field, so tests can push
 * preview frames into it, and throws while busy is set. start() builds the screen and advances the
 * main looper past the delayed open, and frame() paints a code into a YUV 4:2:0-sized buffer; the
 * tests cover a good scan, a camera that will not open, and a screen destroyed before the open.
 */
package com.calvilia.vehicle.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.calvilia.vehicle.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {QrCodeAppTest.PreviewSurface.class, QrCodeAppTest.OpenedCamera.class})
public class QrCodeAppTest {

    /** A preview holder that has its surface, as on a device. */
    @Implements(SurfaceView.class)
    public static class PreviewSurface extends ShadowSurfaceView {
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                // Shadow.newInstanceOf builds a Surface without running its constructor, so
                // getSurface returns an object rather than null.
                return Shadow.newInstanceOf(Surface.class);
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /** Keeps the camera the screen opens; fails to open it while busy, as a camera in use does. */
    @Implements(Camera.class)
    public static class OpenedCamera extends ShadowCamera {
        /**
         * These fields are static, so tests can reach the opened camera without a handle on it
         * from the screen; tests that need a clean value reset the fields themselves.
         */
        static Camera camera;
        static boolean busy;

        @Implementation
        protected static Camera open() {
            if (busy) throw new RuntimeException("Fail to connect to camera service");
            // open(0) gives the shadow's camera 0, which is kept in camera as it is returned.
            return camera = open(0);
        }
    }

    /** A 640x480 preview frame (the camera's preview size) with the QR code of text, or blank. */
    private static byte[] frame(String text) throws Exception {
        // 640 × 480 × 3 / 2 = 460800 bytes: a full luminance plane of 307200 bytes followed by the
        // half-size chroma data, which stays zero; only the luminance plane is painted.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        BitMatrix code = text == null ? null : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                // The 300 × 300 code is centred: (640 − 300) / 2 = 170 and (480 − 300) / 2 = 90,
                // so it covers x 170–469 and y 90–389; every other pixel stays white at 255.
                boolean dark = code != null && x >= 170 && x < 470 && y >= 90 && y < 390 && code.get(x - 170, y - 90);
                frame[y * 640 + x] = (byte) (dark ? 0 : 255);
            }
        }
        return frame;
    }

    /** As utils.Windows.goQrCodeApp starts it; the camera opens 300 ms later. */
    private static QrCodeApp start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QrCodeApp.class);
        QrCodeApp app = Robolectric.buildActivity(QrCodeApp.class, intent).setup().get();
        // Advancing the main looper's clock by 300 ms runs the open that was posted during setup,
        // so OpenedCamera.camera is set when start returns.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        return app;
    }

    @Test
    public void returnsTheCodeHeldInFrontOfTheCamera() throws Exception {
        QrCodeApp app = start();
        // A blank frame holds no code, so the screen must keep scanning.
        shadowOf(OpenedCamera.camera).invokePreviewCallback(frame(null));
        assertFalse(app.isFinishing());
        shadowOf(OpenedCamera.camera).invokePreviewCallback(frame("300008"));
        assertTrue(app.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(app).getResultCode());
        // The decoded text comes back with RESULT_OK under the extra key "data".
        assertEquals("300008", shadowOf(app).getResultIntent().getStringExtra("data"));
    }

    @Test
    public void aCameraThatCannotOpenToastsAndCancels() {
        // busy makes OpenedCamera.open throw, as a camera held elsewhere does; the finally block
        // clears it so the static flag cannot reach the class's other tests.
        OpenedCamera.busy = true;
        try {
            QrCodeApp app = start();
            assertTrue(app.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(app).getResultCode());
            assertEquals(app.getString(R.string.qrcode_fail), ShadowToast.getTextOfLatestToast());
        } finally {
            OpenedCamera.busy = false;
        }
    }

    @Test
    public void closedBeforeTheCameraOpensItLeavesTheCameraClosed() {
        // The field is cleared first so that a camera left by an earlier test cannot pass the
        // final check.
        OpenedCamera.camera = null;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QrCodeApp.class);
        // The whole lifecycle runs before the clock moves, so the screen is destroyed while its
        // 300 ms open is still pending; idling afterwards must not open the camera.
        Robolectric.buildActivity(QrCodeApp.class, intent).setup().pause().stop().destroy();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull(OpenedCamera.camera);
    }
}
