/*
 * Picks files for a File listing by a kind code fixed at construction, matching either directories
 * or a file-name pattern.
 */
package app.audio;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;
import java.io.File;
import java.io.FileFilter;

public final class FileKindFilter implements FileFilter {

   /** 0 = directories, 2 = ggml-*.bin, 3 = *.wav, any other = *.json */
   public final int filterKind;

   public FileKindFilter(int filterKind) {
      this.filterKind = filterKind;
   }

   @Override
   public final boolean accept(File file) {
      switch (filterKind) {
         case 0:
            // Kind 0 ignores the name, so only here can a directory named "x.json" pass.
            return file.isDirectory();
         case 1: {
            String name = file.getName();
            Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
            // The test is a case-sensitive suffix check, so "a.JSON" is rejected; kinds 1 and 4
            // and every unknown code test the same suffix.
            return name.endsWith(".json");
         }
         case 2: {
            String name = file.getName();
            Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
            // Both tests must hold: "ggml-small.bin" passes, while "ggml-small.txt" and
            // "model.bin" do not.
            if (!name.startsWith("ggml-")) return false;
            return name.endsWith(".bin");
         }
         case 3: {
            String name = file.getName();
            Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
            return name.endsWith(".wav");
         }
         case 4: {
            String name = file.getName();
            Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
            return name.endsWith(".json");
         }
         default: {
            String name = file.getName();
            Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
            return name.endsWith(".json");
         }
      }
   }
}
