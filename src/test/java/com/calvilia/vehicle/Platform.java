package com.calvilia.vehicle;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import platform.PlatformServer;

/**
 * Test helper: the stand-in platform (stubs/platform) in this JVM, at the manifest's calvilia.host,
 * and a wait for the app's async requests, which run on RxJava's io thread and answer on the main
 * looper.
 */
public class Platform {

    /** Starts the stand-in afresh, its state seeded again from its data file. */
    public static void start() {
        try {
            PlatformServer.start();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until done holds; fails after ten seconds. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no answer within ten seconds");
            }
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
