/*
 * Downloads one image over HTTPS with no redirects, no cache and 10-second timeouts, buffers the
 * whole body under an 8 MiB cap and decodes it into a Bitmap. Each failure throws, mostly as
 * AccountApi.Failure carrying a status code.
 */
package app.ixvoto.tv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/** Fetches the property photograph the way AccountApi talks to the service. */
public final class TvPhoto {
    /** Photos over 8 MiB are refused. */
    private static final int MAX_BYTES = 8 * 1024 * 1024;

    /** Throws on a non-HTTPS address, any status other than 200, an oversize body or bad image. */
    public static Bitmap load(String address) throws Exception {
        URL url = new URL(address);
        // Checked before opening, so the cast below only sees an https URL; other schemes report
        // 503.
        if (!"https".equals(url.getProtocol())) throw new AccountApi.Failure(503);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        // A redirect therefore arrives as its 3xx status and fails the 200 check.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setUseCaches(false);
        try {
            int status = connection.getResponseCode();
            if (status != 200) throw new AccountApi.Failure(status);
            try (InputStream stream = connection.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] chunk = new byte[16384];
                int read;
                while ((read = stream.read(chunk)) != -1) {
                    // Checked before writing, so the buffer never exceeds MAX_BYTES; a body of
                    // exactly 8 MiB is accepted, one byte more reports 502.
                    if (output.size() + read > MAX_BYTES) throw new AccountApi.Failure(502);
                    output.write(chunk, 0, read);
                }
                Bitmap bitmap = BitmapFactory.decodeByteArray(output.toByteArray(), 0, output.size());
                if (bitmap == null) throw new Exception("Unreadable photo");
                return bitmap;
            }
        } finally {
            connection.disconnect();
        }
    }

    private TvPhoto() { }
}
