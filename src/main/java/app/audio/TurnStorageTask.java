package app.audio;

import app.core.DispatchRunnable;
import app.ordering.DetectionSelector;
import app.stt.MlKitSttEngine;
import app.stt.SttTurnProcessor;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * kind 0 queues a kind-2 scan under "pending". kind 1 warms up the engines for the current mode.
 * Any other kind processes unhandled call turns.
 */
public final class TurnStorageTask implements Function0 {
    public final int kind;
    public final SttTurnProcessor processor;

    public TurnStorageTask(SttTurnProcessor processor, int kind) {
        this.kind = kind;
        this.processor = processor;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        switch (kind) {
            case 0:
                processor.enqueue("pending", new TurnStorageTask(processor, 2));
                return Unit.INSTANCE;
            case 1:
                SttEngineType stt = processor.engineMode;
                MlKitSttEngine mlkit = processor.mlKitEngine;
                // Ordinal 0 warms up the on-device Android recognizer and the ML Kit models.
                // Ordinal 1 prepares only the ML Kit models, and ordinal 2 prepares nothing.
                switch (stt.ordinal()) {
                    case 0:
                        SpeechService android = processor.androidRecognizer;
                        if (android.isOnDeviceAvailable()) {
                            android.handler.post(new DispatchRunnable(android, 20));
                        }
                        List langs = processor.expandVariants(CollectionsKt.listOf(new String[]{"hi", "en"}));
                        // ML Kit models are prepared only on API 31 and above. Below that, this
                        // step does nothing.
                        if (Build.VERSION.SDK_INT >= 31) {
                            mlkit.prepareModels(langs);
                        }
                        break;
                    case 1:
                        List langs2 = processor.expandVariants(CollectionsKt.listOf(new String[]{"hi", "en"}));
                        if (Build.VERSION.SDK_INT >= 31) {
                            mlkit.prepareModels(langs2);
                        }
                        break;
                    case 2:
                        break;
                    default:
                        throw new NoWhenBranchMatchedException();
                }
                return Unit.INSTANCE;
            default:
                // The scan is skipped entirely while the processor reports it is busy.
                if (!(Boolean) processor.isBusy.invoke()) {
                    File[] callDirs = new File(processor.baseDir, "call_turns").listFiles(new FileKindFilter(0));
                    // listFiles returns null when the directory is missing or unreadable, so that
                    // case is treated as no calls.
                    if (callDirs == null) {
                        callDirs = new File[0];
                    }
                    for (File callDir : (List<File>) ArraysKt.sortedWith(callDirs, new DetectionSelector(2))) {
                        Intrinsics.checkNotNull(callDir);
                        ArrayList pending = new ArrayList<>();
                        for (Object turn : (Iterable) SttTurnProcessor.listTurnFiles(callDir)) {
                            if (!SttTurnProcessor.isProcessed((File) turn)) {
                                pending.add(turn);
                            }
                        }
                        // A call with no unprocessed turns is reported as done right away.
                        if (pending.isEmpty()) {
                            processor.notifyCallDone(callDir);
                        } else {
                            // All turns are registered as pending before any is processed, so
                            // every one is known as pending while the first is still being
                            // handled.
                            Iterator it = pending.iterator();
                            while (it.hasNext()) {
                                File f = (File) it.next();
                                processor.registerPending(f);
                            }
                            it = pending.iterator();
                            while (it.hasNext()) {
                                File f = (File) it.next();
                                processor.processTurn(f);
                            }
                            // The Whisper model is released only after every pending turn of this
                            // call has gone through processTurn.
                            processor.releaseWhisperIfIdle(callDir);
                        }
                    }
                }
                return Unit.INSTANCE;
        }
    }
}
