package app.image;

import android.media.MediaDataSource;

public final class ByteArrayMediaSource extends MediaDataSource {

    public final byte[] data;

    public ByteArrayMediaSource(byte[] bArr) {
        this.data = bArr;
    }

    @Override
    public final void close() {
    }

    @Override
    public final long getSize() {
        return (long) this.data.length;
    }

    /**
     * Returns -1 at or past the end; otherwise copies i2 bytes, cut to what remains. E.g. length
     * 10, j 8, i2 4 copies 2.
     */
    @Override
    public final int readAt(long j, byte[] bArr, int i, int i2) {
        byte[] bArr2 = this.data;
        if (j >= bArr2.length) {
            return -1;
        }
        long j2 = i2;
        if (j + j2 > bArr2.length) {
            i2 = (int) (bArr2.length - j);
        }
        System.arraycopy(bArr2, (int) j, bArr, i, i2);
        return i2;
    }
}
