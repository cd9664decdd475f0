/*
 * Creates threads whose name, priority and daemon flag are picked by the integer id given at
 * construction, so each executor built on an instance gets threads that are easy to tell apart in
 * dumps and logs. Ids 0 to 12 each have fixed settings, and any other id falls to the default
 * branch. Branches that call neither setDaemon nor setPriority leave the thread with the daemon
 * status and priority it inherits from the thread calling newThread.
 */
package app.beauty;

import app.core.RunnableWrapper;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    /**
     * Chooses the branch in newThread; it is final, so every thread from one factory gets the same
     * settings.
     */
    public final int id;

    public NamedThreadFactory(int id) {
        this.id = id;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (id) {
            case 0:
                return new Thread(runnable, "beauty-attach");
            case 1:
                return new Thread(runnable, "gpupixel-gl");
            case 2:
                Thread piiVoiceThread = new Thread(runnable, "pii-voice");
                // Priority 4 is one step below Thread.NORM_PRIORITY (5), so this thread yields to
                // normal-priority work without dropping to the minimum.
                piiVoiceThread.setPriority(4);
                return piiVoiceThread;
            case 3:
                return new Thread(runnable, "audioturn-writer");
            case 4:
                return new Thread(runnable, "audioturn-host");
            case 5:
                return new Thread(runnable, "audioturn-user");
            case 6:
                Thread sttThread = new Thread(runnable, "audioturn-stt");
                sttThread.setPriority(Thread.MIN_PRIORITY);
                return sttThread;
            case 7:
                Thread evidenceThread = new Thread(runnable, "evidence-collector");
                // As a daemon, this thread does not keep the runtime alive, and it runs at
                // Thread.MIN_PRIORITY (1).
                evidenceThread.setDaemon(true);
                evidenceThread.setPriority(Thread.MIN_PRIORITY);
                return evidenceThread;
            case 8:
                Thread encoderThread = new Thread(runnable, "face-scan-encoder");
                encoderThread.setDaemon(true);
                return encoderThread;
            case 9:
                Thread faceScanThread = new Thread(runnable, "face-scan");
                faceScanThread.setDaemon(true);
                return faceScanThread;
            case 10:
                Thread askHoldThread = new Thread(runnable, "pii-ask-hold");
                askHoldThread.setDaemon(true);
                askHoldThread.setPriority(Thread.MIN_PRIORITY);
                return askHoldThread;
            case 11:
                // Only this branch wraps the runnable in a RunnableWrapper, built with argument 2,
                // before handing it to the thread.
                Thread presenceFaceThread = new Thread(new RunnableWrapper(runnable,2), "presence-face");
                presenceFaceThread.setDaemon(true);
                return presenceFaceThread;
            case 12:
                Thread presenceVoiceThread = new Thread(runnable, "presence-voice");
                presenceVoiceThread.setDaemon(true);
                return presenceVoiceThread;
            default:
                // Reached for any id outside 0 to 12, including negative ids.
                return new Thread(runnable, "ExoPlayer:AudioTrackReleaseThread");
        }
    }
}
