package app.feature;

public abstract class ApiFeatures {

   /**
    * Each array field holds only the descriptor declared just above it.
    */
   public static final x3.d_2 clientTelemetry = new x3.d_2("CLIENT_TELEMETRY", 1L);
   public static final x3.d_2[] clientTelemetryList = new x3.d_2[] { clientTelemetry };
   public static final x3.d_2 moduleInstall = new x3.d_2("moduleinstall", 7L);
   public static final x3.d_2[] moduleInstallList = new x3.d_2[] { moduleInstall };
}
