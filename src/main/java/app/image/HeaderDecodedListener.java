/*
 * Runs when ImageDecoder has read an image header and configures the decoder before any pixels are
 * decoded. When the wrapped decoder has a pending request, it also passes that request's texture
 * id and the image's width and height to the Flutter engine.
 */
package app.image;

import app.beauty.NotificationHelper;
import app.beauty.RoutingHelper;

import decoding.BitmapDecoder;
import decoding.DecodeRequest;

import android.graphics.ImageDecoder;
import android.util.Size;

import io.flutter.embedding.engine.FlutterJNI;

public final class HeaderDecodedListener implements ImageDecoder.OnHeaderDecodedListener {

    public final BitmapDecoder decoder;

    public HeaderDecodedListener(BitmapDecoder decoder) {
        this.decoder = decoder;
    }

    @Override
    public final void onHeaderDecoded(ImageDecoder imageDecoder, ImageDecoder.ImageInfo imageInfo, ImageDecoder.Source source) {
        BitmapDecoder bitmapDecoder = this.decoder;
        // ImageDecoder only accepts these settings inside this callback, so the colour space must
        // be set here, before decoding starts.
        imageDecoder.setTargetColorSpace(NotificationHelper.srgbColorSpace());
        RoutingHelper.configureDecoder(imageDecoder);
        DecodeRequest request = (DecodeRequest) bitmapDecoder.request;
        // With no request attached, only the decoder settings are applied and no size is reported.
        if (request != null) {
            Size size = imageInfo.getSize();
            int width = size.getWidth();
            int height = size.getHeight();
            long textureId = request.textureId;
            FlutterJNI.b(textureId, width, height);
        }
    }
}
