package app.beauty;

import app.core.RunnableWrapper;

import java.util.concurrent.ThreadFactory;

/**
 * Maps id to a thread name and settings. Ids 0 to 12 are named; any other id gets the audio track
 * release name.
 */
public final class NamedThreadFactory implements ThreadFactory {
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
                Thread thread = new Thread(runnable, "pii-voice");
                // Priority 4 is one below Thread.NORM_PRIORITY (5).
                thread.setPriority(4);
                return thread;
            case 3:
                return new Thread(runnable, "audioturn-writer");
            case 4:
                return new Thread(runnable, "audioturn-host");
            case 5:
                return new Thread(runnable, "audioturn-user");
            case 6:
                Thread thread2 = new Thread(runnable, "audioturn-stt");
                // 1 is Thread.MIN_PRIORITY.
                thread2.setPriority(1);
                return thread2;
            case 7:
                Thread thread3 = new Thread(runnable, "evidence-collector");
                // Daemon threads do not keep the JVM alive at exit.
                thread3.setDaemon(true);
                thread3.setPriority(1);
                return thread3;
            case 8:
                Thread thread4 = new Thread(runnable, "face-scan-encoder");
                thread4.setDaemon(true);
                return thread4;
            case 9:
                Thread thread5 = new Thread(runnable, "face-scan");
                thread5.setDaemon(true);
                return thread5;
            case 10:
                Thread thread6 = new Thread(runnable, "pii-ask-hold");
                thread6.setDaemon(true);
                thread6.setPriority(1);
                return thread6;
            case 11:
                // Only id 11 wraps the runnable before the thread runs it.
                Thread thread7 = new Thread(new RunnableWrapper(runnable,2), "presence-face");
                thread7.setDaemon(true);
                return thread7;
            case 12:
                Thread thread8 = new Thread(runnable, "presence-voice");
                thread8.setDaemon(true);
                return thread8;
            default:
                return new Thread(runnable, "ExoPlayer:AudioTrackReleaseThread");
        }
    }
}
