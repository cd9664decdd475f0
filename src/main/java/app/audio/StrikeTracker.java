package app.audio;

import kotlin.text.StringsKt;
import kotlin.text.Charsets;
import kotlin.io.FilesKt;
import kotlin.collections.CollectionsKt;
import kotlin.ResultKt;
import kotlin.Result;

import android.util.Log;

import java.io.File;

/** Crash state of the whisper engine, kept as marker files in one directory. */
public final class StrikeTracker {

   public final long appVersion;
   public final File strikesFile;
   public final File disabledFile;
   public volatile boolean enabled;

   /** Whisper stays off while the disabled file exists, unless that file names another app version. */
   public StrikeTracker(File stateDir, long appVersion)  {
      this.appVersion = appVersion;
      strikesFile = new File(stateDir, "whisper_strikes");
      disabledFile = new File(stateDir, "whisper_disabled");
      // The mkdirs result is ignored; it also returns false when the directory already exists.
      stateDir.mkdirs();
      // drop the running marker left by an earlier process
      new File(stateDir, "whisper_running").delete();
      Object value;
      try {
         value = (String) CollectionsKt.firstOrNull(FilesKt.readLines(disabledFile, Charsets.UTF_8));
      } catch (Throwable th) {
         value = ResultKt.createFailure(th);
      }
      String disabledVersion = (String) (value instanceof Result.Failure ? null : value);
      // Only a recorded version unlike this one deletes the file: 41 recorded with appVersion 42
      // is deleted.
      if (disabledVersion != null && !disabledVersion.equals(String.valueOf(appVersion))) {
         // disabled by another app version: give whisper a new chance
         disabledFile.delete();
      }
      // Checked after the possible delete, so a cleared file enables whisper in this same run.
      enabled = !disabledFile.exists();
      if (!enabled) {
         Log.e("AUDIOTURN", "[STT][whisper] switched OFF on this phone after repeated crashes (until the app is updated)");
      }
   }
   /** Service deaths in a row that switch whisper off until the app is updated. */
   public static final int MAX_STRIKES = 3;

   /** Marks a request in flight, so a process that dies inside one leaves the marker behind. */
   public final void setRunning(boolean running) {
      File marker = new File(strikesFile.getParentFile(), "whisper_running");
      try {
         if (running) FilesKt.writeText(marker, String.valueOf(appVersion), Charsets.UTF_8);
         else marker.delete();
      } catch (Throwable th) {
         ResultKt.createFailure(th);
      }
   }

   public final synchronized void addStrike() {
      int strikes = 1;
      try {
         strikes += Integer.parseInt(StringsKt.trim(FilesKt.readText(strikesFile, Charsets.UTF_8)).toString());
      } catch (Throwable th) {
         ResultKt.createFailure(th);
      }
      try {
         FilesKt.writeText(strikesFile, String.valueOf(strikes), Charsets.UTF_8);
         if (strikes >= MAX_STRIKES) {
            FilesKt.writeText(disabledFile, appVersion + "\n", Charsets.UTF_8);
            enabled = false;
            Log.e("AUDIOTURN", "[STT][whisper] switched OFF on this phone after repeated crashes (until the app is updated)");
         }
      } catch (Throwable th) {
         ResultKt.createFailure(th);
      }
   }

   public final void clearStrikes() {
      strikesFile.delete();
   }
}
