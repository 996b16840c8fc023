// Stands in for ML Kit's Barcode (com.google.mlkit:barcode-scanning), which cannot run on a JVM
// (Android-only native decoder). One QR code found by BarcodeScanner: its text, its bytes and
// the kind of value it holds.
package com.google.mlkit.vision.barcode;

public class Barcode {
  public static final int TYPE_TEXT = 7;
  public static final int TYPE_URL = 8;

  private final int valueType;
  private final String rawValue;
  private final byte[] rawBytes;

  Barcode(int valueType, String rawValue, byte[] rawBytes) {
    this.valueType = valueType;
    this.rawValue = rawValue;
    this.rawBytes = rawBytes;
  }

  public int getValueType() {
    return valueType;
  }

  /** The text of the code, or null when its bytes are not text (binary content). */
  public String getRawValue() {
    return rawValue;
  }

  public byte[] getRawBytes() {
    return rawBytes;
  }
}
