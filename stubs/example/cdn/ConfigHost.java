package example.cdn;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the SDK's server (the remote config host and its identity check), on 127.0.0.1.
 * It serves the files under a folder (stubs/) by their path, and answers
 * /union_sdk/v1.1/pro/game/auth?name=..&idNumber=.. with {"code":0} when the name is not empty
 * and the ID number's check digit is right.
 */
public class ConfigHost {

    /**
     * Starts on a free loopback port; the returned server's address is the host to point
     * union.host at.
     */
    public static HttpServer start(final File root) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            int status = 200;
            if (path.equals("/union_sdk/v1.1/pro/game/auth")) {
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                boolean yes = !query.getOrDefault("name", "").isEmpty() && checkDigitRight(query.getOrDefault("idNumber", ""));
                body = (yes ? "{\"code\":0}" : "{\"code\":1,\"msg\":\"身份信息不符\"}").getBytes(StandardCharsets.UTF_8);
            } else {
                File file = new File(root, path);
                if (file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
                    body = Files.readAllBytes(file.toPath());
                } else {
                    status = 404;
                    body = "not found".getBytes(StandardCharsets.UTF_8);
                }
            }
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    /**
     * ISO 7064 MOD 11-2 over the first 17 digits of an 18-character ID number.
     */
    private static boolean checkDigitRight(String id) {
        if (!id.matches("\\d{17}[\\dX]")) {
            return false;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * weights[i];
        }
        return "10X98765432".charAt(sum % 11) == id.charAt(17);
    }
}
