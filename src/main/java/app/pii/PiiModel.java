/*
 * Parses a little-endian binary model and scores text with it. The constructor checks the header,
 * reads labels and weight tables in file order and refuses trailing bytes. predict turns text,
 * plus for version 2 the preceding text, into hashed features via TextFeatures. It averages their
 * dequantized embedding rows, runs one ReLU hidden layer and then applies an independent sigmoid
 * per label. All fields are set once by the constructor and only read by predict.
 */
package app.pii;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public final class PiiModel {
    /**
     * True only for version 2 files; only then does predict add features from the preceding text.
     */
    public final boolean extended;
    /**
     * One factor per bucket: an embedding value is its signed byte times its bucket's scale.
     */
    public final float[] bucketScales;
    public final int buckets;
    /**
     * Row-major buckets × dimensions table of signed bytes; the row for bucket h starts at h *
     * dimensions.
     */
    public final byte[] embeddings;
    public final int dimensions;
    public final int hiddenSize;
    /**
     * Row-major hiddenSize × dimensions; outputWeights is likewise labelCount × hiddenSize.
     */
    public final float[] hiddenWeights;
    public final float[] hiddenBias;
    public final float[] outputWeights;
    public final float[] outputBias;
    public final ArrayList labels;

    public PiiModel(byte[] data) {
        // All multi-byte values are little-endian; a file shorter than the layout needs makes one
        // of the get calls throw BufferUnderflowException.
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        byte[] magic = new byte[4];
        buffer.get(magic);
        if (!new String(magic, Charsets.US_ASCII).equals("PIIM")) {
            throw new IllegalArgumentException("not a PII model file");
        }
        int version = buffer.getInt();
        if (version != 1 && version != 2) {
            StringBuilder sb = new StringBuilder("unsupported PII model version ");
            sb.append(version);
            throw new IllegalArgumentException(sb.toString());
        }
        this.extended = version >= 2;
        this.buckets = buffer.getInt();
        this.dimensions = buffer.getInt();
        this.hiddenSize = buffer.getInt();
        int labelCount = buffer.getInt();
        // One header float is read only to step past it; its value is never used.
        buffer.getFloat();
        // The count must equal the 65536 buckets that hashFeatures produces, otherwise hashed
        // indices could fall outside the tables.
        if (this.buckets != 65536) {
            StringBuilder sb = new StringBuilder("model buckets ");
            sb.append(this.buckets);
            sb.append(" != features 65536");
            throw new IllegalArgumentException(sb.toString());
        }
        ArrayList labelList = new ArrayList(labelCount);
        for (int l = 0; l < labelCount; l++) {
            // Each label is stored as a two-byte length followed by that many UTF-8 bytes.
            byte[] labelBytes = new byte[buffer.getShort()];
            buffer.get(labelBytes);
            labelList.add(new String(labelBytes, Charsets.UTF_8));
        }
        this.labels = labelList;
        float[] scales = new float[this.buckets];
        // The float view starts at the current position in little-endian order but keeps its own
        // position, so the main buffer is advanced by hand, 4 bytes per float.
        buffer.asFloatBuffer().get(scales);
        ((Buffer) buffer).position(buffer.position() + (this.buckets * 4));
        this.bucketScales = scales;
        // Example: with 16 dimensions this reads 65536 × 16 = 1,048,576 bytes.
        this.embeddings = new byte[this.buckets * this.dimensions];
        buffer.get(this.embeddings);
        // These reads follow the file layout, so their order must not change.
        this.hiddenWeights = readFloats(this.hiddenSize * this.dimensions, buffer);
        this.hiddenBias = readFloats(this.hiddenSize, buffer);
        this.outputWeights = readFloats(this.hiddenSize * labelCount, buffer);
        this.outputBias = readFloats(labelCount, buffer);
        // Leftover bytes mean the header counts disagree with the file, so the model is refused
        // rather than partly used.
        if (buffer.hasRemaining()) {
            StringBuilder sb = new StringBuilder("PII model file has ");
            sb.append(buffer.remaining());
            sb.append(" extra bytes");
            throw new IllegalArgumentException(sb.toString());
        }
    }

    /**
     * Reads count floats at the current position and moves the buffer past them (count × 4 bytes);
     * the view keeps the buffer's little-endian order.
     */
    public static final float[] readFloats(int count, ByteBuffer buffer) {
        float[] floats = new float[count];
        buffer.asFloatBuffer().get(floats);
        ((Buffer) buffer).position(buffer.position() + (count * 4));
        return floats;
    }

    public final float[] predict(String text, String prev) {
        ArrayList features;
        Intrinsics.checkNotNullParameter(text, "text");
        Intrinsics.checkNotNullParameter(prev, "prev");
        // Version 1 uses only the text; version 2 also adds context features when prev is not
        // blank.
        if (this.extended) {
            boolean prevBlank = StringsKt.isBlank(prev);
            ArrayList textFeatures = TextFeatures.extractFeatures(text);
            if (!prevBlank) {
                // Only the last 12 words of the preceding text count, prefixed pw: and pb: so they
                // hash apart from the text's own w: and b: features.
                List prevWords = CollectionsKt.takeLast(TextFeatures.splitWords(prev), 12);
                ArrayList prevFeatures = new ArrayList((prevWords.size() * 2) + 2);
                for (Object word : prevWords) {
                    prevFeatures.add("pw:" + word);
                }
                int pairCount = prevWords.size() - 1;
                for (int i = 0; i < pairCount; i++) {
                    prevFeatures.add("pb:" + prevWords.get(i) + "_" + prevWords.get(i + 1));
                }
                // Of the preceding text's own features only the run: ones are kept, renamed with a
                // leading p, so run:5 becomes prun:5.
                ArrayList prevAll = TextFeatures.extractFeatures(prev);
                ArrayList prevRuns = new ArrayList();
                for (Object feature : prevAll) {
                    String name = (String) feature;
                    if (StringsKt.startsWith(name, "run:", false)) {
                        prevRuns.add(feature);
                    }
                }
                for (Object run : prevRuns) {
                    String runName = (String) run;
                    StringBuilder sb = new StringBuilder("p");
                    sb.append(runName);
                    prevFeatures.add(sb.toString());
                }
                features = (ArrayList) CollectionsKt.plus((java.util.Collection) textFeatures, (Iterable) prevFeatures);
            } else {
                features = textFeatures;
            }
        } else {
            features = TextFeatures.extractFeatures(text);
        }
        // hashFeatures returns at least one bucket, so the division below never divides by zero;
        // empty text averages bucket 0's row.
        int[] hashes = TextFeatures.hashFeatures(features);
        int dims = this.dimensions;
        float[] mean = new float[dims];
        for (int hash : hashes) {
            float scale = this.bucketScales[hash];
            int row = hash * dims;
            for (int d = 0; d < dims; d++) {
                // Dequantizes each signed byte (−128..127) by its bucket scale and sums per
                // dimension; a repeated feature counts once per occurrence.
                mean[d] = (this.embeddings[row + d] * scale) + mean[d];
            }
        }
        for (int d = 0; d < dims; d++) {
            mean[d] = mean[d] / hashes.length;
        }
        int hiddenSize = this.hiddenSize;
        float[] hidden = new float[hiddenSize];
        for (int h = 0; h < hiddenSize; h++) {
            float sum = this.hiddenBias[h];
            int row = h * dims;
            for (int d = 0; d < dims; d++) {
                sum += this.hiddenWeights[row + d] * mean[d];
            }
            // ReLU; written as !(sum > 0), it also turns NaN into 0.
            if (!(sum > 0.0f)) {
                sum = 0.0f;
            }
            hidden[h] = sum;
        }
        int labelCount = this.labels.size();
        float[] scores = new float[labelCount];
        for (int l = 0; l < labelCount; l++) {
            float logit = this.outputBias[l];
            int row = l * hiddenSize;
            for (int h = 0; h < hiddenSize; h++) {
                logit += this.outputWeights[row + h] * hidden[h];
            }
            // Each label gets its own sigmoid, so scores lie in 0..1 and need not sum to 1; a
            // logit of 0 gives 0.5.
            scores[l] = (float) (1.0d / (Math.exp(-logit) + 1.0d));
        }
        return scores;
    }
}
