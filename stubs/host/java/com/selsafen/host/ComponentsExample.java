// Host stand-in: plays the host's part for the heartbeat and user-agent components. It registers
// them with the application Context in the container, prints the user agent, then the heartbeat
// codes for one SDK twice and a second SDK once (COMBINED, NONE, SDK).
package com.selsafen.host;

import android.content.Context;

import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.r.f_2;
import com.google.firebase.u.h_2;
import com.google.firebase.u.i_2;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ComponentsExample {
  @Test
  public void run() {
    Context context = RuntimeEnvironment.getApplication();
    ComponentRuntime runtime =
        new ComponentRuntime(
            List.of(
                com.google.firebase.r.d_2.b(),
                com.google.firebase.u.d_2.b(),
                h_2.a("selsafen-framework", "1.0.0"),
                h_2.a("dfu", "2.5.0"),
                h_2.b(
                    "android-target-sdk",
                    c -> String.valueOf(c.getApplicationInfo().targetSdkVersion))),
            context);

    System.out.println(runtime.get(i_2.class).a());
    f_2 heartbeat = runtime.get(f_2.class);
    System.out.println(heartbeat.a("fire-core").name());
    System.out.println(heartbeat.a("fire-core").name());
    System.out.println(heartbeat.a("fire-analytics").name());
  }
}
