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
     * Writes the body at str into file and throws if the status is not 200 or more than j bytes
     * arrive.
     */
    public final void download(String str, File file, long j) {
        try {
            URLConnection httpURLConnectionOpenConnection = new URL(str).openConnection();
            // These are limits on connecting and on each wait for data, not on the whole transfer.
            httpURLConnectionOpenConnection.setConnectTimeout(20000);
            httpURLConnectionOpenConnection.setReadTimeout(20000);
            httpURLConnectionOpenConnection.setRequestProperty("Cache-Control", "no-cache");
            try {
                // Non-HTTP connections skip the status check and are read directly.
                if (httpURLConnectionOpenConnection instanceof HttpURLConnection) {
                    ((HttpURLConnection) httpURLConnectionOpenConnection).setInstanceFollowRedirects(true);
                    int responseCode = ((HttpURLConnection) httpURLConnectionOpenConnection).getResponseCode();
                    // Redirects are followed before the code is read, so only a final 200 passes,
                    // and codes such as 206 or 304 fail.
                    if (responseCode != 200) {
                        throw new IllegalStateException("HTTP " + responseCode);
                    }
                }
                InputStream inputStream2 = httpURLConnectionOpenConnection.getInputStream();
                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    try {
                        byte[] bArr = new byte[65536];
                        long j2 = 0;
                        while (true) {
                            int i = inputStream2.read(bArr);
                            if (i < 0) {
                                break;
                            }
                            // The check runs before the write, so the file never holds more than j
                            // bytes. On any failure it keeps what was written up to that point.
                            long j3 = j2 + ((long) i);
                            // Abort once more bytes arrive than the expected size.
                            if (j3 > j) {
                                throw new IllegalStateException("bigger than the manifest says (" + j + " bytes)");
                            }
                            fileOutputStream.write(bArr, 0, i);
                            j2 = j3;
                        }
                    } catch (Throwable th) {
                        // The stream is closed before th is rethrown, so a failed copy does not
                        // leave it open.
                        CloseableKt.closeFinally(fileOutputStream, th);
                        throw th;
                    }
                    fileOutputStream.close();
                } catch (Throwable th) {
                    CloseableKt.closeFinally(inputStream2, th);
                    throw th;
                }
                inputStream2.close();
            } finally {
                // Runs on success and failure alike, and only HTTP connections are disconnected.
                if (!(httpURLConnectionOpenConnection instanceof HttpURLConnection)) {
                    httpURLConnectionOpenConnection = null;
                }
                HttpURLConnection httpURLConnection = (HttpURLConnection) httpURLConnectionOpenConnection;
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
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
