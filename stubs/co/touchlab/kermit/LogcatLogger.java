// Stands in for kermit's LogcatLogger (co.touchlab:kermit-android, not served; kermit-jvm 0.1.9
// gives the Logger base): writes each message to android.util.Log under its tag.
package co.touchlab.kermit;

import android.util.Log;

public class LogcatLogger extends Logger {
  @Override
  public void log(Severity severity, String message, String tag, Throwable throwable) {
    String text = throwable == null ? message : message + '\n' + Log.getStackTraceString(throwable);
    Log.println(priority(severity), tag, text);
  }

  private static int priority(Severity severity) {
    switch (severity) {
      case Verbose: return Log.VERBOSE;
      case Debug: return Log.DEBUG;
      case Info: return Log.INFO;
      case Warn: return Log.WARN;
      case Error: return Log.ERROR;
      default: return Log.ASSERT;
    }
  }
}
