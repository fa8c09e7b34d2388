// Stand-in for the Entra ID sign-in authority (login.microsoftonline.com / ciamlogin.com), loopback only.
// It serves GET /<tenant>/discovery/v2.0/keys (the RS256 signing keys), mints signed access tokens for
// a user and groups named on its command line, and answers the customer portal's native sign-in relay
// (COLTER_PORTAL_NATIVE_AUTH_BASE=http://127.0.0.1:<port>): POST /oauth2/v2.0/initiate, /challenge and
// /token for its own users (USERS below): the right password gets signed tokens for the scope asked,
// a wrong one the provider's refusal (400 invalid_grant, error code 50126). Those tokens are the
// customer tenant's (the tenant in the path, /<tenant>/oauth2/v2.0/..., else --portal-tenant, else
// --tenant): its ciamlogin.com issuer, as the real customer sign-in issues it, the scope's API as
// audience and the asking client as azp; the keys are served at /<that tenant>/discovery/v2.0/keys too.
//
//   java stubs/EntraSignIn.java serve --port 8221 --tenant T --keys /tmp/security-x/entra.key [--portal-tenant PT]
//   java stubs/EntraSignIn.java mint  --keys /tmp/security-x/entra.key --authority http://127.0.0.1:8221/T \
//        --tenant T --api-scope api://API/control.access --client BROWSER --user OID --name "Ada" \
//        --groups group-owners[,more] [--mfa] [--minutes 60]
//
// The key pair is made on first use and kept in the --keys file, so `serve` and `mint` agree on it.
// Standard library only.

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class EntraSignIn {
    /** The customer users native sign-in knows: user name -> password (the object id is derived from the name). */
    static final Map<String, String> USERS = Map.of("ada@example.test", "ada-password", "grace@example.test", "grace-password");
    /** Open native sign-in steps: continuation token -> {user, client, step}; each token is used once. */
    static final Map<String, String[]> CONTINUATIONS = new ConcurrentHashMap<>();
    static final SecureRandom RANDOM = new SecureRandom();

    public static void main(String[] args) throws Exception {
        if (args.length == 0) usage();
        Map<String, String> opts = options(args);
        RSAPrivateCrtKey key = loadOrCreate(Path.of(need(opts, "keys")));
        switch (args[0]) {
            case "serve" -> serve(key, Integer.parseInt(need(opts, "port")), need(opts, "tenant"), opts.getOrDefault("portal-tenant", need(opts, "tenant")));
            case "mint" -> System.out.println(mint(key, opts));
            default -> usage();
        }
    }

    static void usage() {
        System.err.println("usage: serve --port P --tenant T --keys FILE [--portal-tenant PT] | mint --keys FILE --authority URL --tenant T "
            + "--api-scope api://API/SCOPE --client C --user OID [--name N] --groups g1,g2 [--mfa] [--minutes M]");
        System.exit(2);
    }

    static Map<String, String> options(String[] args) {
        Map<String, String> out = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            if (!args[i].startsWith("--")) usage();
            String name = args[i].substring(2);
            if (name.equals("mfa")) out.put(name, "true");
            else if (i + 1 < args.length) out.put(name, args[++i]);
            else usage();
        }
        return out;
    }

    static String need(Map<String, String> opts, String name) {
        String v = opts.get(name);
        if (v == null || v.isBlank()) { System.err.println("missing --" + name); usage(); }
        return v;
    }

    static RSAPrivateCrtKey loadOrCreate(Path file) throws Exception {
        if (!Files.exists(file)) {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048);
            byte[] pkcs8 = gen.generateKeyPair().getPrivate().getEncoded();
            Files.writeString(file, Base64.getEncoder().encodeToString(pkcs8));
        }
        byte[] der = Base64.getDecoder().decode(Files.readString(file).trim());
        return (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    static String kid(RSAPrivateCrtKey key) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(key.getModulus().toByteArray());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) sb.append(String.format("%02x", d[i]));
        return sb.toString();
    }

    static String b64(byte[] bytes) { return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes); }

    static String unsigned(BigInteger value) {
        byte[] raw = value.toByteArray();
        if (raw.length > 1 && raw[0] == 0) raw = java.util.Arrays.copyOfRange(raw, 1, raw.length);
        return b64(raw);
    }

    static String json(String s) { return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }

    static void serve(RSAPrivateCrtKey key, int port, String tenant, String portalTenant) throws Exception {
        // Entra's own key set entries also carry x5t and x5c certificate fields; this stub gives
        // only kty, use, alg, kid, n and e, so a client reading the certificate chain finds none.
        String jwks = "{\"keys\":[{\"kty\":\"RSA\",\"use\":\"sig\",\"alg\":\"RS256\",\"kid\":" + json(kid(key))
            + ",\"n\":" + json(unsigned(key.getModulus())) + ",\"e\":" + json(unsigned(key.getPublicExponent())) + "}]}";
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (exchange.getRequestMethod().equals("POST") && path.contains("/oauth2/v2.0/")) {
                String inPath = path.substring(0, path.indexOf("/oauth2/v2.0/")).replaceFirst("^/", "");
                nativeStep(exchange, key, inPath.isEmpty() ? portalTenant : inPath, path.substring(path.lastIndexOf('/') + 1));
                return;
            }
            // Only the two keys paths answer a GET here. Entra also serves the
            // openid-configuration discovery document under /v2.0/.well-known, but in this stub
            // that path gets 404 like any other.
            boolean keys = exchange.getRequestMethod().equals("GET")
                && (path.equals("/" + tenant + "/discovery/v2.0/keys") || path.equals("/" + portalTenant + "/discovery/v2.0/keys"));
            byte[] body = (keys ? jwks : "{\"error\":\"not_found\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(keys ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            System.err.println(exchange.getRequestMethod() + " " + path + " -> " + (keys ? 200 : 404));
        });
        server.start();
        System.err.println("Entra stand-in for tenant " + tenant + " on http://127.0.0.1:" + port + "/" + tenant);
    }

    /** One native sign-in step: initiate (user known?), challenge (password), token (password right?). */
    static void nativeStep(HttpExchange exchange, RSAPrivateCrtKey key, String tenant, String step) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String client = form.getOrDefault("client_id", "");
        String[] open = form.containsKey("continuation_token") ? CONTINUATIONS.remove(form.get("continuation_token")) : null;
        int status = 200;
        String body;
        try {
            if (client.isEmpty()) {
                status = 400; body = refusal("invalid_request", "client_id is required");
            } else if (step.equals("initiate")) {
                String user = form.getOrDefault("username", "");
                if (!USERS.containsKey(user)) { status = 400; body = refusal("user_not_found", "The user account does not exist in this directory.", 50034); }
                else body = form.getOrDefault("challenge_type", "").contains("password") ? "{\"continuation_token\":" + json(continuation(user, client, "challenge")) + "}" : "{\"challenge_type\":\"redirect\"}";
            } else if (open == null || !open[1].equals(client) || !open[2].equals(step)) {
                status = 400; body = refusal("invalid_grant", "The continuation token is not valid for this step.");
            } else if (step.equals("challenge")) {
                body = form.getOrDefault("challenge_type", "").contains("password")
                    ? "{\"challenge_type\":\"password\",\"continuation_token\":" + json(continuation(open[0], client, "token")) + "}" : "{\"challenge_type\":\"redirect\"}";
            } else if (!step.equals("token") || !"password".equals(form.get("grant_type"))) {
                status = 400; body = refusal("unsupported_grant_type", "Only the password continuation is served.");
            } else if (!USERS.get(open[0]).equals(form.get("password"))) {
                status = 400; body = refusal("invalid_grant", "Error validating credentials due to invalid username or password.", 50126);
            } else if (!form.getOrDefault("scope", "").contains("api://")) {
                status = 400; body = refusal("invalid_scope", "The token step must ask for an API scope.");
            } else {
                body = tokens(key, tenant, open[0], client, form.get("scope"));
            }
        } catch (Exception e) {
            status = 500; body = refusal("server_error", e.getClass().getSimpleName());
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
        System.err.println("POST native " + step + " -> " + status);
    }

    static String continuation(String user, String client, String next) {
        byte[] raw = new byte[24];
        RANDOM.nextBytes(raw);
        String token = b64(raw);
        CONTINUATIONS.put(token, new String[] {user, client, next});
        return token;
    }

    static String refusal(String error, String description, int... codes) {
        // Entra's error bodies also carry timestamp, trace_id and correlation_id; this stub
        // returns only error, error_description and error_codes.
        return "{\"error\":" + json(error) + ",\"error_description\":" + json(description) + ",\"error_codes\":"
            + java.util.Arrays.toString(codes).replace(" ", "") + "}";
    }

    /** The token answer for [user] of customer [tenant]: an access token for the scope's API (api://<API>/<permission>) and an ID token. */
    static String tokens(RSAPrivateCrtKey key, String tenant, String user, String client, String scope) throws Exception {
        String api = java.util.Arrays.stream(scope.split(" ")).filter(s -> s.startsWith("api://")).findFirst().orElseThrow();
        String oid = UUID.nameUUIDFromBytes(user.getBytes(StandardCharsets.UTF_8)).toString();
        String authority = "https://" + tenant + ".ciamlogin.com/" + tenant;
        Map<String, String> opts = new HashMap<>(Map.of("authority", authority, "tenant", tenant, "api-scope", api, "client", client, "user", oid, "name", user));
        long now = System.currentTimeMillis() / 1000;
        String idToken = sign(key, "{\"iss\":" + json(authority + "/v2.0") + ",\"aud\":" + json(client) + ",\"tid\":" + json(tenant)
            + ",\"oid\":" + json(oid) + ",\"sub\":" + json(oid) + ",\"iat\":" + now + ",\"nbf\":" + now + ",\"exp\":" + (now + 3600)
            + ",\"preferred_username\":" + json(user) + "}");
        // The refresh token is random bytes that are never stored. Entra redeems refresh tokens at
        // its token endpoint, but here such a request has no continuation token and is refused
        // with invalid_grant.
        byte[] refresh = new byte[24];
        RANDOM.nextBytes(refresh);
        return "{\"token_type\":\"Bearer\",\"scope\":" + json(scope) + ",\"expires_in\":3600,\"access_token\":" + json(mint(key, opts))
            + ",\"refresh_token\":" + json(b64(refresh)) + ",\"id_token\":" + json(idToken) + "}";
    }

    static String mint(RSAPrivateCrtKey key, Map<String, String> opts) throws Exception {
        String authority = need(opts, "authority").replaceAll("/+$", "");
        java.util.regex.Matcher scope = java.util.regex.Pattern.compile("api://([^/]+)/(.+)").matcher(need(opts, "api-scope"));
        if (!scope.matches()) { System.err.println("--api-scope must be api://<client>/<scope>"); usage(); }
        long now = System.currentTimeMillis() / 1000;
        long minutes = Long.parseLong(opts.getOrDefault("minutes", "60"));
        String user = need(opts, "user");
        StringBuilder groups = new StringBuilder();
        for (String g : opts.getOrDefault("groups", "").split(",")) {
            if (g.isBlank()) continue;
            if (groups.length() > 0) groups.append(',');
            groups.append(json(g.trim()));
        }
        boolean mfa = opts.containsKey("mfa");
        return sign(key, "{\"iss\":" + json(authority + "/v2.0") + ",\"aud\":" + json(scope.group(1))
            + ",\"tid\":" + json(need(opts, "tenant")) + ",\"oid\":" + json(user) + ",\"sub\":" + json(user)
            + ",\"iat\":" + now + ",\"nbf\":" + now + ",\"exp\":" + (now + minutes * 60)
            + ",\"name\":" + json(opts.getOrDefault("name", user)) + ",\"groups\":[" + groups + "]"
            + ",\"amr\":[" + (mfa ? "\"pwd\",\"mfa\"" : "\"pwd\"") + "]"
            + ",\"scp\":" + json(scope.group(2)) + ",\"azp\":" + json(need(opts, "client")) + "}");
    }

    /** [payload] as an RS256 JWT signed with [key]. */
    static String sign(RSAPrivateCrtKey key, String payload) throws Exception {
        String header = "{\"alg\":\"RS256\",\"kid\":" + json(kid(key)) + ",\"typ\":\"JWT\"}";
        String input = b64(header.getBytes(StandardCharsets.UTF_8)) + "." + b64(payload.getBytes(StandardCharsets.UTF_8));
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initSign(key);
        sig.update(input.getBytes(StandardCharsets.US_ASCII));
        return input + "." + b64(sig.sign());
    }
}
