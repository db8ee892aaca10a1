// Stand-in for the signing server that STClient talks to; the real server cannot be had here.
// Start: java stubs/SigningServer.java PORT MODEL...   (listens on 127.0.0.1 only)
// It signs for the MODELs given, by appending HMAC-SHA256(input, certificate file bytes) to the
// input, answers the V1 env look-up and takes error reports. Each request is printed on one line.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SigningServer {

    private static final String BASE = "/STServer/webApp";
    private static final Pattern SIGN_PATH = Pattern.compile(BASE + "/Certificate/(SignCertificate|(\\w+/)?signature)");

    private static Set<String> models;

    public static void main(String[] args) throws Exception {
        models = new HashSet<>(Arrays.asList(args).subList(1, args.length));
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                System.out.println("stand-in failed: " + e);
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("signing server stand-in on 127.0.0.1:" + args[0] + " for " + models);
    }

    private static void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = new LinkedHashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        Map<String, String> fields = new LinkedHashMap<>();
        Map<String, byte[]> files = new LinkedHashMap<>();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            parseMultipart(body, contentType, fields, files);
        }

        StringBuilder line = new StringBuilder(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        fields.forEach((name, value) -> line.append(' ').append(name).append('=').append(value));
        files.forEach((name, bytes) -> line.append(' ').append(name).append('[').append(bytes.length).append(" bytes]"));
        System.out.println(line);

        if (path.equals(BASE + "/rest/env/")) {
            String runType = params.getOrDefault("rtype", "");
            int cut = runType.indexOf('_');
            sendJson(exchange, 200, cut < 0 ? "{\"result\":false,\"message\":\"" + escape("unknown runtype " + runType) + "\"}"
                    : "{\"result\":true,\"data\":{\"targetEnv\":\"" + escape(runType.substring(0, cut)) + "\"}}");
        } else if (SIGN_PATH.matcher(path).matches()) {
            sign(exchange, fields, files);
        } else if (path.equals(BASE + "/Certificate/ClientError/")) {
            sendJson(exchange, 200, "{\"result\":true,\"message\":\"" + escape("reported: " + fields.get("errMsg")) + "\"}");
        } else if (path.equals(BASE + "/Certificate/error/")) {
            sendJson(exchange, 200, "{\"result\":true,\"message\":\"" + escape("reported: " + params.get("msg")) + "\"}");
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
    }

    private static void sign(HttpExchange exchange, Map<String, String> fields, Map<String, byte[]> files) throws Exception {
        byte[] certificate = files.get("certificateFile");
        String model = fields.get("model");
        if (certificate == null || certificate.length == 0) {
            sendJson(exchange, 403, "{\"result\":false,\"message\":\"You don't have permission to sign\"}");
            return;
        }
        if (!models.contains(model)) {
            sendJson(exchange, 400, "{\"result\":false,\"message\":\"" + escape("no model on signing server: " + model) + "\"}");
            return;
        }
        byte[] input = files.getOrDefault("input", new byte[0]);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(certificate, "HmacSHA256"));
        byte[] signature = mac.doFinal(input);
        byte[] signed = Arrays.copyOf(input, input.length + signature.length);
        System.arraycopy(signature, 0, signed, input.length, signature.length);
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, signed.length);
        exchange.getResponseBody().write(signed);
    }

    /**
     * Splits a multipart/form-data body on its boundary; parts with a filename go to files with
     * their bytes, the others to fields as text.
     */
    private static void parseMultipart(byte[] body, String contentType, Map<String, String> fields, Map<String, byte[]> files) {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        if (!boundary.find()) {
            return;
        }
        // ISO-8859-1 maps each byte to one char, so file bytes come back unchanged.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String[] parts = text.split(Pattern.quote("--" + boundary.group(1)));
        for (String part : parts) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4, Math.max(headerEnd + 4, part.length() - 2));
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) {
                continue;
            }
            if (headers.contains("filename=")) {
                files.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                fields.put(name.group(1), content);
            }
        }
    }

    private static void sendJson(HttpExchange exchange, int status, String json) throws Exception {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static String escape(String value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String decode(String value) throws Exception {
        return URLDecoder.decode(value, "UTF-8");
    }
}
