/*
 * Wraps android.os.Trace: open begins a section and close ends it, for try-with-resources. Static
 * calls cover plain and async sections, the latter keyed by name and value.
 */
package fbk.trace;

import android.os.Trace;

public final class TraceSection implements AutoCloseable {
  private TraceSection(String sectionName) {
    begin(sectionName);
  }

  public static void begin(String sectionName) {
    Trace.beginSection(truncate(sectionName));
  }

  public static void beginWithValue(String sectionName, int value) {
    Trace.beginAsyncSection(truncate(sectionName), value);
  }

  /**
   * Names of 124 or more characters become their first 124 plus "...", at most 127, the limit
   * Trace accepts.
   */
  private static String truncate(String sectionName) {
    // Long section names are cut and marked with "..." at the end
    return sectionName.length() >= 128 - 4
        ? sectionName.substring(0, 128 - 4) + "..."
        : sectionName;
  }

  public static void end() {
    Trace.endSection();
  }

  public static void endWithValue(String sectionName, int value) {
    Trace.endAsyncSection(truncate(sectionName), value);
  }

  public static TraceSection open(String sectionName) {
    return new TraceSection(sectionName);
  }

  @Override
  public void close() {
    end();
  }
}
