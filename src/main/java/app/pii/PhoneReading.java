package app.pii;

/** One OCR reading of a phone number: when, the digits, and how much the frame counts in the vote. */
public final class PhoneReading {
    public final long time;
    public final String value;
    public final int weight;

    public PhoneReading(long time, String value, int weight) {
        this.time = time;
        this.value = value;
        this.weight = weight;
    }
}
