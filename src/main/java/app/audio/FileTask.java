/*
 * Runs transcription work as a no-argument function. In mode 0 it lists the turn files of a
 * capture directory, keeps those not yet marked processed, and hands each of them to the
 * processor. It then lets the processor release whisper if idle. Any other mode hands only the
 * target file to the processor.
 */
package app.audio;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import app.stt.SttTurnProcessor;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public final class FileTask implements Function0 {

   /** 0 = process every file of the target directory not done yet, then finish with the directory; other = process the target file. */
   public final int mode;
   public final SttTurnProcessor processor;
   public final File target;

   public FileTask(SttTurnProcessor processor, File target, int mode) {
      this.mode = mode;
      this.processor = processor;
      this.target = target;
   }

   @Override
   public final Object invoke() {
      switch (mode) {
         case 0:
            File captureDir = target;
            Iterable turnFiles = SttTurnProcessor.listTurnFiles(captureDir);
            // All files are filtered before any is processed, so the processed check sees the
            // state from before this run.
            ArrayList pending = new ArrayList<>();
            for (Object element : turnFiles) {
               File turnFile = (File) element;
               if (!SttTurnProcessor.isProcessed(turnFile)) pending.add(element);
            }
            Iterator it = pending.iterator();
            while (it.hasNext()) {
               processor.processTurn((File) it.next());
            }
            // Runs only after the loop, once every pending turn has gone through processTurn.
            processor.releaseWhisperIfIdle(captureDir);
            break;
         default:
            processor.processTurn(target);
            break;
      }
      // Returns Unit.INSTANCE in every mode.
      return Unit.INSTANCE;
   }
}
