/*
 * Runs the licence sync worker, the account client and print branding under Robolectric, alongside
 * one VendorStandIn that is built before the class and closed after it. Each test takes the
 * Robolectric application as its context. Steps that need a network first call
 * MainActivityTest.validated, and work started in the background is awaited by polling prefs
 * through MainActivityTest.await. The branding tests build solid-colour PNGs and bitmaps, then
 * check pixels at computed positions.
 */
package com.melvenex.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.VendorStandIn;

/** A5–A7: licence sync, the account service and print branding. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    static VendorStandIn vendor;
    Context context;

    @BeforeClass public static void vendor() throws Exception { vendor = new VendorStandIn(); }

    @AfterClass public static void stop() { vendor.close(); }

    @Before public void context() { context = RuntimeEnvironment.getApplication(); }

    @Test public void licenceRequestIsSentAndRefused() throws Exception {
        // With the network validated, a first run must succeed and leave no error in the sync
        // prefs.
        MainActivityTest.validated(context);
        LicenseSync worker = new LicenseSync(context, new WorkerParameters());
        assertEquals(Worker.Result.success(), worker.doWork());
        assertFalse(LicenseSync.prefs(context).contains("error"));

        // now starts a run away from the test thread, so the test polls until the error appears.
        // Afterwards the stored request keeps cursor 7 from publish, and a direct run reports
        // failure.
        LicenseSync.publish(context, "device", "token", 7, 100);
        LicenseSync.now(context);
        MainActivityTest.await(() -> LicenseSync.prefs(context).contains("error"));
        assertEquals("Registration rejected", LicenseSync.prefs(context).getString("error", ""));
        assertEquals(Worker.Result.failure(), worker.doWork());
        assertEquals(7, new JSONObject(LicenseSync.prefs(context).getString("request", "")).getLong("cursor"));

        // A stored request that is not valid JSON makes the worker ask for a retry instead of
        // failing.
        LicenseSync.prefs(context).edit().putString("request", "{broken").commit();
        assertEquals(Worker.Result.retry(), worker.doWork());
    }

    @Test public void accountCallsReachTheServiceOverAValidatedNetwork() throws Exception {
        String phone = LoginRules.normalize("0912345678");
        JSONObject credentials = AccountApi.object("phone", phone, "password", "correct horse battery");
        // These checks run before the network is validated. The internet check throws, yet an
        // unknown path and a body of 16 << 10 = 16,384 characters each get their own message, so
        // both are refused before the network is checked.
        IOException refused = assertThrows(IOException.class, () -> AccountApi.internet(context));
        assertEquals("Internet required for Qatar account", refused.getMessage());
        assertEquals("Unknown account API", assertThrows(IOException.class,
            () -> AccountApi.call(context, "sales/push/x", null, credentials)).getMessage());
        assertEquals("Account request too large", assertThrows(IOException.class,
            () -> AccountApi.call(context, "login", null, AccountApi.object("x", "y".repeat(16 << 10)))).getMessage());

        MainActivityTest.validated(context);
        // A first register succeeds; repeating it gives a Failure whose status LoginRules maps to
        // EXISTS during registration.
        AccountApi.call(context, "register", null, credentials);
        AccountApi.Failure exists = assertThrows(AccountApi.Failure.class, () -> AccountApi.call(context, "register", null, credentials));
        assertEquals("EXISTS", LoginRules.failure(exists.status, true));
        // The login token authorizes account reads, and an empty token gets 401.
        String token = AccountApi.call(context, "login", null, credentials).getString("token");
        assertEquals(phone, AccountApi.call(context, "account", token, new JSONObject()).getString("phone"));
        assertEquals(401, assertThrows(AccountApi.Failure.class, () -> AccountApi.call(context, "account", "", new JSONObject())).status);

        // A wrong password and an unpaid debit come back as a Failure carrying both the status and
        // the code: 401 with CREDENTIALS, and 402 with UNPAID.
        AccountApi.Failure wrong = assertThrows(AccountApi.Failure.class,
            () -> AccountApi.call(context, "login", null, AccountApi.object("phone", phone, "password", "wrong")));
        assertEquals(401, wrong.status);
        assertEquals("CREDENTIALS", wrong.code);
        assertEquals("CREDENTIALS", LoginRules.failure(wrong.status, false));
        AccountApi.Failure unpaid = assertThrows(AccountApi.Failure.class,
            () -> AccountApi.call(context, "debit/bound", token, AccountApi.object("amount", 5)));
        assertEquals(402, unpaid.status);
        assertEquals("UNPAID", unpaid.code);
    }

    /**
     * PNG is lossless, so the quality hint of 100 has no effect and every pixel keeps the exact
     * colour.
     */
    static byte[] png(int width, int height, int color) {
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        image.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test public void logoIsShrunkEncodedAndReadBack() throws Exception {
        int color = Color.rgb(200, 30, 40);
        // A 300 × 200 image is shrunk to 128 wide and keeps its ratio: 200 × 128 / 300 = 85.3,
        // giving 85 rows, and the centre pixel keeps the colour.
        Bitmap logo = PrintBrand.decode(PrintBrand.logo(new ByteArrayInputStream(png(300, 200, color))));
        assertEquals(128, logo.getWidth());
        assertEquals(85, logo.getHeight());
        assertEquals(color, logo.getPixel(64, 40));

        // MAX_INPUT + 1 zero bytes must fail with the size message. decode gives null for a string
        // that is too long, one that is not base64, or an image wider than 128.
        assertEquals("Image exceeds 4 MB", assertThrows(IOException.class,
            () -> PrintBrand.logo(RulesTest.zeros(PrintBrand.MAX_INPUT + 1))).getMessage());
        assertThrows(IOException.class, () -> PrintBrand.logo(new ByteArrayInputStream("not an image".getBytes())));
        assertThrows(IOException.class, () -> PrintBrand.logo(null));
        assertNull(PrintBrand.decode("A".repeat(PrintBrand.MAX_ENCODED + 1)));
        assertNull(PrintBrand.decode("%%%"));
        assertNull(PrintBrand.decode(android.util.Base64.encodeToString(png(129, 10, color), android.util.Base64.NO_WRAP)));
    }

    @Test public void voucherQrAndLogoArePainted() throws Exception {
        // Requesting 1 × 1 lets the writer use the code's natural size, quiet zone included. Each
        // module is then painted as a 4-pixel cell at offset 10, and the test samples the centre
        // of each cell.
        BitMatrix matrix = new QRCodeWriter().encode("AB12CD", BarcodeFormat.QR_CODE, 1, 1);
        int cell = 4, side = matrix.getWidth() * cell;
        Bitmap page = Bitmap.createBitmap(side + 10, side + 10, Bitmap.Config.ARGB_8888);
        PrintBrand.drawQr(new Canvas(page), "AB12CD", 10, 10, side, side);
        for (int y = 0; y < matrix.getHeight(); y++)
            for (int x = 0; x < matrix.getWidth(); x++)
                assertEquals(matrix.get(x, y) ? Color.BLACK : Color.WHITE, page.getPixel(10 + x * cell + 2, 10 + y * cell + 2));
        // drawQr refuses a payload that contains a hyphen.
        assertThrows(IllegalArgumentException.class, () -> PrintBrand.drawQr(new Canvas(page), "AB-12", 0, 0, 10, 10));

        Bitmap logo = Bitmap.createBitmap(128, 64, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.BLUE);
        Bitmap square = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        // The 128 × 64 logo fits the 100-pixel box as 100 × 50, centred vertically, so it spans
        // rows 35 to 84. Rows 37 and 83 are therefore blue, while rows 33 and 86 stay transparent.
        PrintBrand.drawLogo(new Canvas(square), logo, 10, 10, 100);
        assertEquals(Color.BLUE, square.getPixel(12, 37));
        assertEquals(Color.BLUE, square.getPixel(107, 83));
        assertEquals(0, square.getPixel(60, 33));
        assertEquals(0, square.getPixel(60, 86));
    }
}
