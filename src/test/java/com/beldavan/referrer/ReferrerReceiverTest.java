/*
 * Robolectric tests that send broadcasts through the application context and check two effects: a
 * Referrer.txt file in the external files directory, and calls to the First and Second receivers.
 * Those receivers are named in application meta-data under a numbered prefix, and each call is
 * recorded in a shared static list. setUp clears that list and gives the package a fresh meta-data
 * bundle, so each test starts with no forwarding entries and no recorded calls.
 */
package com.beldavan.referrer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PermissionInfo;
import android.os.Bundle;
import android.os.Looper;

import com.beldavan.hyperdome.Manifest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Broadcasts go through the manifest's registration of ReferrerReceiver, as the host sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class ReferrerReceiverTest {
    private static final String INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";
    private static final String FORWARD_NAME = "com.beldavan.referrer.ReferrerReceiver_";
    /**
     * Static because the framework creates the receivers from their class names, so they cannot
     * hold a reference to the test instance.
     */
    private static final List<String> received = new ArrayList<String>();

    private Context context;
    private Bundle metaData;

    public static class First extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add("First");
        }
    }

    public static class Second extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add("Second");
        }
    }

    @Before
    public void setUp() {
        received.clear();
        context = RuntimeEnvironment.getApplication();
        ApplicationInfo info = shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo;
        info.metaData = new Bundle();
        // Kept so that tests can add forwarding entries after setup, directly into the bundle the
        // package manager returns.
        metaData = info.metaData;
    }

    private void send(Intent intent) {
        context.sendBroadcast(intent);
        // Broadcasts are queued on the main looper, so without draining it the assertions would
        // run before any onReceive.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent referrer(String referrer) {
        return new Intent(INSTALL_REFERRER).putExtra("referrer", referrer);
    }

    private File referrerFile() {
        return new File(context.getExternalFilesDir(null), "Referrer.txt");
    }

    @Test
    public void installReferrerWritesNumericSource() throws Exception {
        // The referrer is URL-encoded: it decodes to utm_source=7&utm_medium=cpc, so the file
        // holds "7".
        send(referrer("utm_source%3D7%26utm_medium%3Dcpc"));
        assertEquals("7", new String(Files.readAllBytes(referrerFile().toPath()), "UTF-8"));

        // The second send replaces the file's content, and utm_source is found even when it is not
        // the first parameter.
        send(referrer("utm_medium=cpc&utm_source=42"));
        assertEquals("42", new String(Files.readAllBytes(referrerFile().toPath()), "UTF-8"));
    }

    @Test
    public void nothingIsWrittenWithoutNumericSource() {
        // A forwarding target makes each delivery countable even when the receiver writes nothing.
        metaData.putString(FORWARD_NAME + 1, First.class.getName());
        // This has a different action but is addressed to the receiver's class, so it still
        // arrives.
        send(new Intent("com.beldavan.OTHER").setClass(context, ReferrerReceiver.class)
                .putExtra("referrer", "utm_source=7"));
        send(new Intent(INSTALL_REFERRER));
        send(referrer("utm_medium=cpc"));
        send(referrer("utm_source=abc"));
        // Zero is not accepted as a numeric source.
        send(referrer("utm_source=0"));

        // Each broadcast reached the receiver, which forwarded it and wrote nothing.
        assertEquals(5, received.size());
        assertFalse(referrerFile().exists());
    }

    @Test
    public void forwardsToNamedReceiversInOrder() {
        metaData.putString(FORWARD_NAME + 1, First.class.getName());
        metaData.putString(FORWARD_NAME + 2, Second.class.getName());
        send(referrer("utm_source=7"));
        assertEquals(Arrays.asList("First", "Second"), received);

        received.clear();
        // An empty name at index 1 stops all forwarding, including the entry still registered at
        // index 2.
        metaData.putString(FORWARD_NAME + 1, "");
        send(referrer("utm_source=7"));
        assertEquals(0, received.size());
    }

    @Test
    public void declaresOwnPermission() throws Exception {
        // Looks up the C2D_MESSAGE permission that the app declares for itself.
        PermissionInfo info = context.getPackageManager()
                .getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0);
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE, info.getProtection());
    }
}
