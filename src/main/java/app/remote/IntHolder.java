/*
 * Holds one process-wide int, initially 0, which set and setValue both overwrite.
 */
package app.remote;

public abstract class IntHolder {
  private static int value;
  public static int getValue() {
    return value;
  }
  public static void setValue(int value) {
    IntHolder.value = value;
  }

  public static void set(int value) {
    setValue(value);
  }
}
