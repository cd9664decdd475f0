/*
 * Holds a library name and an event type number and compares by value. equals and hashCode use
 * both fields, and toString also prints an enableFirelog flag that is always true.
 */
package app.common;

/** Logging options for ML Kit. */
public final class LoggingOptions {
  // The name of the library.
  public final String libraryName;
  // The Firelog event type.
  public final int firelogEventType;

  public LoggingOptions(String libraryName, int firelogEventType) {
    this.libraryName = libraryName;
    this.firelogEventType = firelogEventType;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }

    if (obj instanceof LoggingOptions) {
      LoggingOptions that = (LoggingOptions) obj;
      return (this.libraryName.equals(that.libraryName)
          && this.firelogEventType == that.firelogEventType);
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies by 1000003 and then xors. The 1231 step is fixed, so it never tells two
    // instances apart. A null libraryName makes this method and equals throw NullPointerException.
    int h = 1;
    h *= 1000003;
    h ^= libraryName.hashCode();
    h *= 1000003;
    h ^= 1231;
    h *= 1000003;
    h ^= firelogEventType;
    return h;
  }

  @Override
  public String toString() {
    return "MLKitLoggingOptions{"
        + "libraryName="
        + libraryName
        + ", enableFirelog="
        + true
        + ", firelogEventType="
        + firelogEventType
        + "}";
  }
}
