/*
 * The start: runs the app under Robolectric as the phone would (see AppHost), from the manifest's
 * LAUNCHER activity, then takes the user's steps given as -Dsteps="step;step;..." (see
 * AppHost.step), printing the activity stack and the visible texts after each, and saves a
 * screenshot (-Dshot, default target/screen.png). -Dserver=down runs it with the servers
 * unreachable; -Ddownloads=manual leaves downloads waiting for the step "download".
 */
package com.beldario.appid1012.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void run() throws Exception {
        AppHost host = AppHost.start(!"down".equals(System.getProperty("server")));
        host.autoDownload = !"manual".equals(System.getProperty("downloads"));
        host.launch();
        host.print();
        String steps = System.getProperty("steps", "");
        for (String step : steps.split(";")) {
            if (!step.trim().isEmpty()) {
                host.step(step.trim());
                host.print();
            }
        }
        host.screenshot(new File(System.getProperty("shot", "target/screen.png")));
    }
}
