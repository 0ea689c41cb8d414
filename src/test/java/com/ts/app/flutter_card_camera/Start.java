/*
 * main runs this class as a JUnit test so Robolectric sets up the Android environment. It prints
 * every failure's trace to standard error and exits with status 1 on failure and 0 on success.
 */
package com.ts.app.flutter_card_camera;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** Starts the app under Robolectric and reads Host lines from standard input until it ends. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        Host host = new Host(true);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // The loop ends at end of input. An exception from exec ends the test, and main reports it
        // as a failure.
        for (String line; (line = in.readLine()) != null; ) {
            // Trimming means leading or trailing spaces never change the line passed to exec.
            if (!line.isBlank()) {
                host.exec(line.trim());
            }
        }
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
