// Stands in for ML Kit's BarcodeScanner (com.google.mlkit:barcode-scanning), which cannot run on a
// JVM (Android-only native decoder). Hands the image's real pixels on to zxing (served) and
// finds every QR code in it; the result comes as a Play Services Task, as from ML Kit.
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import com.google.zxing.qrcode.QRCodeReader;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class BarcodeScanner implements java.io.Closeable {
  private static final Pattern WEB_URL = Pattern.compile("(?i)https?://[^\\s/?#]+[^\\s]*");

  BarcodeScanner() {}

  /**
   * Decodes on the calling thread and gives an already completed Task, so that a caller awaiting
   * it never depends on the main looper running (as under Robolectric).
   */
  public Task<List<Barcode>> process(InputImage image) {
    try {
      return Tasks.forResult(decode(new BinaryBitmap(new HybridBinarizer(image.getLuminanceSource()))));
    } catch (RuntimeException e) {
      return Tasks.forException(e);
    }
  }

  /** zxing holds no native resources, so there is nothing to release. */
  @Override
  public void close() {}

  private static List<Barcode> decode(BinaryBitmap bitmap) {
    Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
    Result[] results;
    try {
      results = new QRCodeMultiReader().decodeMultiple(bitmap, hints);
    } catch (NotFoundException e) {
      results = new Result[0];
    }
    if (results.length == 0) {
      // The multi-code finder misses some lone codes that a scan of image parts still finds.
      try {
        results = new GenericMultipleBarcodeReader(new QRCodeReader()).decodeMultiple(bitmap, hints);
      } catch (NotFoundException notFound) {
        results = new Result[0];
      }
    }
    // The same code can be found twice (once per image part); each is reported once.
    Map<String, Barcode> barcodes = new LinkedHashMap<>();
    for (Result result : results) {
      Barcode barcode = toBarcode(result);
      String key = barcode.getRawValue() != null
          ? "T" + barcode.getRawValue()
          : "B" + java.util.Arrays.toString(barcode.getRawBytes());
      barcodes.putIfAbsent(key, barcode);
    }
    return new ArrayList<>(barcodes.values());
  }

  private static Barcode toBarcode(Result result) {
    byte[] segments = byteSegments(result);
    String text = result.getText();
    if (segments != null && !isText(segments)) {
      return new Barcode(Barcode.TYPE_TEXT, null, segments);
    }
    int type = WEB_URL.matcher(text).matches() ? Barcode.TYPE_URL : Barcode.TYPE_TEXT;
    return new Barcode(type, text, text.getBytes(StandardCharsets.UTF_8));
  }

  /** The content of the code's byte-mode segments, joined, or null if it has none. */
  @SuppressWarnings("unchecked")
  private static byte[] byteSegments(Result result) {
    Map<ResultMetadataType, Object> metadata = result.getResultMetadata();
    Object segments = metadata == null ? null : metadata.get(ResultMetadataType.BYTE_SEGMENTS);
    if (segments == null) return null;
    ByteArrayOutputStream joined = new ByteArrayOutputStream();
    for (byte[] segment : (List<byte[]>) segments) joined.write(segment, 0, segment.length);
    return joined.toByteArray();
  }

  /** Bytes are text when they are valid UTF-8 without control characters other than white space. */
  private static boolean isText(byte[] bytes) {
    String decoded;
    try {
      decoded = StandardCharsets.UTF_8.newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(bytes)).toString();
    } catch (CharacterCodingException e) {
      return false;
    }
    for (int i = 0; i < decoded.length(); i++) {
      char c = decoded.charAt(i);
      if (Character.isISOControl(c) && c != '\n' && c != '\r' && c != '\t') return false;
    }
    return true;
  }
}
