// Stand-in for the Entra ID sign-in authority (login.microsoftonline.com / ciamlogin.com), loopback only.
// It serves the one call the host makes, GET /<tenant>/discovery/v2.0/keys (the RS256 signing keys),
// and mints signed access tokens for a user and groups named on its command line.
//
//   java stubs/EntraSignIn.java serve --port 8221 --tenant T --keys /tmp/security-x/entra.key
//   java stubs/EntraSignIn.java mint  --keys /tmp/security-x/entra.key --authority http://127.0.0.1:8221/T \
//        --tenant T --api-scope api://API/control.access --client BROWSER --user OID --name "Ada" \
//        --groups group-owners[,more] [--mfa] [--minutes 60]
//
// The key pair is made on first use and kept in the --keys file, so `serve` and `mint` agree on it.
// Standard library only.

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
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
import java.util.HashMap;
import java.util.Map;

public class EntraSignIn {
    public static void main(String[] args) throws Exception {
        if (args.length == 0) usage();
        Map<String, String> opts = options(args);
        RSAPrivateCrtKey key = loadOrCreate(Path.of(need(opts, "keys")));
        switch (args[0]) {
            case "serve" -> serve(key, Integer.parseInt(need(opts, "port")), need(opts, "tenant"));
            case "mint" -> System.out.println(mint(key, opts));
            default -> usage();
        }
    }

    static void usage() {
        System.err.println("usage: serve --port P --tenant T --keys FILE | mint --keys FILE --authority URL --tenant T "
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

    static void serve(RSAPrivateCrtKey key, int port, String tenant) throws Exception {
        String jwks = "{\"keys\":[{\"kty\":\"RSA\",\"use\":\"sig\",\"alg\":\"RS256\",\"kid\":" + json(kid(key))
            + ",\"n\":" + json(unsigned(key.getModulus())) + ",\"e\":" + json(unsigned(key.getPublicExponent())) + "}]}";
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean keys = exchange.getRequestMethod().equals("GET") && path.equals("/" + tenant + "/discovery/v2.0/keys");
            byte[] body = (keys ? jwks : "{\"error\":\"not_found\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(keys ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            System.err.println(exchange.getRequestMethod() + " " + path + " -> " + (keys ? 200 : 404));
        });
        server.start();
        System.err.println("Entra stand-in for tenant " + tenant + " on http://127.0.0.1:" + port + "/" + tenant);
    }

    static String mint(RSAPrivateCrtKey key, Map<String, String> opts) throws Exception {
        String authority = need(opts, "authority").replaceAll("/+$", "");
        java.util.regex.Matcher scope = java.util.regex.Pattern.compile("api://([^/]+)/(.+)").matcher(need(opts, "api-scope"));
        if (!scope.matches()) { System.err.println("--api-scope must be api://<client>/<scope>"); usage(); }
        long now = System.currentTimeMillis() / 1000;
        long minutes = Long.parseLong(opts.getOrDefault("minutes", "60"));
        String user = need(opts, "user");
        StringBuilder groups = new StringBuilder();
        for (String g : need(opts, "groups").split(",")) {
            if (g.isBlank()) continue;
            if (groups.length() > 0) groups.append(',');
            groups.append(json(g.trim()));
        }
        boolean mfa = opts.containsKey("mfa");
        String header = "{\"alg\":\"RS256\",\"kid\":" + json(kid(key)) + ",\"typ\":\"JWT\"}";
        String payload = "{\"iss\":" + json(authority + "/v2.0") + ",\"aud\":" + json(scope.group(1))
            + ",\"tid\":" + json(need(opts, "tenant")) + ",\"oid\":" + json(user) + ",\"sub\":" + json(user)
            + ",\"iat\":" + now + ",\"nbf\":" + now + ",\"exp\":" + (now + minutes * 60)
            + ",\"name\":" + json(opts.getOrDefault("name", user)) + ",\"groups\":[" + groups + "]"
            + ",\"amr\":[" + (mfa ? "\"pwd\",\"mfa\"" : "\"pwd\"") + "]"
            + ",\"scp\":" + json(scope.group(2)) + ",\"azp\":" + json(need(opts, "client")) + "}";
        String input = b64(header.getBytes(StandardCharsets.UTF_8)) + "." + b64(payload.getBytes(StandardCharsets.UTF_8));
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initSign(key);
        sig.update(input.getBytes(StandardCharsets.US_ASCII));
        return input + "." + b64(sig.sign());
    }
}
