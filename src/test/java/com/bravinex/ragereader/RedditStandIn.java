/*
 * Starts a python3 stub server at most once while it is still running, logs its output under
 * target, and checks port 80 up to 100 times, 100 ms apart, about 10 s in all. stop ends it, and a
 * shutdown hook ends it if the JVM exits first. waitUntil drives Robolectric's main looper so the
 * app's task callbacks run inside the test.
 */
package com.bravinex.ragereader;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/** Test helper: runs stubs/reddit.py on the sample data, and waits for the app's tasks. */
public class RedditStandIn {

    private static Process process;

    public static void start() throws Exception {
        // Calling start again while the process is alive does nothing, so every test setup can
        // call it.
        if (process != null && process.isAlive()) {
            return;
        }
        process = new ProcessBuilder("python3", "stubs/reddit.py", "stubs/sample.json")
                .redirectErrorStream(true).redirectOutput(new File("target/reddit-stand-in.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 100; i++) {
            // A connection succeeds only once the stub is listening; the socket is closed straight
            // away.
            try (Socket socket = new Socket("127.0.0.1", 80)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("the reddit stand-in did not start");
    }

    public static void stop() throws Exception {
        if (process != null) {
            process.destroy();
            // Waiting for the process to end frees the port before a later start binds it again.
            process.waitFor();
        }
    }

    /** Runs the main looper, as the app's own thread would, until done holds. */
    public static void waitUntil(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Idling runs posted main-thread work such as onPostExecute, and the short sleep gives
            // background threads time to finish.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
