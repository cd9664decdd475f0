package app.image;

import android.media.MediaDataSource;

public final class ByteArrayMediaSource extends MediaDataSource {

    public final byte[] data;

    public ByteArrayMediaSource(byte[] data) {
        this.data = data;
    }

    @Override
    public final void close() {
    }

    @Override
    public final long getSize() {
        return this.data.length;
    }

    /**
     * Returns -1 at or past the end; otherwise copies size bytes, cut to what remains. E.g. length
     * 10, position 8, size 4 copies 2.
     */
    @Override
    public final int readAt(long position, byte[] buffer, int offset, int size) {
        byte[] data = this.data;
        if (position >= data.length) {
            return -1;
        }
        if (position + size > data.length) {
            size = (int) (data.length - position);
        }
        System.arraycopy(data, (int) position, buffer, offset, size);
        return size;
    }
}
