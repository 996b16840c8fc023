// Stands in for ML Kit's BarcodeScanning (com.google.mlkit:barcode-scanning), which cannot run on
// a JVM (Android-only native decoder): gives the zxing-backed BarcodeScanner.
package com.google.mlkit.vision.barcode;

public class BarcodeScanning {
  private BarcodeScanning() {}

  public static BarcodeScanner getClient() {
    return new BarcodeScanner();
  }
}
