package com.calvilia.vehicle;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.calvilia.vehicle.app.LoginApp;
import com.calvilia.vehicle.bean.User;
import com.calvilia.vehicle.net.request.LoginRequest;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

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

    /** Runs the main looper until done holds; fails after thirty seconds. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no answer within thirty seconds");
            }
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * As await, for screens showing the app's dialogs: with ShadowChoreographer paused, the main
     * looper runs in 16 ms frames, so their layout listeners do not loop.
     */
    public static void awaitFrames(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no answer within thirty seconds");
            }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the stand-in afresh and stores the account and password the app logs in with. */
    private static void storeAccount(String account, String password) {
        start();
        User user = Settings.getUser();
        user.setAccount(account);
        user.setPassword(password);
        Settings.setUser(user);
    }

    /** Starts the stand-in afresh and logs in with the login request alone, opening no screen. */
    public static void signIn(String account, String password) {
        storeAccount(account, password);
        try {
            assertEquals(0, new LoginRequest(RuntimeEnvironment.getApplication()).syncExecute().getStatus());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Starts the stand-in afresh and logs in as a person does who agreed to the policy and saw the
     * guide: the account and password stored, then the launcher's LoginApp, which logs in by itself.
     * Returns the intent that the login started (MainApp's).
     */
    public static Intent login(String account, String password) {
        storeAccount(account, password);
        Settings.setIsAgreePrivacyPolicy(true);
        Settings.setGuideVersionCode(BuildConfig.VERSION_CODE);
        Activity login = Robolectric.buildActivity(LoginApp.class).setup().get();
        ShadowActivity shadow = shadowOf(login);
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadow.getNextStartedActivity()) != null);
        return next[0];
    }
}
