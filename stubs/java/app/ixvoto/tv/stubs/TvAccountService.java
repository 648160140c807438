/*
 * An HTTPS service on the loopback address that keeps challenges and devices in two maps. handle
 * reads each request and turns the result into a status and a JSON or file body. answer does the
 * work for each path; it is synchronized, so the four pool threads change the shared maps one at a
 * time. A Refusal carries the status for an expected error, and any other exception becomes a 500.
 */
package app.ixvoto.tv.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in for the TV account service at admin.tvpairing.example, run as its own program on this
 * machine's loopback over HTTPS. The TV's part is /api/tv/challenge, poll and guide; the phone's
 * and the admin's part is /admin/approve, revoke and maintenance; /photos/NAME serves the files in
 * the photos folder beside the default property data file. Pairings live in memory; the guide is
 * read from the property's data file on every request, so edits show at the next refresh.
 *
 * <p>Arguments: [property data file, default stubs/property.json] [folder of service.p12 made by
 * stubs/certificate.sh, default target/stub] [port, default 443].
 */
public final class TvAccountService {
    /** A challenge lapses after 5 minutes; -Dchallenge.seconds shortens it for the tests. */
    private static final long CHALLENGE_MS = Long.getLong("challenge.seconds", 300) * 1000L;
    private static final long LEASE_MS = 60 * 1000L;
    private static final String CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private static final class Challenge {
        String id, token, code, pollSecret, deviceSecret, deviceId;
        long createdAt;
    }

    private static final class Device {
        String id, secret, property;
        boolean revoked;
        long maintenanceUntil;
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Challenge> challenges = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Path property;

    private TvAccountService(Path property) {
        this.property = property;
    }

    public static void main(String[] args) throws Exception {
        Path data = Paths.get(args.length > 0 ? args[0] : "stubs/property.json").toAbsolutePath();
        Path certificates = Paths.get(args.length > 1 ? args[1] : "target/stub");
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(certificates.resolve("service.p12").toFile())) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        TvAccountService service = new TvAccountService(data);
        server.createContext("/", service::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("TV account service stand-in on https://admin.tvpairing.example:" + port
                + "/ serving " + data);
    }

    private void handle(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        int status;
        byte[] body;
        String type = "application/json";
        try {
            if (path.startsWith("/photos/") && exchange.getRequestMethod().equals("GET")) {
                String name = path.substring(8);
                Path file = property.resolveSibling("photos").resolve(name);
                if (!name.matches("[A-Za-z0-9_.-]+") || !Files.isRegularFile(file)) throw new Refusal(404);
                body = Files.readAllBytes(file);
                type = name.endsWith(".png") ? "image/png" : "image/jpeg";
            } else {
                if (!exchange.getRequestMethod().equals("POST")) throw new Refusal(405);
                JSONObject request;
                try (InputStream in = exchange.getRequestBody()) {
                    request = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                } catch (Exception unreadable) {
                    throw new Refusal(400);
                }
                body = answer(path, request).toString().getBytes(StandardCharsets.UTF_8);
            }
            status = 200;
        } catch (Refusal refusal) {
            status = refusal.status;
            body = ("{\"error\":" + status + "}").getBytes(StandardCharsets.UTF_8);
        } catch (Exception error) {
            status = 500;
            body = ("{\"error\":500}").getBytes(StandardCharsets.UTF_8);
            error.printStackTrace();
        }
        System.out.println(exchange.getRequestMethod() + " " + path + " " + status);
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.getResponseHeaders().set("Cache-Control", "no-store");
            exchange.sendResponseHeaders(status, body.length);
            out.write(body);
        } catch (Exception closed) {
            exchange.close();
        }
    }

    private static final class Refusal extends Exception {
        final int status;

        Refusal(int status) {
            this.status = status;
        }
    }

    private static String need(JSONObject request, String key) throws Refusal {
        String value = request.optString(key, "");
        if (value.isEmpty()) throw new Refusal(400);
        return value;
    }

    private synchronized JSONObject answer(String path, JSONObject request) throws Exception {
        long now = System.currentTimeMillis();
        switch (path) {
            case "/api/tv/challenge": {
                Challenge challenge = new Challenge();
                challenge.pollSecret = need(request, "pollSecret");
                challenge.deviceSecret = need(request, "deviceSecret");
                challenge.id = UUID.randomUUID().toString();
                byte[] token = new byte[32];
                random.nextBytes(token);
                challenge.token = Base64.getUrlEncoder().withoutPadding().encodeToString(token);
                StringBuilder code = new StringBuilder();
                for (int i = 0; i < 6; i++) code.append(CODE_LETTERS.charAt(random.nextInt(CODE_LETTERS.length())));
                challenge.code = code.toString();
                challenge.createdAt = now;
                challenges.put(challenge.id, challenge);
                return new JSONObject()
                        .put("challengeId", challenge.id)
                        .put("approvalUrl", "https://admin.tvpairing.example/tv-pair#challenge=" + challenge.token)
                        .put("confirmationCode", challenge.code)
                        .put("expiresAt", Instant.ofEpochMilli(now + CHALLENGE_MS).toString());
            }
            case "/api/tv/poll": {
                Challenge challenge = challenges.get(need(request, "challengeId"));
                if (challenge == null || !challenge.pollSecret.equals(need(request, "pollSecret"))) {
                    throw new Refusal(404);
                }
                if (challenge.deviceId != null) {
                    return new JSONObject().put("state", "approved").put("deviceId", challenge.deviceId);
                }
                return new JSONObject().put("state", now - challenge.createdAt >= CHALLENGE_MS ? "expired" : "pending");
            }
            case "/api/tv/guide": {
                Device device = devices.get(need(request, "deviceId"));
                if (device == null || device.revoked || !device.secret.equals(need(request, "deviceSecret"))) {
                    throw new Refusal(401);
                }
                JSONObject guide = new JSONObject(new String(
                        Files.readAllBytes(Paths.get(device.property)), StandardCharsets.UTF_8));
                guide.put("serverTime", Instant.ofEpochMilli(now).toString());
                guide.put("expiresAt", Instant.ofEpochMilli(now + LEASE_MS).toString());
                guide.remove("tvSetupUntil");
                if (device.maintenanceUntil > now) {
                    guide.put("tvSetupUntil", Instant.ofEpochMilli(device.maintenanceUntil).toString());
                }
                return guide;
            }
            case "/admin/approve": {
                // The phone signs in and picks the property: the challenge is named by the value in
                // its approval URL or by the match code shown on the TV.
                String key = request.optString("challenge", "");
                String code = request.optString("code", "").trim().toUpperCase();
                Challenge found = null;
                for (Challenge challenge : challenges.values()) {
                    if (challenge.token.equals(key) || challenge.code.equals(code)) found = challenge;
                }
                if (found == null || now - found.createdAt >= CHALLENGE_MS) throw new Refusal(404);
                if (found.deviceId == null) {
                    Device device = new Device();
                    device.id = UUID.randomUUID().toString();
                    device.secret = found.deviceSecret;
                    device.property = Paths.get(request.optString("property", property.toString()))
                            .toAbsolutePath().toString();
                    if (!Files.isRegularFile(Paths.get(device.property))) throw new Refusal(400);
                    devices.put(device.id, device);
                    found.deviceId = device.id;
                }
                return new JSONObject().put("deviceId", found.deviceId)
                        .put("property", devices.get(found.deviceId).property);
            }
            case "/admin/revoke": {
                Device device = devices.get(need(request, "deviceId"));
                if (device == null) throw new Refusal(404);
                device.revoked = true;
                return new JSONObject().put("deviceId", device.id).put("revoked", true);
            }
            case "/admin/maintenance": {
                // Opens TV setup on the device for 1 to 15 minutes; 0 closes it again.
                Device device = devices.get(need(request, "deviceId"));
                if (device == null || device.revoked) throw new Refusal(404);
                int minutes = request.optInt("minutes", -1);
                if (minutes < 0 || minutes > 15) throw new Refusal(400);
                device.maintenanceUntil = minutes == 0 ? 0 : now + minutes * 60 * 1000L;
                return new JSONObject().put("deviceId", device.id)
                        .put("tvSetupUntil", minutes == 0 ? JSONObject.NULL : Instant.ofEpochMilli(device.maintenanceUntil).toString());
            }
            default:
                throw new Refusal(404);
        }
    }
}
