// Stands in for androidx.security.crypto's EncryptedFile (security-crypto): the served one needs
// the device keystore, which a JVM under Robolectric does not have. Plain stand-in: bytes pass
// through to the file unencrypted, so what was written is read back in later runs.
package androidx.security.crypto;

import android.content.Context;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class EncryptedFile {
  public enum FileEncryptionScheme { AES256_GCM_HKDF_4KB }

  private final File file;

  private EncryptedFile(File file) {
    this.file = file;
  }

  public FileInputStream openFileInput() throws FileNotFoundException {
    return new FileInputStream(file);
  }

  /** As with the encrypted file, an existing file is never opened for writing. */
  public FileOutputStream openFileOutput() throws IOException {
    if (file.exists()) {
      throw new IOException("output file already exists, please use a new file: " + file.getName());
    }
    return new FileOutputStream(file);
  }

  public static final class Builder {
    private final File file;

    public Builder(Context context, File file, MasterKey masterKey, FileEncryptionScheme scheme) {
      this.file = file;
    }

    public EncryptedFile build() {
      return new EncryptedFile(file);
    }
  }
}
