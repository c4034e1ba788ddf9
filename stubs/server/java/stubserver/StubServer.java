/*
 * Stub server: a stand-in for the app's outside services (sign-in, product service, error reports,
 * GEPIR, product images), which can't be had here. JDK only. It serves HTTPS on 127.0.0.1:443 for
 * every host name in stubs/hosts, with the certificate in stubs/server/keystore.jks, and answers
 * from the data in stubs/server/data/products.json. Error reports that arrive are kept under
 * target/stub-server/reports/<code>/. Tests call start(); run it alone with main (see README).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

/**
 * Requests reach handle on the server's daemon threads, and it routes each one by method and path.
 * Sign-in, GEPIR and images need no token, while product lookups and reports need a bearer token
 * that signIn put into an in-memory set shared by every thread. Product and GEPIR answers re-read
 * products.json through the small Json parser on each request, so edits to the data show without a
 * restart. Reports are split with Part.parse and written to disk. Any exception a handler throws
 * becomes a JSON 500 answer, and the exchange is closed in every case.
 */
public final class StubServer {

    /** Settings, each a system property with its default. */
    static final int PORT = Integer.getInteger("stubserver.port", 443);
    static final File DATA = new File(System.getProperty("stubserver.data", "stubs/server/data"));
    static final File KEYSTORE = new File(System.getProperty("stubserver.keystore", "stubs/server/keystore.jks"));
    public static final File REPORTS = new File(System.getProperty("stubserver.reports", "target/stub-server/reports"));

    private static final String RUNNING = "stubserver.running";
    private static final Pattern PRODUCT = Pattern.compile("/api/products/([^/]+)/([^/]+)");
    private static final Pattern SIGNAL = Pattern.compile("/api/registry/signal/([^/]+)");
    private static final Pattern IMAGE = Pattern.compile("/images/([A-Za-z0-9_-]+\\.png)");
    private static final Pattern GTIN = Pattern.compile("<requestedGtin>\\s*([^<\\s]*)\\s*</requestedGtin>");

    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stub server listening on https://127.0.0.1:" + PORT);
    }

    /**
     * Starts the server once per JVM. The flag is a system property, so that each Robolectric
     * sandbox, which loads its own copy of this class, still finds it started. If the port is
     * already taken, a server started on its own is taken to be there.
     */
    public static void start() throws Exception {
        synchronized (System.getProperties()) {
            if (System.getProperty(RUNNING) != null) return;
            HttpsServer server;
            try {
                server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 50);
            } catch (BindException e) {
                System.setProperty(RUNNING, "elsewhere");
                return;
            }
            char[] password = "changeit".toCharArray();
            KeyStore keys = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(KEYSTORE)) {
                keys.load(in, password);
            }
            // The JDK's own TLS. Its tables of EC groups can't be built while Conscrypt (which
            // Robolectric may put first) is installed, so Conscrypt steps aside until they are.
            Provider conscrypt = Security.getProvider("Conscrypt");
            SSLContext tls;
            try {
                if (conscrypt != null) Security.removeProvider("Conscrypt");
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
                kmf.init(keys, password);
                tls = SSLContext.getInstance("TLS", "SunJSSE");
                tls.init(kmf.getKeyManagers(), null, null);
                SSLEngine engine = tls.createSSLEngine();
                engine.setUseClientMode(false);
                engine.beginHandshake();
            } finally {
                if (conscrypt != null) Security.insertProviderAt(conscrypt, 1);
            }
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            StubServer stub = new StubServer();
            server.createContext("/", exchange -> {
                try {
                    stub.handle(exchange);
                } catch (Exception e) {
                    e.printStackTrace();
                    send(exchange, 500, "application/json", error(500, String.valueOf(e)));
                } finally {
                    exchange.close();
                }
            });
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            System.setProperty(RUNNING, "here");
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        Matcher m;
        if (method.equals("POST") && path.equals("/api/token")) {
            signIn(ex);
        } else if (method.equals("POST") && path.equals("/api/gepir")) {
            gepir(ex);
        } else if (method.equals("GET") && (m = IMAGE.matcher(path)).matches()) {
            File png = new File(DATA, m.group(1));
            if (png.isFile()) send(ex, 200, "image/png", Files.readAllBytes(png.toPath()));
            else send(ex, 404, "application/json", error(404, "No such image"));
        } else if (!authorized(ex)) {
            send(ex, 401, "application/json", error(401, "A valid bearer token is required"));
        } else if (method.equals("GET") && (m = PRODUCT.matcher(path)).matches()) {
            product(ex, m.group(1), m.group(2));
        } else if (method.equals("POST") && (m = SIGNAL.matcher(path)).matches()) {
            signal(ex, m.group(1));
        } else {
            send(ex, 404, "application/json", error(404, "No such resource: " + method + " " + path));
        }
    }

    /** Sign-in stand-in: any login name and password give a new token. */
    private void signIn(HttpExchange ex) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        if (isEmpty(form.get("loginname")) || isEmpty(form.get("password"))) {
            send(ex, 400, "application/json", error(400, "loginname and password are required"));
            return;
        }
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        tokens.add(token.toString());
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("accessToken", token.toString());
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", 0);
        answer.put("data", data);
        send(ex, 200, "application/json", Json.write(answer));
    }

    private boolean authorized(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") && tokens.contains(auth.substring(7).trim());
    }

    /**
     * The product with that GTIN in the language asked (1 = Bulgarian, 2 = English). A code it
     * doesn't hold gives error 1011 when its GS1 prefix is not the domestic one, else not found.
     */
    @SuppressWarnings("unchecked")
    private void product(HttpExchange ex, String code, String lang) throws IOException {
        Map<String, Object> db = load();
        Map<String, Object> messages = (Map<String, Object>) ((Map<String, Object>) db.get("messages")).get(lang);
        if (messages == null) {
            send(ex, 400, "application/json", error(400, "Language must be 1 (Bulgarian) or 2 (English)"));
            return;
        }
        String gtin = gtin14(code);
        if (gtin == null) {
            send(ex, 200, "application/json", error(400, (String) messages.get("badCode")));
            return;
        }
        for (Object o : (List<Object>) db.get("products")) {
            Map<String, Object> p = (Map<String, Object>) o;
            if (!gtin.equals(gtin14((String) p.get("gtin")))) continue;
            Map<String, Object> data = new LinkedHashMap<>((Map<String, Object>) p.get("data"));
            data.putAll((Map<String, Object>) p.get(lang));
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("status", 0);
            answer.put("data", data);
            if (Boolean.FALSE.equals(data.get("isActive"))) {
                answer.put("error", errorObject(403, (String) messages.get("inactive")));
            }
            send(ex, 200, "application/json", Json.write(answer));
            return;
        }
        if (!gtin.substring(1).startsWith((String) db.get("domesticPrefix"))) {
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("status", 1);
            answer.put("error", 1011);
            answer.put("data", messages.get("foreign"));
            send(ex, 200, "application/json", Json.write(answer));
        } else {
            send(ex, 200, "application/json", error(404, (String) messages.get("notFound")));
        }
    }

    /** Keeps the report's fields and files under REPORTS/<code>/, replacing an earlier one. */
    private void signal(HttpExchange ex, String code) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher b = type == null ? null : Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!code.matches("[0-9A-Za-z]+") || b == null || !b.find()) {
            send(ex, 400, "application/json", error(400, "A multipart report for a code is required"));
            return;
        }
        File dir = new File(REPORTS, code);
        File[] old = dir.listFiles();
        if (old != null) for (File f : old) f.delete();
        dir.mkdirs();
        Properties fields = new Properties();
        int files = 0;
        for (Part part : Part.parse(readAll(ex.getRequestBody()), b.group(1))) {
            if (part.fileName == null) {
                fields.setProperty(part.name, new String(part.body, StandardCharsets.UTF_8));
            } else {
                String name = new File(part.fileName).getName().replaceAll("[^A-Za-z0-9._-]", "_");
                try (OutputStream out = new FileOutputStream(new File(dir, "file" + (++files) + "-" + name))) {
                    out.write(part.body);
                }
            }
        }
        try (OutputStream out = new FileOutputStream(new File(dir, "fields.properties"))) {
            fields.store(out, "Report for " + code);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("gtin", code);
        data.put("files", files);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", 0);
        answer.put("data", data);
        send(ex, 200, "application/json", Json.write(answer));
    }

    /** getItemByGTIN: the company whose prefix starts the GTIN, return code 0 and its GLN. */
    @SuppressWarnings("unchecked")
    private void gepir(HttpExchange ex) throws IOException {
        Matcher m = GTIN.matcher(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
        String gtin = m.find() ? gtin14(m.group(1)) : null;
        Map<String, Object> company = null;
        if (gtin != null) {
            for (Object o : (List<Object>) load().get("companies")) {
                Map<String, Object> c = (Map<String, Object>) o;
                String prefix = (String) c.get("prefix");
                if (gtin.substring(1).startsWith(prefix)
                        && (company == null || prefix.length() > ((String) company.get("prefix")).length())) {
                    company = c;
                }
            }
        }
        StringBuilder line = new StringBuilder("<itemDataLine>");
        if (company == null) {
            // 8: no item or company for that GTIN; 1: the request names no GTIN
            line.append("<returnCode>").append(gtin == null ? 1 : 8).append("</returnCode>");
        } else {
            line.append("<returnCode>0</returnCode><gtin>").append(gtin).append("</gtin><informationProvider><gln>")
                    .append(xml((String) company.get("gln"))).append("</gln><name>")
                    .append(xml((String) company.get("name"))).append("</name></informationProvider>");
        }
        line.append("</itemDataLine>");
        String reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<ns2:getItemByGTINResponse xmlns:ns2=\"urn:barcode-registry:gepir\"><gepirItem>"
                + line + "</gepirItem></ns2:getItemByGTINResponse></soap:Body></soap:Envelope>";
        send(ex, 200, "text/xml; charset=UTF-8", reply.getBytes(StandardCharsets.UTF_8));
    }

    /** A GTIN-8/12/13/14 as 14 digits (left-padded with zeros), or null when it is none. */
    static String gtin14(String code) {
        if (code == null || !code.matches("\\d{8}|\\d{12,14}")) return null;
        return "00000000000000".substring(code.length()) + code;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> load() throws IOException {
        byte[] text = Files.readAllBytes(new File(DATA, "products.json").toPath());
        return (Map<String, Object>) Json.parse(new String(text, StandardCharsets.UTF_8));
    }

    private static Map<String, Object> errorObject(int code, String message) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", code);
        error.put("message", message);
        return error;
    }

    private static byte[] error(int code, String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", 1);
        answer.put("error", errorObject(code, message));
        return Json.write(answer);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type.contains("charset") || !type.contains("json") ? type : type + "; charset=UTF-8");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String xml(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** One part of a multipart/form-data body. */
    static final class Part {
        String name;
        String fileName;
        byte[] body;

        static List<Part> parse(byte[] body, String boundary) {
            List<Part> parts = new ArrayList<>();
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, delimiter, 0);
            while (start >= 0) {
                int headersStart = start + delimiter.length;
                if (headersStart + 1 < body.length && body[headersStart] == '-' && body[headersStart + 1] == '-') break;
                headersStart += 2; // CRLF after the delimiter
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
                int next = indexOf(body, delimiter, headersStart);
                if (headersEnd < 0 || next < 0) break;
                Part part = new Part();
                String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
                Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(headers);
                Matcher file = Pattern.compile("\\bfilename=\"([^\"]*)\"").matcher(headers);
                part.name = name.find() ? name.group(1) : "";
                part.fileName = file.find() ? file.group(1) : null;
                int contentEnd = next - 2; // CRLF before the next delimiter
                part.body = java.util.Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, contentEnd));
                parts.add(part);
                start = next;
            }
            return parts;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = from; i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) continue outer;
                }
                return i;
            }
            return -1;
        }
    }

    /** Just enough JSON: objects as LinkedHashMap, arrays as ArrayList, numbers as Long or Double. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json p = new Json(text);
            Object value = p.value();
            p.space();
            if (p.i != text.length()) throw p.fail();
            return value;
        }

        static byte[] write(Object value) {
            StringBuilder out = new StringBuilder();
            write(value, out);
            return out.toString().getBytes(StandardCharsets.UTF_8);
        }

        private Object value() {
            space();
            if (i >= s.length()) throw fail();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                space();
                if (s.charAt(i) == '}') { i++; return map; }
                do {
                    space();
                    String key = string();
                    space();
                    expect(':');
                    map.put(key, value());
                    space();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') throw fail();
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                space();
                if (s.charAt(i) == ']') { i++; return list; }
                do {
                    list.add(value());
                    space();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') throw fail();
                return list;
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String number = s.substring(start, i);
            if (number.isEmpty()) throw fail();
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') { out.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': out.append('\n'); break;
                    case 't': out.append('\t'); break;
                    case 'r': out.append('\r'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'u': out.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: out.append(e);
                }
            }
            return out.toString();
        }

        private void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) throw fail();
            i++;
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private IllegalArgumentException fail() {
            return new IllegalArgumentException("Bad JSON at offset " + i);
        }

        @SuppressWarnings("unchecked")
        private static void write(Object v, StringBuilder out) {
            if (v instanceof Map) {
                out.append('{');
                boolean first = true;
                for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                    if (!first) out.append(',');
                    first = false;
                    write(e.getKey(), out);
                    out.append(':');
                    write(e.getValue(), out);
                }
                out.append('}');
            } else if (v instanceof List) {
                out.append('[');
                for (int k = 0; k < ((List<Object>) v).size(); k++) {
                    if (k > 0) out.append(',');
                    write(((List<Object>) v).get(k), out);
                }
                out.append(']');
            } else if (v instanceof String) {
                out.append('"');
                for (char c : ((String) v).toCharArray()) {
                    if (c == '"' || c == '\\') out.append('\\').append(c);
                    else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
                }
                out.append('"');
            } else {
                out.append(v); // numbers, booleans and null
            }
        }
    }
}
