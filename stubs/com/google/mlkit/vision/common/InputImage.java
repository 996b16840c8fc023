// Stands in for ML Kit's InputImage (com.google.mlkit:barcode-scanning): the served ML Kit
// decodes through an Android-only native library and cannot run on a JVM. Holds the luminance
// of a Bitmap or of a camera frame for BarcodeScanner, which hands it on to zxing.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;

public class InputImage {
  public static final int IMAGE_FORMAT_NV21 = ImageFormat.NV21;

  // A QR code reads the same at any rotation, so rotation is not applied.
  private final LuminanceSource luminance;

  private InputImage(LuminanceSource luminance) {
    this.luminance = luminance;
  }

  public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    int[] pixels = new int[width * height];
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    return new InputImage(new RGBLuminanceSource(width, height, pixels));
  }

  public static InputImage fromByteArray(
      byte[] bytes, int width, int height, int rotationDegrees, int format) {
    if (format != IMAGE_FORMAT_NV21) {
      throw new IllegalArgumentException("Unsupported image format " + format);
    }
    // NV21 starts with the full-size Y (luminance) plane, which is all a QR decoder reads.
    return new InputImage(
        new PlanarYUVLuminanceSource(bytes, width, height, 0, 0, width, height, false));
  }

  /** The image as zxing reads it (for BarcodeScanner). */
  public LuminanceSource getLuminanceSource() {
    return luminance;
  }
}
