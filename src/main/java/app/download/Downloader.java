package app.download;

import kotlin.io.CloseableKt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public final class Downloader {

    public static final Downloader INSTANCE = new Downloader();

    /**
     * Writes the body at url into file and throws if the status is not 200 or more than maxBytes
     * bytes arrive.
     */
    public final void download(String url, File file, long maxBytes) {
        try {
            URLConnection connection = new URL(url).openConnection();
            // These are limits on connecting and on each wait for data, not on the whole transfer.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("Cache-Control", "no-cache");
            try {
                // Non-HTTP connections skip the status check and are read directly.
                if (connection instanceof HttpURLConnection) {
                    ((HttpURLConnection) connection).setInstanceFollowRedirects(true);
                    int responseCode = ((HttpURLConnection) connection).getResponseCode();
                    // Redirects are followed before the code is read, so only a final 200 passes,
                    // and codes such as 206 or 304 fail.
                    if (responseCode != 200) {
                        throw new IllegalStateException("HTTP " + responseCode);
                    }
                }
                InputStream input = connection.getInputStream();
                try {
                    FileOutputStream output = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[65536];
                        long total = 0;
                        while (true) {
                            int read = input.read(buffer);
                            if (read < 0) {
                                break;
                            }
                            // The check runs before the write, so the file never holds more than maxBytes
                            // bytes. On any failure it keeps what was written up to that point.
                            long next = total + ((long) read);
                            // Abort once more bytes arrive than the expected size.
                            if (next > maxBytes) {
                                throw new IllegalStateException("bigger than the manifest says (" + maxBytes + " bytes)");
                            }
                            output.write(buffer, 0, read);
                            total = next;
                        }
                    } catch (Throwable th) {
                        // The stream is closed before th is rethrown, so a failed copy does not
                        // leave it open.
                        CloseableKt.closeFinally(output, th);
                        throw th;
                    }
                    output.close();
                } catch (Throwable th) {
                    CloseableKt.closeFinally(input, th);
                    throw th;
                }
                input.close();
            } finally {
                // Runs on success and failure alike, and only HTTP connections are disconnected.
                if (!(connection instanceof HttpURLConnection)) {
                    connection = null;
                }
                HttpURLConnection http = (HttpURLConnection) connection;
                if (http != null) {
                    http.disconnect();
                }
            }
        } catch (Throwable thrown) {
            // Checked I/O exceptions reach the caller without being wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
