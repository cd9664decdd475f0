package app.audio;

/** Told the id of each evidence package once it is ready to upload. */
public interface FilteredFrame {
    void onPackageReady(String incidentId);
}
