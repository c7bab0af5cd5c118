/*
 * Stand-in for the sites the app talks to (the Ember Watch widget API and the Monitor update feed),
 * which can't be had here. It serves, on 127.0.0.1 only:
 *   POST /api/widget/claim {code, device}  200 {"token":"fmw_..."} once per issued code, else 400
 *   GET  /api/widget/data  (Bearer token)  200 the fleet file for a token it issued, else 401
 *   GET  /api/app/update   (Bearer token)  200 {"version":N} for the update token, else 401
 * Start: java stubs/site/standin/SiteStandIn.java PORT FLEET.json UPDATE_TOKEN UPDATE_VERSION CODE...
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SiteStandIn {

    private static final Pattern CODE = Pattern.compile("\"code\"\\s*:\\s*\"([^\"]*)\"");

    private SiteStandIn() {
    }

    /** Serves until the process ends; port 0 takes a free one. Returns the running server. */
    public static HttpServer start(int port, String fleetJson, String updateToken, long updateVersion,
                                   String... codes) throws IOException {
        Set<String> unclaimed = new HashSet<>(Arrays.asList(codes));
        Set<String> tokens = new HashSet<>();
        SecureRandom random = new SecureRandom();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/widget/claim", ex -> {
            Matcher m = CODE.matcher(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (tokens) {
                if (!"POST".equals(ex.getRequestMethod()) || !m.find() || !unclaimed.remove(m.group(1))) {
                    send(ex, 400, "{\"error\":\"unknown or used code\"}");
                    return;
                }
                String token = "fmw_" + Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
                tokens.add(token);
                send(ex, 200, "{\"token\":\"" + token + "\"}");
            }
        });
        server.createContext("/api/widget/data", ex -> {
            boolean issued;
            synchronized (tokens) {
                issued = tokens.contains(bearer(ex));
            }
            send(ex, issued ? 200 : 401, issued ? fleetJson : "{\"error\":\"unlinked\"}");
        });
        server.createContext("/api/app/update", ex -> {
            boolean ok = updateToken.equals(bearer(ex));
            send(ex, ok ? 200 : 401, ok ? "{\"version\":" + updateVersion + "}" : "{\"error\":\"bad token\"}");
        });
        server.start();
        return server;
    }

    private static String bearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 4) {
            System.err.println("usage: SiteStandIn PORT FLEET.json UPDATE_TOKEN UPDATE_VERSION CODE...");
            System.exit(2);
        }
        String fleet = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
        HttpServer server = start(Integer.parseInt(args[0]), fleet, args[2], Long.parseLong(args[3]),
                Arrays.copyOfRange(args, 4, args.length));
        System.out.println("site stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
