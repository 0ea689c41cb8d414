/*
 * Test base: run passes lines to the Host one at a time and in order, and assertSaid checks the
 * Host transcript afterwards.
 */
package com.ts.app.flutter_card_camera;

import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Launches the app in a Host before each test and leaves its singletons clean after it. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {

    protected Host host;

    @Before
    public void launch() {
        host = new Host(false);
    }

    @After
    public void close() {
        host.close();
    }

    protected void run(String... lines) throws JSONException {
        for (String line : lines) {
            // If exec throws a JSONException, run stops there and the remaining lines are skipped.
            host.exec(line);
        }
    }

    protected void assertSaid(String... texts) {
        for (String text : texts) {
            // Each text is a substring check on the whole transcript, so the texts may appear in
            // any order; a failure message prints the full transcript.
            assertTrue(host.said + "\nlacks: " + text, host.said.toString().contains(text));
        }
    }
}
