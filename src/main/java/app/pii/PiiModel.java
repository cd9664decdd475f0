package app.pii;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.Regex;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

/**
 * Small classifier read from a little-endian "PIIM" file: hashed-feature embeddings averaged, one
 * ReLU hidden layer, one sigmoid output per label.
 */
public final class PiiModel {
    public final boolean extended;
    public final float[] bucketScales;
    public final int buckets;
    public final byte[] embeddings;
    public final int dimensions;
    public final int hiddenSize;
    public final float[] hiddenWeights;
    public final float[] hiddenBias;
    public final float[] outputWeights;
    public final float[] outputBias;
    public final ArrayList labels;

    /**
     * After magic and version: buckets, dimensions, hiddenSize, label count, an unused float,
     * labels, scales, int8 embeddings, then hidden and output weights and biases. Extra bytes are
     * rejected.
     */
    public PiiModel(byte[] bArr) {
        ByteBuffer byteBufferOrder = ByteBuffer.wrap(bArr).order(ByteOrder.LITTLE_ENDIAN);
        byte[] bArr2 = new byte[4];
        byteBufferOrder.get(bArr2);
        if (!new String(bArr2, Charsets.US_ASCII).equals("PIIM")) {
            throw new IllegalArgumentException("not a PII model file");
        }
        int i = byteBufferOrder.getInt();
        if (i != 1 && i != 2) {
            StringBuilder sb = new StringBuilder("unsupported PII model version ");
            sb.append(i);
            String string = sb.toString();
            throw new IllegalArgumentException(string.toString());
        }
        // Version 2 makes predict add features from the previous text.
        this.extended = i >= 2;
        this.buckets = byteBufferOrder.getInt();
        this.dimensions = byteBufferOrder.getInt();
        this.hiddenSize = byteBufferOrder.getInt();
        int i2 = byteBufferOrder.getInt();
        byteBufferOrder.getFloat();
        // Buckets must match the 65536 range of hashFeatures, since bucket indexes address
        // bucketScales and embeddings directly.
        if (this.buckets != 65536) {
            StringBuilder sb2 = new StringBuilder("model buckets ");
            sb2.append(this.buckets);
            sb2.append(" != features 65536");
            String string2 = sb2.toString();
            throw new IllegalArgumentException(string2.toString());
        }
        ArrayList arrayList = new ArrayList(i2);
        for (int i3 = 0; i3 < i2; i3++) {
            // Label lengths are signed 16-bit; a length above 32767 reads negative and throws.
            byte[] bArr3 = new byte[byteBufferOrder.getShort()];
            byteBufferOrder.get(bArr3);
            arrayList.add(new String(bArr3, Charsets.UTF_8));
        }
        this.labels = arrayList;
        float[] fArr = new float[this.buckets];
        // The float view starts at the current position with the buffer's byte order but its own
        // position, so the parent is advanced by hand.
        byteBufferOrder.asFloatBuffer().get(fArr);
        ((Buffer) byteBufferOrder).position(byteBufferOrder.position() + (this.buckets * 4));
        this.bucketScales = fArr;
        this.embeddings = new byte[this.buckets * this.dimensions];
        byteBufferOrder.get(this.embeddings);
        this.hiddenWeights = readFloats(this.hiddenSize * this.dimensions, byteBufferOrder);
        this.hiddenBias = readFloats(this.hiddenSize, byteBufferOrder);
        this.outputWeights = readFloats(this.hiddenSize * i2, byteBufferOrder);
        this.outputBias = readFloats(i2, byteBufferOrder);
        if (byteBufferOrder.hasRemaining()) {
            StringBuilder sb3 = new StringBuilder("PII model file has ");
            sb3.append(byteBufferOrder.remaining());
            sb3.append(" extra bytes");
            String string3 = sb3.toString();
            throw new IllegalArgumentException(string3.toString());
        }
    }

    public static final float[] readFloats(int i, ByteBuffer byteBuffer) {
        float[] fArr = new float[i];
        byteBuffer.asFloatBuffer().get(fArr);
        ((Buffer) byteBuffer).position(byteBuffer.position() + (i * 4));
        return fArr;
    }

    public final float[] predict(String str, String str2) {
        ArrayList arrayListE;
        Intrinsics.checkNotNullParameter(str, "text");
        Intrinsics.checkNotNullParameter(str2, "prev");
        if (this.extended) {
            Regex regex = TextFeatures.TOKEN_PATTERN;
            boolean zX = StringsKt.isBlank(str2);
            ArrayList arrayListExtractFeatures = TextFeatures.extractFeatures(str);
            // Previous-text features get "pw:", "pb:" and "p"-prefixed run features, so they hash
            // apart from the same words in the current text.
            if (!zX) {
                List listM = CollectionsKt.takeLast(TextFeatures.splitWords(str2), 12);
                ArrayList arrayList = new ArrayList((listM.size() * 2) + 2);
                for (Object word : listM) {
                    arrayList.add("pw:" + ((String) word));
                }
                int size = listM.size() - 1;
                for (int i = 0; i < size; i++) {
                    arrayList.add("pb:" + listM.get(i) + "_" + listM.get(i + 1));
                }
                ArrayList arrayListExtractFeatures2 = TextFeatures.extractFeatures(str2);
                ArrayList arrayList2 = new ArrayList();
                for (Object obj : arrayListExtractFeatures2) {
                    String str3 = (String) obj;
                    if (StringsKt.startsWith(str3, "run:", false)) {
                        arrayList2.add(obj);
                    }
                }
                for (Object obj2 : arrayList2) {
                    String str4 = (String) obj2;
                    StringBuilder sb = new StringBuilder("p");
                    sb.append(str4);
                    arrayList.add(sb.toString());
                }
                arrayListE = (ArrayList) CollectionsKt.plus((java.util.Collection) arrayListExtractFeatures, (Iterable) arrayList);
            } else {
                arrayListE = arrayListExtractFeatures;
            }
        } else {
            arrayListE = TextFeatures.extractFeatures(str);
        }
        // Mean of the scaled embedding rows over all feature hashes; repeated features count
        // again.
        int[] iArrHashFeatures = TextFeatures.hashFeatures(arrayListE);
        int i2 = this.dimensions;
        float[] fArr = new float[i2];
        for (int i3 : iArrHashFeatures) {
            float f = this.bucketScales[i3];
            int i4 = i3 * i2;
            for (int i5 = 0; i5 < i2; i5++) {
                // Embedding bytes are signed, so a byte of -64 with scale 0.01 adds -0.64.
                fArr[i5] = (this.embeddings[i4 + i5] * f) + fArr[i5];
            }
        }
        for (int i6 = 0; i6 < i2; i6++) {
            fArr[i6] = fArr[i6] / iArrHashFeatures.length;
        }
        int i7 = this.hiddenSize;
        float[] fArr2 = new float[i7];
        for (int i8 = 0; i8 < i7; i8++) {
            float f2 = this.hiddenBias[i8];
            int i9 = i8 * i2;
            for (int i10 = 0; i10 < i2; i10++) {
                f2 += this.hiddenWeights[i9 + i10] * fArr[i10];
            }
            // ReLU; the negated test also maps NaN to 0.
            if (!(f2 > 0.0f)) {
                f2 = 0.0f;
            }
            fArr2[i8] = f2;
        }
        int size2 = this.labels.size();
        float[] fArr3 = new float[size2];
        for (int i11 = 0; i11 < size2; i11++) {
            float f3 = this.outputBias[i11];
            int i12 = i11 * i7;
            for (int i13 = 0; i13 < i7; i13++) {
                f3 += this.outputWeights[i12 + i13] * fArr2[i13];
            }
            // Independent logistic per label, in label order; scores need not sum to 1, and a
            // logit of 0 gives 0.5.
            fArr3[i11] = (float) (1.0d / (Math.exp(-f3) + 1.0d));
        }
        return fArr3;
    }
}
