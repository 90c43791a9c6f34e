package com.beldario.appid1012.start;

import static org.junit.Assert.assertEquals;

import com.beldario.appid1012.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Test
    public void freshInstallGoesFromTheLauncherToTheSplash() throws Exception {
        AppHost host = AppHost.start(true).launch();
        assertEquals(Arrays.asList("StartActivity"), host.stackNames().subList(host.stackNames().size() - 1, host.stackNames().size()));
    }
}
