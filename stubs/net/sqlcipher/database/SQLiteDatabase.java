// Stands in for SQLCipher's SQLiteDatabase (net.zetetic:android-database-sqlcipher), whose native
// library cannot load on a JVM. Only turns a passphrase into the bytes SupportFactory takes.
package net.sqlcipher.database;

import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class SQLiteDatabase {
  private SQLiteDatabase() {}

  /** The passphrase as UTF-8 bytes. */
  public static byte[] getBytes(char[] passphrase) {
    java.nio.ByteBuffer encoded = StandardCharsets.UTF_8.encode(CharBuffer.wrap(passphrase));
    return Arrays.copyOf(encoded.array(), encoded.limit());
  }
}
