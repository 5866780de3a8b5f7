/*
 * Checks one full launch. Host.setUp resets state, Host.start builds MainActivity and runs the
 * services it started, and then the plug-in manager must hold the three named plug-ins and
 * preferences must hold a non-empty push token under PUSH_KEY.
 */
package com.melrinia.akibank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melrinia.VestochkaPlugin;
import com.melrinia.cordova.plugin.deviceinfo.DeviceInfo;
import com.melrinia.cordova.plugin.fingerprint.FingerprintCrypto;
import com.melrinia.vestochka.utils.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: MainActivity starts, Cordova loads the three plug-ins from config.xml and
 * VestochkaPlugin's start keeps the push service's token. Also the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        // Only resets state; the test builds its own activity, so the launch itself is what is
        // tested.
        Host.setUp();
    }

    @Test
    public void appStartsWithPluginsAndPushKey() throws Exception {
        MainActivity activity = Host.start();

        VestochkaPlugin vestochka = Host.plugin(activity, "VestochkaPlugin");
        assertNotNull(vestochka);
        assertTrue(Host.<DeviceInfo>plugin(activity, "DeviceInfo") instanceof DeviceInfo);
        assertTrue(Host.<FingerprintCrypto>plugin(activity, "FingerprintCrypto") instanceof FingerprintCrypto);

        // The empty default makes a missing key fail the next assertion.
        String pushKey = PrefUtils.INSTANCE.getFromPrefs(activity, "PUSH_KEY", "");
        assertFalse(pushKey.isEmpty());
        // getPushToken must answer with the same value that was kept in preferences.
        assertEquals(pushKey, Host.exec(vestochka, "getPushToken").getStrMessage());
        System.out.println("App started: VestochkaPlugin, DeviceInfo and FingerprintCrypto loaded; push token " + pushKey);
    }
}
