/*
 * Prepares and draws printed voucher branding. logo shrinks an uploaded image to a Base64 PNG
 * string. decode turns that string back into a bitmap, drawLogo fits it into a square, and drawQr
 * paints the voucher code as a QR grid. logo and decode share the 128-pixel and MAX_ENCODED
 * limits, so any string logo produces passes decode's checks. Nothing is kept between calls; the
 * drawing methods only paint onto the Canvas they are given.
 */
package com.melvenex.hotspot;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class PrintBrand {
  /**
   * Byte cap on the raw image read by logo: 4 × 1024 × 1024 = 4,194,304 bytes.
   */
  static final int MAX_INPUT = 4 * 1024 * 1024;
  /**
   * Character cap on the Base64 logo, enforced both when logo produces it and when decode accepts
   * it.
   */
  static final int MAX_ENCODED = 100_000;

  /** Normalizes an image into a small Base64 PNG of at most 128 pixels per side. */
  static String logo(InputStream input) throws IOException {
    if (input == null) throw new IOException("Image unavailable");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (InputStream in = input) {
      byte[] b = new byte[8192];
      int n;
      while ((n = in.read(b)) != -1) {
        // Checked before each write so the buffer never grows past MAX_INPUT; an image of exactly
        // that size is still accepted.
        if (out.size() + n > MAX_INPUT) throw new IOException("Image exceeds 4 MB");
        out.write(b, 0, n);
      }
    }
    byte[] raw = out.toByteArray();
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    // This pass reads only the header. An undecodable header leaves outWidth and outHeight at -1,
    // which fails the check below.
    BitmapFactory.decodeByteArray(raw, 0, raw.length, bounds);
    if (bounds.outWidth < 1 || bounds.outHeight < 1 || bounds.outWidth > 8192 || bounds.outHeight > 8192) {
      throw new IOException("Invalid image dimensions");
    }
    BitmapFactory.Options opts = new BitmapFactory.Options();
    opts.inSampleSize = 1;
    while (Math.max(bounds.outWidth, bounds.outHeight) / opts.inSampleSize > 256) opts.inSampleSize *= 2;
    Bitmap source = BitmapFactory.decodeByteArray(raw, 0, raw.length, opts);
    if (source == null) throw new IOException("Invalid image");
    // Fits the longest side to 128 and never enlarges. Example: a 187×120 decode gets scale
    // 128/187 ≈ 0.684 and becomes 128×82. Math.max(1, …) keeps a thin side from rounding to zero.
    float scale = Math.min(1f, 128f / Math.max(source.getWidth(), source.getHeight()));
    Bitmap bitmap = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * scale)),
        Math.max(1, Math.round(source.getHeight() * scale)), true);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    try {
      if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, png)) throw new IOException("Image encoding failed");
      String encoded = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
      if (encoded.length() > MAX_ENCODED) throw new IOException("Logo too large");
      return encoded;
    } finally {
      // createScaledBitmap can return the source itself when no resize is needed, so the scaled
      // bitmap is recycled only when it is separate, avoiding a double recycle.
      if (bitmap != source) bitmap.recycle();
      source.recycle();
    }
  }

  /** Decodes an optional logo; malformed or oversized data yields null. */
  static Bitmap decode(String base64) {
    // The length check comes first so oversized strings are never Base64-decoded.
    if (base64 == null || base64.isEmpty() || base64.length() > MAX_ENCODED) return null;
    try {
      byte[] raw = Base64.decode(base64, Base64.NO_WRAP);
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(raw, 0, raw.length, bounds);
      // Matches the 128-pixel output of logo. decodeByteArray can still return null when the
      // header parses but the pixels do not.
      if (bounds.outWidth < 1 || bounds.outHeight < 1 || bounds.outWidth > 128 || bounds.outHeight > 128) return null;
      return BitmapFactory.decodeByteArray(raw, 0, raw.length);
    } catch (IllegalArgumentException ignored) { return null; }
  }

  /**
   * Scales the logo uniformly to fit a side×side square at (x, y) and centers it. Example: a
   * 128×64 logo with side 100 gets scale 0.78125 and draws at 100×50, offset 25 down. A null logo
   * draws nothing.
   */
  static void drawLogo(Canvas canvas, Bitmap logo, float x, float y, float side) {
    if (logo == null) return;
    float scale = Math.min(side / logo.getWidth(), side / logo.getHeight());
    float width = logo.getWidth() * scale;
    float height = logo.getHeight() * scale;
    RectF destination = new RectF((side - width) / 2f + x, (side - height) / 2f + y,
        (side + width) / 2f + x, (side + height) / 2f + y);
    canvas.drawBitmap(logo, null, destination, new Paint(Paint.FILTER_BITMAP_FLAG));
  }

  /** Draws the voucher code as a QR code made of filled cells on a white background. */
  static void drawQr(Canvas canvas, String voucher, float x, float y, float width, float height) {
    // Only 4 to 12 ASCII letters and digits are accepted; a null voucher throws
    // NullPointerException here.
    if (!voucher.matches("[A-Za-z0-9]{4,12}"))
      throw new IllegalArgumentException("Invalid voucher QR");
    try {
      QRCodeWriter writer = new QRCodeWriter();
      // A requested size of 1×1 yields the matrix at its smallest size, one cell per module; the
      // loop below stretches it over the target area.
      BitMatrix matrix = writer.encode(voucher, BarcodeFormat.QR_CODE, 1, 1);
      Paint p = new Paint();
      p.setColor(Color.WHITE);
      canvas.drawRect(x, y, x + width, y + height, p);
      p.setColor(Color.BLACK);
      // Width and height are divided separately, so a non-square area gets rectangular cells.
      float cell = width / matrix.getWidth();
      float cellHeight = height / matrix.getHeight();
      for (int yy = 0; yy < matrix.getHeight(); yy++)
        for (int xx = 0; xx < matrix.getWidth(); xx++)
          if (matrix.get(xx, yy))
            canvas.drawRect(x + xx * cell, y + yy * cellHeight,
                x + (xx + 1) * cell, y + (yy + 1) * cellHeight, p);
    } catch (WriterException e) {
      throw new IllegalArgumentException("QR encoding failed", e);
    }
  }
}
