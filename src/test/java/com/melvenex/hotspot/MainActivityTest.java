/*
 * Drives MainActivity under Robolectric against a VendorStandIn that serves update metadata and
 * the archive from a temporary folder, and checks the update prompt, the failure notices, the
 * install hand-off and the file provider. The class setup creates the folder and the VendorStandIn
 * once. Before each test, host gives the app a validated network and SIGNER as its installed
 * signature. Each test calls publish to write latest.json and the archive, builds the activity,
 * and then uses await and prompt to pump the main looper until the background check posts a
 * dialog, toast or started activity.
 */
package com.melvenex.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowToast;

import standins.VendorStandIn;

/** A1–A4: the launcher, the update check, download and install hand-off, and the file provider. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Package name used by the published metadata, the archive info and every content URI checked
     * below.
     */
    static final String PACKAGE = "com.melvenex.hotspot";
    /**
     * The installed app's signature bytes; publish stores a signer as its SHA-256 hex in the
     * certificate field, so passing other bytes makes the published certificate disagree with the
     * installed one.
     */
    static final byte[] SIGNER = "installed-signer".getBytes(StandardCharsets.UTF_8);
    /**
     * Archive body served for download; its length is the published size, and its digest is what a
     * matching publish passes as sha256.
     */
    static final byte[] APK = "update archive bytes".getBytes(StandardCharsets.UTF_8);
    static VendorStandIn vendor;
    static File updates;
    Context context;

    @BeforeClass public static void vendor() throws Exception {
        // The property is set before the VendorStandIn is built, so the folder path is already in
        // place when its constructor runs; every test writes into this same folder.
        updates = Files.createTempDirectory("updates").toFile();
        System.setProperty("standins.updates", updates.getPath());
        vendor = new VendorStandIn();
    }

    /**
     * One VendorStandIn serves all tests, so it is closed once, after the last one.
     */
    @AfterClass public static void stop() { vendor.close(); }

    /** Host state: a validated network and the installed app's signer. */
    @Before public void host() {
        context = RuntimeEnvironment.getApplication();
        validated(context);
        // Every signature check on the installed package now sees SIGNER, which publish(…, SIGNER,
        // …) matches and any other signer bytes do not.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(PACKAGE).signingInfo = signing(SIGNER);
    }

    /**
     * Gives the active network both the INTERNET and VALIDATED capabilities on one
     * NetworkCapabilities object.
     */
    static void validated(Context context) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /**
     * Wraps the signer bytes as the single Signature of a SigningInfo, the form used both for the
     * installed package and for the archive info.
     */
    static SigningInfo signing(byte[] signer) {
        SigningInfo info = new SigningInfo();
        ((ShadowSigningInfo) shadowOf(info)).setSignatures(new Signature[] {new Signature(signer)});
        return info;
    }

    /**
     * HexFormat.of() writes lower case, so the 32 digest bytes become 64 lowercase hex characters.
     */
    static String sha256(byte[] value) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value));
    }

    /**
     * Overwrites latest.json and writes an archive named after the version, so each later call
     * replaces what the next check sees; sha256 is written as given, which lets a test publish a
     * digest that does not match APK.
     */
    static void publish(long version, byte[] signer, String sha256) throws Exception {
        JSONObject latest = new JSONObject().put("versionCode", version).put("versionName", "1." + version)
            .put("package", PACKAGE).put("size", APK.length).put("sha256", sha256)
            .put("file", "Qatar-Hotspot-PRO-" + version + ".apk").put("certificate", sha256(signer));
        Files.write(new File(updates, "latest.json").toPath(), latest.toString().getBytes(StandardCharsets.UTF_8));
        Files.write(new File(updates, "Qatar-Hotspot-PRO-" + version + ".apk").toPath(), APK);
    }

    /** Runs the main looper until the background work has posted what the condition waits for. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 15 seconds, every 20 ms; idling the main looper first runs whatever the
        // background work posted, so the condition can see its effect.
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        // Throwing here turns a dialog or toast that never arrives into a test failure instead of
        // letting the test go on.
        throw new AssertionError("timed out");
    }

    static AlertDialog prompt(AlertDialog previous) throws InterruptedException {
        // Compares by identity: passing the dialog already shown waits for a new one, and null
        // waits for the first.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != previous);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New update available", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    /**
     * setup runs onCreate, onStart and onResume, so both the update check and the licence sync
     * scheduled in onCreate start; the test expects the prompt first and then the licence error
     * stored in LicenseSync's preferences.
     */
    @Test public void launcherRunsLicenceWorkAndPromptsForUpdate() throws Exception {
        LicenseSync.publish(context, "device", "token", 1, 2);
        publish(2, SIGNER, sha256(APK));
        Robolectric.buildActivity(MainActivity.class).setup();
        prompt(null);
        await(() -> LicenseSync.prefs(context).contains("error"));
        assertEquals("Registration rejected", LicenseSync.prefs(context).getString("error", ""));
    }

    @Test public void menuCheckPromptsOrTellsWhy() throws Exception {
        publish(2, SIGNER, sha256(APK));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog first = prompt(null);
        // Dismissed so the next prompt call can tell a fresh prompt from this one.
        first.dismiss();
        // Item 0 is the only menu item, and it runs the interactive check.
        shadowOf(activity).clickMenuItem(0);
        prompt(first);
        // Publishing version 1 means no newer version is offered, and the interactive check
        // reports that by toast instead of a prompt.
        publish(1, SIGNER, sha256(APK));
        shadowOf(activity).clickMenuItem(0);
        await(() -> "You have the latest version".equals(ShadowToast.getTextOfLatestToast()));
        // Version 2 again, but with the certificate digest of other bytes, so the published signer
        // no longer matches SIGNER and the check reports failure.
        publish(2, "another signer".getBytes(StandardCharsets.UTF_8), sha256(APK));
        shadowOf(activity).clickMenuItem(0);
        await(() -> "Could not check updates".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Host state: what the device's package parser would read from the downloaded archive. */
    void archive(long version) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.setLongVersionCode(version);
        info.signingInfo = signing(SIGNER);
        // Keyed by the partial download path in the cache folder; the version argument lets a test
        // make the archive's version differ from the published one.
        shadowOf(context.getPackageManager()).setPackageArchiveInfo(
            new File(context.getCacheDir(), "qatar-download.part.apk").getPath(), info);
    }

    @Test public void updateNowDownloadsVerifiesAndHandsOff() throws Exception {
        publish(2, SIGNER, sha256(APK));
        archive(2);
        // Install permission is granted up front, so the hand-off goes straight to the installer
        // rather than to the settings page.
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        prompt(null).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        // Expected: an install intent for the copy renamed to qatar-update.apk, shared through the
        // ".files" authority with a read grant, and the same URI repeated in the clip data; the
        // cached copy has the archive's full length.
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals(Uri.parse("content://" + PACKAGE + ".files/qatar-update.apk"), install.getData());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(install.getData(), install.getClipData().getItemAt(0).getUri());
        assertEquals(APK.length, new File(context.getCacheDir(), "qatar-update.apk").length());
    }

    @Test public void downloadFailsOnWrongChecksumOrArchive() throws Exception {
        // The published digest is of other bytes, so the downloaded archive fails its checksum.
        publish(2, SIGNER, sha256("other bytes".getBytes(StandardCharsets.UTF_8)));
        archive(2);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String failed = "Update download or verification failed. Retry from settings.";
        prompt(null).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        // No partial or finished file may remain in the cache after a failed download.
        assertEquals(0, context.getCacheDir().listFiles().length);

        publish(2, SIGNER, sha256(APK));
        // The digest is right now, but the archive reports version 3 against the published 2, so
        // verification fails at the archive check instead.
        archive(3);
        // Whatever dialog is latest after the first failure; prompt then waits for a dialog other
        // than this one.
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        // Clears the first failure's toast, so the await below cannot be satisfied by the old
        // message.
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(0);
        prompt(progress).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, context.getCacheDir().listFiles().length);
        // Neither failure may hand anything to the installer.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * No install permission is granted here, so the first hand-off opens the unknown-sources
     * settings page for this package.
     */
    @Test public void installWaitsForPermissionUntilNextResume() throws Exception {
        publish(2, SIGNER, sha256(APK));
        archive(2);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        prompt(null).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:" + PACKAGE, settings.getDataString());
        // Once permission is granted, pause and resume reach MainActivity.onResume, which calls
        // updates.resume(true), and the pending install starts then.
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test public void providerServesOnlyVoucherPdfsAndTheUpdate() throws Exception {
        // Arbitrary bytes under a voucher PDF name; the provider must return them unchanged.
        Files.write(new File(context.getCacheDir(), "vouchers-42.pdf").toPath(), APK);
        Files.write(new File(context.getCacheDir(), "qatar-update.apk").toPath(), new byte[3]);
        ContentResolver resolver = context.getContentResolver();
        Uri pdf = Uri.parse("content://" + PACKAGE + ".files/vouchers-42.pdf");
        try (ParcelFileDescriptor file = resolver.openFileDescriptor(pdf, "r");
             FileInputStream in = new FileInputStream(file.getFileDescriptor())) {
            assertEquals(new String(APK, StandardCharsets.UTF_8), new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The query row gives the display name at column 0 and the size at column 1; the update
        // file here holds 3 bytes.
        try (Cursor cursor = resolver.query(Uri.parse("content://" + PACKAGE + ".files/qatar-update.apk"), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("qatar-update.apk", cursor.getString(0));
            assertEquals(3, cursor.getLong(1));
        }
        assertEquals("application/pdf", resolver.getType(pdf));
        // Files open read-only: asking for "rw" fails with FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(pdf, "rw"));
        // Rejected names: no number after "vouchers-", a PDF name with another extension after it,
        // any other .apk, and an encoded "../" prefix.
        for (String name : new String[] {"vouchers-.pdf", "vouchers-1.pdf.apk", "other.apk", "..%2Fqatar-update.apk"})
            assertThrows(name, IllegalArgumentException.class,
                () -> resolver.openFileDescriptor(Uri.parse("content://" + PACKAGE + ".files/" + name), "r"));
        // Deletion through the provider is not supported.
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(pdf, null, null));
    }
}
