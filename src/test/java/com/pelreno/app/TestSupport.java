/*
 * Test helpers shared by the test classes in one JVM. A StubServer is started lazily once and its
 * url is published as the pelreno.server property; signIn goes through it. run and await alternate
 * a real 50 ms sleep with 50 ms of main looper time, so background threads and posted work both
 * advance.
 */
package com.pelreno.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelreno.server.StubServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The server stand-in started once in this JVM on a free port, with pelreno.server pointed at it; the app's clock. */
public final class TestSupport {
    private static StubServer server;

    private TestSupport() {
    }

    public static synchronized StubServer server() {
        // The lock keeps parallel callers from starting two servers. Port 0 lets the system choose
        // a free port.
        if (server == null) {
            try {
                server = StubServer.start(0);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            // The property is set only after the first call, so code that reads pelreno.server
            // must run after server().
            System.setProperty("pelreno.server", server.url());
        }
        return server;
    }

    /** Signs the app in as the account of phone (made on the server if new) and returns its token. */
    public static String signIn(String phone) {
        // Calling server() here also ensures the property is set before the app logs in.
        String token = server().store.tokenFor(phone);
        App.getInstance().login(token, false);
        return token;
    }

    /** Lets background threads and the main looper run for the given time. */
    public static void run(long millis) {
        // Time is rounded up to whole 50 ms steps: 120 ms gives 3 steps.
        for (long t = 0; t < millis; t += 50) {
            step();
        }
    }

    /** Runs until cond holds (true) or the time is up (false). */
    public static boolean await(BooleanSupplier cond, long millis) {
        for (long t = 0; t < millis; t += 50) {
            if (cond.getAsBoolean()) {
                return true;
            }
            step();
        }
        // The condition is checked once more after the last step, so it can still hold when that
        // step met it.
        return cond.getAsBoolean();
    }

    private static void step() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the looper still advances for this step.
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
