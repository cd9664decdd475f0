// Stand-in for the flutter_webrtc plugin's com.cloudwebrtc.webrtc.FlutterWebRTCPlugin (not served).
// Its channel "FlutterWebRTC.Method" holds its own controls for the devices, the camera and the call
// (not methods of the real plugin), with which Dart (the start command) opens and closes tracks:
//   openCamera {trackId?, width=640, height=480, fps=15, image?, audio?} -> the local video track's id
//   openRemote {trackId, width, height, fps, image?, audio?}            -> the remote video track's id
//   closeTrack {trackId}                                                 -> true when it was open
// A track's frames show the image file named (PNG or JPEG), else colour bars; its audio, 10 ms
// buffers of float samples at int16 scale, comes from the WAV file named (16-bit PCM, looped), else a
// 440 Hz tone, and goes through the audio processing controller: capturePostProcessing for the
// camera's microphone, renderPreProcessing for a remote track.
package com.cloudwebrtc.webrtc;

import com.cloudwebrtc.webrtc.audio.AudioProcessingAdapter;
import com.cloudwebrtc.webrtc.audio.AudioProcessingController;
import com.cloudwebrtc.webrtc.video.LocalVideoTrack;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;

import org.webrtc.JavaI420Buffer;
import org.webrtc.MediaStreamTrack;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;
import org.webrtc.YuvHelper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public class FlutterWebRTCPlugin implements FlutterPlugin {
    public static FlutterWebRTCPlugin sharedSingleton;

    private final AudioProcessingController audioProcessingController = new AudioProcessingController();
    private final Map<String, LocalTrack> localTracks = new ConcurrentHashMap<>();
    private final Map<String, MediaStreamTrack> remoteTracks = new ConcurrentHashMap<>();
    private final Map<String, ScheduledExecutorService> sources = new ConcurrentHashMap<>();
    private MethodChannel channel;
    private int cameras;

    public FlutterWebRTCPlugin() {
        sharedSingleton = this;
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        sharedSingleton = this;
        channel = new MethodChannel(binding.getBinaryMessenger(), "FlutterWebRTC.Method");
        channel.setMethodCallHandler((call, result) -> {
            try {
                switch (call.method) {
                    case "openCamera":
                    case "openRemote": {
                        boolean camera = call.method.equals("openCamera");
                        String id = call.argument("trackId");
                        if (id == null && camera) id = "camera-" + (++cameras);
                        if (id == null || localTracks.containsKey(id) || remoteTracks.containsKey(id)) {
                            result.error("BAD_ARGS", "trackId missing or in use", null);
                            return;
                        }
                        open(id, camera, intArg(call.argument("width"), 640), intArg(call.argument("height"), 480),
                                intArg(call.argument("fps"), 15), call.argument("image"), call.argument("audio"));
                        result.success(id);
                        return;
                    }
                    case "closeTrack":
                        result.success(close(call.argument("trackId")));
                        return;
                    default:
                        result.notImplemented();
                }
            } catch (IOException | RuntimeException e) {
                result.error("FAILED", e.getMessage(), null);
            }
        });
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        for (String id : sources.keySet()) close(id);
    }

    public LocalTrack getLocalTrack(String trackId) {
        return localTracks.get(trackId);
    }

    public MediaStreamTrack getRemoteTrack(String trackId) {
        return remoteTracks.get(trackId);
    }

    public AudioProcessingController getAudioProcessingController() {
        return audioProcessingController;
    }

    private static int intArg(Object value, int fallback) {
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }

    private void open(String id, boolean camera, int width, int height, int fps, String image, String audio) throws IOException {
        JavaI420Buffer picture = image != null ? picture(ImageIO.read(new File(image)), image) : colourBars(width & ~1, height & ~1);
        float[] samples = audio != null ? wav(new File(audio)) : null;
        VideoTrack videoTrack = new VideoTrack();
        VideoSink input;
        if (camera) {
            LocalVideoTrack local = new LocalVideoTrack(videoTrack);
            localTracks.put(id, local);
            input = local;
        } else {
            remoteTracks.put(id, videoTrack);
            input = videoTrack::deliver;
        }
        AudioProcessingAdapter stage = camera ? audioProcessingController.capturePostProcessing : audioProcessingController.renderPreProcessing;
        ScheduledExecutorService source = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "webrtc-source-" + id);
            thread.setDaemon(true);
            return thread;
        });
        sources.put(id, source);
        source.scheduleAtFixedRate(() -> {
            JavaI420Buffer copy = JavaI420Buffer.cropAndScale(picture, 0, 0, picture.getWidth(), picture.getHeight(), picture.getWidth(), picture.getHeight());
            VideoFrame frame = new VideoFrame(copy, 0, System.nanoTime());
            try {
                input.onFrame(frame);
            } finally {
                frame.release();
            }
        }, 0, 1000L / Math.max(1, fps), TimeUnit.MILLISECONDS);
        long[] position = {0};
        int rate = samples != null ? wavRate : 48000;
        ByteBuffer buffer = ByteBuffer.allocateDirect(rate / 100 * 4).order(ByteOrder.nativeOrder());
        source.scheduleAtFixedRate(() -> {
            buffer.clear();
            for (int i = 0; i < rate / 100; i++, position[0]++) {
                buffer.putFloat(samples != null ? samples[(int) (position[0] % samples.length)]
                        : (float) (8000 * Math.sin(2 * Math.PI * 440 * position[0] / rate)));
            }
            buffer.flip();
            stage.process(rate, rate / 100, buffer);
        }, 0, 10, TimeUnit.MILLISECONDS);
    }

    private boolean close(String id) {
        ScheduledExecutorService source = id == null ? null : sources.remove(id);
        if (source == null) return false;
        source.shutdownNow();
        localTracks.remove(id);
        remoteTracks.remove(id);
        return true;
    }

    private static JavaI420Buffer picture(BufferedImage image, String name) throws IOException {
        if (image == null) throw new IOException("not an image: " + name);
        int w = image.getWidth() & ~1, h = image.getHeight() & ~1;
        ByteBuffer rgba = ByteBuffer.allocate(w * h * 4);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int argb = image.getRGB(x, y);
                rgba.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) 255);
            }
        }
        return toI420(rgba, w, h);
    }

    /** Eight vertical bars: white, yellow, cyan, green, magenta, red, blue, black. */
    private static JavaI420Buffer colourBars(int w, int h) {
        int[] bars = {0xffffff, 0xffff00, 0x00ffff, 0x00ff00, 0xff00ff, 0xff0000, 0x0000ff, 0x000000};
        ByteBuffer rgba = ByteBuffer.allocate(w * h * 4);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = bars[x * 8 / w];
                rgba.put((byte) (rgb >> 16)).put((byte) (rgb >> 8)).put((byte) rgb).put((byte) 255);
            }
        }
        return toI420(rgba, w, h);
    }

    private static JavaI420Buffer toI420(ByteBuffer rgba, int w, int h) {
        JavaI420Buffer out = JavaI420Buffer.allocate(w, h);
        YuvHelper.ABGRToI420(rgba, w * 4, out.getDataY(), out.getStrideY(), out.getDataU(), out.getStrideU(), out.getDataV(), out.getStrideV(), w, h);
        return out;
    }

    private int wavRate;

    /** The first channel of a 16-bit PCM WAV file, as floats at int16 scale. */
    private float[] wav(File file) throws IOException {
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        int channels = 0, bits = 0;
        for (int p = 12; p + 8 <= bytes.limit(); ) {
            String chunk = new String(bytes.array(), p, 4, "US-ASCII");
            int size = bytes.getInt(p + 4);
            if (chunk.equals("fmt ")) {
                channels = bytes.getShort(p + 10);
                wavRate = bytes.getInt(p + 12);
                bits = bytes.getShort(p + 22);
            } else if (chunk.equals("data")) {
                if (bits != 16 || channels < 1) break;
                int frames = Math.min(size, bytes.limit() - p - 8) / (2 * channels);
                float[] samples = new float[frames];
                for (int i = 0; i < frames; i++) samples[i] = bytes.getShort(p + 8 + i * 2 * channels);
                if (frames > 0 && wavRate >= 100) return samples;
                break;
            }
            p += 8 + size + (size & 1);
        }
        throw new IOException("not a 16-bit PCM WAV file: " + file);
    }
}
