/*
 * Two connection modes, each carrying a fixed label string.
 */
package app.audio;

public enum ConnectionMode {
   LOCAL("HOST"),
   REMOTE("USER");

   public final String label;

   ConnectionMode(String label) {
      this.label = label;
   }
}
