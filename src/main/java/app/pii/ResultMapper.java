package app.pii;

import app.tasks2.ErrorLogger;
import app.tasks2.ResultWrapper;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import kotlin.jvm.internal.Intrinsics;

/**
 * One mapping function whose behavior is chosen by kind, fixed at construction; kinds above 16
 * fall to the default branch.
 */
public final class ResultMapper implements P7.l_2 {
    public final int kind;

    public ResultMapper(int i) {
        this.kind = i;
    }

    /**
     * The logger argument is not stored; only kind affects behavior.
     */
    public ResultMapper(ErrorLogger logger, int i) {
        this.kind = i;
    }

    @Override
    public final Object a(Object it) {
        switch (this.kind) {
            case 0: {
                Byte b = (Byte) it;
                // Two lowercase hex digits per byte; negative bytes print unsigned, so -1 gives
                // "ff".
                return String.format("%02x", Arrays.copyOf(new Object[]{b}, 1));
            }
            case 1: {
                X7.e_2 match = (X7.e_2) it;
                Intrinsics.checkNotNullParameter(match, "it");
                TypedValue value;
                // Group 1 picks the type; group 2 is the matched value.
                if (X7.r_2.g((String) ((X7.d_2) match.a()).get(1), "TEL")) {
                    String s = (String) ((X7.d_2) match.a()).get(2);
                    StringBuilder builder = new StringBuilder();
                    int length = s.length();
                    for (int i = 0; i < length; i++) {
                        char charAt = s.charAt(i);
                        // Character.isDigit accepts any Unicode decimal digit, not only ASCII 0-9.
                        if (Character.isDigit(charAt)) {
                            builder.append(charAt);
                        }
                    }
                    value = new TypedValue("PHONE", X7.j_2.M(10, builder.toString()));
                } else {
                    value = new TypedValue("EMAIL", X7.j_2.O((String) ((X7.d_2) match.a()).get(2)).toString());
                }
                return value;
            }
            case 2:
                // Accepts any non-null TimedEntry and always answers true.
                Intrinsics.checkNotNullParameter((TimedEntry) it, "it");
                return Boolean.TRUE;
            case 3:
                return W.g_2.b;
            case 4:
                return it;
            case 5:
                return Boolean.valueOf(it == null);
            case 6:
                // Both map kinds ignore the map's contents and return the same value.
                Intrinsics.checkNotNullParameter((Map) it, "it");
                return B7.o_2.a;
            case 7:
                Intrinsics.checkNotNullParameter((Map) it, "it");
                return B7.o_2.a;
            case 8: {
                G7.g_2 element = (G7.g_2) it;
                return element instanceof Z7.r_2 ? (Z7.r_2) element : null;
            }
            case 9: {
                ResultWrapper resultWrapper = (ResultWrapper) it;
                // Failures are reported under a fixed tag naming the call site; requireNonNull
                // throws if a failed result carries no error. Every such branch returns null.
                if (resultWrapper.failed) {
                    Throwable error = resultWrapper.error;
                    Objects.requireNonNull(error);
                    ErrorLogger.report("Analyzer.analyze", error);
                }
                return null;
            }
            case 10: {
                ResultWrapper resultWrapper = (ResultWrapper) it;
                if (resultWrapper.failed) {
                    Throwable error = resultWrapper.error;
                    Objects.requireNonNull(error);
                    ErrorLogger.report("DeviceOrientationManager.onDeviceOrientationChanged", error);
                }
                return null;
            }
            case 11: {
                ResultWrapper resultWrapper = (ResultWrapper) it;
                if (resultWrapper.failed) {
                    Throwable error = resultWrapper.error;
                    Objects.requireNonNull(error);
                    ErrorLogger.report("Observer.onChanged", error);
                }
                return null;
            }
            case 12: {
                ResultWrapper resultWrapper = (ResultWrapper) it;
                if (resultWrapper.failed) {
                    Throwable error = resultWrapper.error;
                    Objects.requireNonNull(error);
                    ErrorLogger.report("SystemServicesManager.onCameraError", error);
                }
                return null;
            }
            case 13: {
                ResultWrapper resultWrapper = (ResultWrapper) it;
                if (resultWrapper.failed) {
                    Throwable error = resultWrapper.error;
                    Objects.requireNonNull(error);
                    ErrorLogger.report("VideoRecordEventListener.onEvent", error);
                }
                return null;
            }
            case 14:
                return null;
            case 15: {
                int i = t7.N_2.h;
                return null;
            }
            case 16: {
                int i2 = t7.Q_2.c;
                return null;
            }
            default: {
                int i3 = t7.V_2.H;
                return null;
            }
        }
    }
}
