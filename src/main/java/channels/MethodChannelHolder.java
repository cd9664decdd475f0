package channels;

import io.flutter.plugin.common.MethodChannel;

/** Holds a method channel of MainActivity (eventSinkHolder). */
public final class MethodChannelHolder {
    public MethodChannel methodChannel;
}
