// Host stand-in: starts a program under Robolectric, the way Android would start the app.
// It runs the named class (a Robolectric-run class with one @Test method that plays the host)
// through JUnit and exits 0 when it ends without an error.
package com.selsafen.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class RobolectricMain {
    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(Class.forName(args[0]));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.out.flush();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
