// Stands in for SQLCipher's SupportFactory (net.zetetic:android-database-sqlcipher): its native
// library is built for Android ABIs only and cannot load on a JVM. Hands on to the framework
// SQLite (androidx.sqlite, served), so the database opens and works as before, unencrypted;
// the passphrase is taken and not used.
package net.sqlcipher.database;

import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

public class SupportFactory implements SupportSQLiteOpenHelper.Factory {
  private final SupportSQLiteOpenHelper.Factory framework = new FrameworkSQLiteOpenHelperFactory();

  public SupportFactory(byte[] passphrase) {}

  @Override
  public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
    return framework.create(configuration);
  }
}
