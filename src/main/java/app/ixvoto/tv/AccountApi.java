/*
 * Sends one JSON POST to the pairing API for a named action and returns the parsed JSON reply,
 * turning each unsuccessful outcome into a Failure with a status. Only the three actions of the
 * pairing flow are accepted, the URL must be HTTPS, redirects are not followed and the reply size
 * is capped.
 */
package app.ixvoto.tv;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class AccountApi {

  /**
   * Holds the HTTP status, or a code set here: 404 for an unknown action, 503 for a non-HTTPS URL,
   * 502 for an oversized reply.
   */
  public static final class Failure extends Exception {

    public final int status;

    Failure(int status) {
      super("TV service unavailable");
      this.status = status;
    }
  }

  public JSONObject call(String action, JSONObject payload) throws Exception {
    if (!action.equals("challenge") && !action.equals("poll") && !action.equals("guide")) {
      throw new Failure(404);
    }
    URL url = new URL(AccountBuild.API + action);
    if (!"https".equals(url.getProtocol())) throw new Failure(503);
    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(10000);
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setUseCaches(false);
    connection.setRequestProperty("Content-Type", "application/json");
    connection.setRequestProperty("Cache-Control", "no-store");
    try {
      byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
      // Fixed-length streaming sends the body unbuffered with an exact Content-Length.
      connection.setFixedLengthStreamingMode(body.length);
      try (OutputStream stream = connection.getOutputStream()) {
        stream.write(body);
      }
      int status = connection.getResponseCode();
      if (status != 200) throw new Failure(status);
      try (InputStream stream = connection.getInputStream()) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int read, total = 0;
        while ((read = stream.read(chunk)) != -1) {
          total += read;
          // Replies over 262144 bytes (256 KiB) are abandoned before parsing.
          if (total > 262144) throw new Failure(502);
          output.write(chunk, 0, read);
        }
        return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
      }
    } finally {
      // Runs on success and on every failure, releasing the connection.
      connection.disconnect();
    }
  }
}
