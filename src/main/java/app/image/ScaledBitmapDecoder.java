/*
 * Decodes an image buffer into a Bitmap and scales it with the listener's scale mode. In mode 0,
 * if the base decoder returns null, it tries BitmapFactory instead and applies the listener's
 * rotation.
 */
package app.image;

import params.ErrorListener;

import decoding.BitmapDecoder;
import decoding.DecodeRequest;

import app.common.BitmapTransforms;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class ScaledBitmapDecoder extends BitmapDecoder {

    /**
     * 0 enables the BitmapFactory fallback; any other value only scales the base result.
     */
    public final int mode;

    public ScaledBitmapDecoder(DecodeRequest decodeRequest, int mode) {
        super(decodeRequest, 23);
        this.mode = mode;
    }

    @Override
    public final Bitmap decode(ByteBuffer byteBuffer, ErrorListener errorListener) {
        Bitmap baseDecode;
        switch (this.mode) {
            case 0:
                baseDecode = super.decode(byteBuffer, errorListener);
                if (baseDecode == null) {
                    // Fall back to BitmapFactory when the base decoder gives nothing.
                    int remaining = byteBuffer.remaining();
                    byte[] bytes = new byte[remaining];
                    // get advances the buffer's position to its limit, and rewind then sets the
                    // position back to zero so the buffer can be read again.
                    byteBuffer.get(bytes);
                    ((Buffer) byteBuffer).rewind();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // ARGB_8888 asks for four bytes per pixel with a full alpha channel.
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, remaining, options);
                    if (errorListener.rotation != 0 && decoded != null) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(errorListener.rotation);
                        // Rotating by 90 or 270 degrees swaps the dimensions, so a 400x300 image
                        // becomes 300x400.
                        Bitmap rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
                        // The unrotated bitmap is recycled right away because only the rotated
                        // copy is kept.
                        decoded.recycle();
                        baseDecode = BitmapTransforms.scale(rotated, errorListener.mode);
                    } else {
                        baseDecode = BitmapTransforms.scale(decoded, errorListener.mode);
                    }
                }
                break;
            default:
                baseDecode = super.decode(byteBuffer, errorListener);
                // If the base decoder returns null, scale receives null; this branch has no
                // fallback.
                return BitmapTransforms.scale(baseDecode, errorListener.mode);
        }
        return baseDecode;
    }
}
