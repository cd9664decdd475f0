package app.audio;

/** The speech-to-text engine of call turns; the ordinal is what TurnStorageTask switches on. */
public enum SttEngineType {
    ANDROID,
    MLKIT,
    WHISPER
}
