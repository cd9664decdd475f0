package app.evidence;

import java.util.List;
import java.util.Objects;

/**
 * Value type. equals and hashCode cover all six fields, so identical detections collapse in sets
 * and map keys.
 */
public final class EvidenceDetection {
    /**
     * Together with side, this timestamp forms the key that matches detections to frames.
     */
    public final long atEpochMs;
    public final String side;
    public final String source;
    public final List intents;
    public final List values;
    public final String text;

    public EvidenceDetection(long atEpochMs, String side, String source, List intents, List values, String text) {
        this.atEpochMs = atEpochMs;
        this.side = side;
        this.source = source;
        this.intents = intents;
        this.values = values;
        this.text = text;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof EvidenceDetection)) return false;
        EvidenceDetection evidenceDetection = (EvidenceDetection) obj;
        if (this.atEpochMs != evidenceDetection.atEpochMs) return false;
        if (!Objects.equals(this.side, evidenceDetection.side)) return false;
        if (!Objects.equals(this.source, evidenceDetection.source)) return false;
        if (!Objects.equals(this.intents, evidenceDetection.intents)) return false;
        if (!Objects.equals(this.values, evidenceDetection.values)) return false;
        if (!Objects.equals(this.text, evidenceDetection.text)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Combines the fields in declaration order with multiplier 31, using the same fields as
        // equals.
        return this.text.hashCode() + ((this.values.hashCode() + ((this.intents.hashCode() + app.common.HashSteps.stringStep(app.common.HashSteps.stringStep(Long.hashCode(this.atEpochMs) * 31, 31, this.side), 31, this.source)) * 31)) * 31);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("EvidenceDetection(atEpochMs=");
        sb.append(atEpochMs);
        sb.append(", side=");
        sb.append(side);
        sb.append(", source=");
        sb.append(source);
        sb.append(", intents=");
        sb.append(intents);
        sb.append(", values=");
        sb.append(values);
        sb.append(", text=");
        sb.append(text);
        sb.append(")");
        return sb.toString();
    }
}
