package com.ralrevia.stub;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.Arrays;

/**
 * Stand-in for a trait of the Android host: Android's HttpURLConnection sends PATCH, which the
 * app uses, while the JDK's one that runs under Robolectric refuses it ("Invalid HTTP method").
 * allowPatch() puts PATCH in place of TRACE, which nothing here uses, in the JDK's list of
 * accepted methods. Needs --add-opens java.base/java.net=ALL-UNNAMED (surefire's argLine).
 */
public final class HostHttp {
  private HostHttp() { }

  public static void allowPatch() {
    try {
      Field field = HttpURLConnection.class.getDeclaredField("methods");
      field.setAccessible(true);
      String[] methods = (String[]) field.get(null);
      int trace = Arrays.asList(methods).indexOf("TRACE");
      // From here the JDK refuses TRACE for the whole process, while Android accepts both.
      if (trace >= 0) methods[trace] = "PATCH";
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot let HttpURLConnection send PATCH", e);
    }
  }
}
