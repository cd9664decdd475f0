/*
 * Holds fixed Play services Feature descriptors, each also wrapped in a one-element array for APIs
 * that take a Feature list.
 */
package app.feature;

public abstract class ApiFeatures {

   public static final com.google.android.gms.common.Feature clientTelemetry = new com.google.android.gms.common.Feature("CLIENT_TELEMETRY", 1L);
   /**
    * The array holds the same instance as clientTelemetry, not a copy.
    */
   public static final com.google.android.gms.common.Feature[] clientTelemetryList = new com.google.android.gms.common.Feature[] { clientTelemetry };
   public static final com.google.android.gms.common.Feature moduleInstall = new com.google.android.gms.common.Feature("moduleinstall", 7L);
   public static final com.google.android.gms.common.Feature[] moduleInstallList = new com.google.android.gms.common.Feature[] { moduleInstall };
}
