/*
 * Stand-in for the content-recognition service, which can't be had here. One process answers
 * JSON-RPC 2.0 envelopes in the msgpack wire format: HTTPS on the configuration's ServiceSSLPort
 * (init_service, init_session, refresh_session, start_query under /acr/api/) and HTTP on its
 * ServicePort (submit_query_samples and get_query_result under /acr/api/, get_content_info under
 * /acr/content/). Recognition itself is not rebuilt; the plain rule is in match() below and in
 * the README.
 *
 * Alone: java stubs.RecognitionService HTTP_PORT SSL_PORT [SESSION_SECONDS]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;
import org.msgpack.value.Value;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class RecognitionService {

    /** A catalogue entry: its id, sample type, reference numbers and attributes. */
    static final class Content {
        final String id;
        final String sampleType;
        final double[] reference;
        final Map<String, String> attrs = new LinkedHashMap<>();

        Content(String line) {
            String[] cols = line.split("\t");
            id = cols[0];
            sampleType = cols[1];
            reference = Arrays.stream(cols[2].split(",")).mapToDouble(Double::parseDouble).toArray();
            attrs.put("content_id", id);
            for (String pair : cols[3].split(";")) {
                String[] kv = pair.split("=", 2);
                attrs.put(kv[0], kv[1]);
            }
        }
    }

    static final class Session {
        final String refreshCode = UUID.randomUUID().toString();
        volatile long expires;

        Session(long lifetimeMillis) {
            expires = System.currentTimeMillis() + lifetimeMillis;
        }
    }

    /** A started query: its samples' features, first and latest timestamps, matches not yet answered. */
    static final class Request {
        final String sampleType;
        final List<double[]> features = new ArrayList<>();
        long firstTime = -1;
        long lastTime;
        final List<Map<String, Object>> pending = new ArrayList<>();

        Request(String sampleType) {
            this.sampleType = sampleType;
        }
    }

    static final class RpcError extends Exception {
        final int code;

        RpcError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final List<Content> catalogue = new ArrayList<>();
    private final Map<String, Boolean> services = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Request> requests = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> calls = new ConcurrentHashMap<>();
    private volatile long sessionMillis;
    private final HttpServer http;
    private final HttpsServer https;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    public RecognitionService(int httpPort, int sslPort, long sessionSeconds) throws Exception {
        sessionMillis = sessionSeconds * 1000;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                RecognitionService.class.getResourceAsStream("/catalogue.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.isEmpty() && !line.startsWith("#")) catalogue.add(new Content(line));
            }
        }
        // a connection that never sends a whole request (a TLS hello on the HTTP port) is closed
        System.setProperty("sun.net.httpserver.maxReqTime", "2");
        http = HttpServer.create(new InetSocketAddress("localhost", httpPort), 0);
        https = HttpsServer.create(new InetSocketAddress("localhost", sslPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        http.createContext("/acr/api/", this::serve);
        http.createContext("/acr/content/", this::serve);
        https.createContext("/acr/api/", this::serve);
        http.setExecutor(pool);
        https.setExecutor(pool);
        http.start();
        https.start();
    }

    public static void main(String[] args) throws Exception {
        long seconds = args.length > 2 ? Long.parseLong(args[2]) : 3600;
        new RecognitionService(Integer.parseInt(args[0]), Integer.parseInt(args[1]), seconds);
        System.out.println("Recognition service stand-in: HTTP on " + args[0] + ", HTTPS on " + args[1]);
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int sslPort() {
        return https.getAddress().getPort();
    }

    /** How many times a method was called. */
    public int calls(String method) {
        AtomicInteger n = calls.get(method);
        return n == null ? 0 : n.get();
    }

    /** Sessions issued from now on live this long; those issued before end now. */
    public void expireSessions(long newSessionSeconds) {
        sessionMillis = newSessionSeconds * 1000;
        sessions.values().forEach(s -> s.expires = 0);
    }

    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("stub.keystore", "target/stub-keystore.p12");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Object id = null;
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("jsonrpc", "2.0");
        try {
            Value envelope = MessagePack.newDefaultUnpacker(exchange.getRequestBody()).unpackValue();
            Map<String, Object> call = asMap(toJava(envelope));
            id = call.get("id");
            String method = (String) call.get("method");
            calls.computeIfAbsent(method, m -> new AtomicInteger()).incrementAndGet();
            boolean secure = exchange instanceof com.sun.net.httpserver.HttpsExchange;
            String path = exchange.getRequestURI().getPath();
            reply.put("result", dispatch(method, secure, path, asMap(call.get("params")), exchange));
        } catch (RpcError e) {
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("code", e.code);
            error.put("message", e.getMessage());
            reply.put("error", error);
        } catch (Exception e) {
            Map<String, Object> error = new LinkedHashMap<>();
            // Every failure other than an RpcError gets -32700, a missing or mistyped parameter as
            // well as an unreadable envelope; JSON-RPC 2.0 names -32700 Parse error and gives
            // invalid params -32602 and internal errors -32603.
            error.put("code", -32700);
            error.put("message", String.valueOf(e));
            reply.put("error", error);
        }
        reply.put("id", id);
        MessageBufferPacker packer = MessagePack.newDefaultBufferPacker();
        pack(packer, reply);
        byte[] body = packer.toByteArray();
        exchange.getResponseHeaders().set("Content-Type", "application/x-msgpack");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object dispatch(String method, boolean secure, String path, Map<String, Object> params,
            HttpExchange exchange) throws Exception {
        Map<String, Object> result = new LinkedHashMap<>();
        String where = (secure ? "https:" : "http:") + path;
        switch (method + "@" + where) {
            case "init_service@https:/acr/api/": {
                String key = (String) params.get("api_key");
                if (key == null || key.isEmpty()) throw new RpcError(4001, "api_key is missing");
                String serviceId = UUID.randomUUID().toString();
                services.put(serviceId, true);
                result.put("service_id", serviceId);
                return result;
            }
            case "init_session@https:/acr/api/":
                if (!services.containsKey(params.get("service_id"))) throw new RpcError(4002, "unknown service_id");
                return newSession(result);
            case "refresh_session@https:/acr/api/": {
                Session old = sessions.get(params.get("session_id"));
                if (old == null || !old.refreshCode.equals(params.get("refresh_code"))) {
                    throw new RpcError(4003, "session_id and refresh_code do not match");
                }
                sessions.remove(params.get("session_id"));
                return newSession(result);
            }
            case "start_query@https:/acr/api/": {
                Session session = knownSession(params);
                if (session.expires < System.currentTimeMillis()) {
                    throw new RpcError(4004, "{\"error\":{\"code\":4004,\"message\":\"session expired\"}}");
                }
                String requestId = UUID.randomUUID().toString();
                requests.put(requestId, new Request((String) params.get("sample_type")));
                Map<String, Object> entry = new LinkedHashMap<>();
                String host = exchange.getRequestHeaders().getFirst("Host");
                entry.put("host", host == null ? "localhost" : host.replaceAll(":\\d+$", ""));
                entry.put("port", httpPort());
                result.put("request_id", requestId);
                result.put("service_entries", List.of(entry));
                return result;
            }
            case "submit_query_samples@http:/acr/api/": {
                knownSession(params);
                Request request = request(params);
                Map<String, Object> sample = asMap(params.get("sample_data"));
                byte[] data = (byte[]) sample.get("data");
                String stamp = (String) params.get("timestamp");
                if (!stamp.matches("[0-9]{17}")) throw new RpcError(4009, "timestamp is not yyyyMMddHHmmssSSS");
                long time = Long.parseLong(stamp);
                synchronized (request) {
                    request.features.add(features(request.sampleType, data));
                    if (request.firstTime < 0) request.firstTime = time;
                    request.lastTime = time;
                    request.pending.add(match(request));
                    result.put("sample_total_number", request.features.size());
                    request.notifyAll();
                }
                return result;
            }
            case "get_query_result@http:/acr/api/": {
                knownSession(params);
                Request request = request(params);
                long waitUntil = System.currentTimeMillis() + ((Number) params.get("wait")).longValue() * 1000;
                List<Object> results = new ArrayList<>();
                synchronized (request) {
                    for (long left; request.pending.isEmpty()
                            && (left = waitUntil - System.currentTimeMillis()) > 0; ) {
                        request.wait(left);
                    }
                    if (!request.pending.isEmpty()) {
                        results.add(request.pending.get(request.pending.size() - 1));
                        request.pending.clear();
                    }
                }
                result.put("results", results);
                return result;
            }
            case "get_content_info@http:/acr/content/": {
                knownSession(params);
                int limit = ((Number) params.get("limit")).intValue();
                List<Object> results = new ArrayList<>();
                for (Content content : catalogue) {
                    if (results.size() < limit && matches(content, asMap(params.get("conditions")))) {
                        List<Object> attrs = new ArrayList<>();
                        content.attrs.forEach((name, value) -> attrs.add(Map.of("name", name, "value", value)));
                        Map<String, Object> item = new LinkedHashMap<>();
                        item.put("content_id", content.id);
                        item.put("content_attrs", attrs);
                        results.add(item);
                    }
                }
                result.put("results", results);
                return result;
            }
            default:
                throw new RpcError(-32601, "no method " + method + " at " + where);
        }
    }

    private Map<String, Object> newSession(Map<String, Object> result) {
        String sessionId = UUID.randomUUID().toString();
        Session session = new Session(sessionMillis);
        sessions.put(sessionId, session);
        result.put("session_id", sessionId);
        result.put("refresh_code", session.refreshCode);
        return result;
    }

    private Session knownSession(Map<String, Object> params) throws RpcError {
        Session session = sessions.get(params.get("session_id"));
        if (session == null) throw new RpcError(4005, "unknown session_id");
        return session;
    }

    private Request request(Map<String, Object> params) throws RpcError {
        Request request = requests.get(params.get("request_id"));
        if (request == null) throw new RpcError(4006, "unknown request_id");
        return request;
    }

    /**
     * A JPG's feature is its mean red, green and blue; an AAC sample's is the mean length of its
     * ADTS frames.
     */
    private static double[] features(String sampleType, byte[] data) throws IOException, RpcError {
        if ("IMAGE".equals(sampleType)) {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
            if (image == null) throw new RpcError(4007, "sample is not an image");
            double[] sum = new double[3];
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    int rgb = image.getRGB(x, y);
                    sum[0] += (rgb >> 16) & 0xff;
                    sum[1] += (rgb >> 8) & 0xff;
                    sum[2] += rgb & 0xff;
                }
            }
            double n = (double) image.getWidth() * image.getHeight();
            return new double[] {sum[0] / n, sum[1] / n, sum[2] / n};
        }
        int frames = 0;
        for (int pos = 0; pos + 7 <= data.length; frames++) {
            if ((data[pos] & 0xff) != 0xff || (data[pos + 1] & 0xf0) != 0xf0) {
                throw new RpcError(4007, "sample is not AAC in ADTS frames");
            }
            int length = ((data[pos + 3] & 0x03) << 11) | ((data[pos + 4] & 0xff) << 3) | ((data[pos + 5] & 0xe0) >> 5);
            if (length < 7) throw new RpcError(4007, "bad ADTS frame length " + length);
            pos += length;
        }
        return new double[] {frames == 0 ? 0 : (double) data.length / frames};
    }

    /**
     * The content of the request's sample type whose reference is nearest to the mean feature of
     * all samples received; reference_offset is the milliseconds from the first sample's
     * timestamp to the latest's.
     */
    private Map<String, Object> match(Request request) {
        double[] mean = new double[request.features.get(0).length];
        for (double[] f : request.features) {
            for (int i = 0; i < mean.length; i++) mean[i] += f[i] / request.features.size();
        }
        Content best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Content content : catalogue) {
            if (!content.sampleType.equals(request.sampleType)) continue;
            double d = 0;
            for (int i = 0; i < mean.length; i++) d += Math.pow(mean[i] - content.reference[i], 2);
            if (d < bestDistance) {
                bestDistance = d;
                best = content;
            }
        }
        long offset = millis(request.lastTime) - millis(request.firstTime);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("content_id", best.id);
        result.put("match_info", List.of(Map.of("name", "reference_offset", "value", offset)));
        return result;
    }

    /** Milliseconds of a yyyyMMddHHmmssSSS timestamp, counted within its day. */
    private static long millis(long stamp) {
        long hms = stamp / 1000 % 1000000;
        return ((hms / 10000 * 60 + hms / 100 % 100) * 60 + hms % 100) * 1000 + stamp % 1000;
    }

    /** match_any: one group holds when all of its match_all conditions hold. */
    private static boolean matches(Content content, Map<String, Object> conditions) throws RpcError {
        for (Object group : (List<?>) conditions.get("match_any")) {
            boolean all = true;
            for (Object c : (List<?>) asMap(group).get("match_all")) {
                Map<String, Object> condition = asMap(c);
                if (!"==".equals(condition.get("op"))) throw new RpcError(4008, "unknown op " + condition.get("op"));
                all &= String.valueOf(condition.get("value")).equals(content.attrs.get(condition.get("name")));
            }
            if (all) return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        return (Map<String, Object>) o;
    }

    private static Object toJava(Value v) {
        switch (v.getValueType()) {
            case NIL: return null;
            case BOOLEAN: return v.asBooleanValue().getBoolean();
            case INTEGER: return v.asIntegerValue().toLong();
            case FLOAT: return v.asFloatValue().toDouble();
            case STRING: return v.asStringValue().asString();
            case BINARY: return v.asBinaryValue().asByteArray();
            case ARRAY: {
                List<Object> list = new ArrayList<>();
                for (Value item : v.asArrayValue()) list.add(toJava(item));
                return list;
            }
            case MAP: {
                Map<String, Object> map = new LinkedHashMap<>();
                v.asMapValue().map().forEach((k, val) -> map.put(String.valueOf(toJava(k)), toJava(val)));
                return map;
            }
            default: throw new IllegalArgumentException("unexpected " + v.getValueType());
        }
    }

    private static void pack(MessageBufferPacker p, Object o) throws IOException {
        if (o == null) {
            p.packNil();
        } else if (o instanceof String) {
            p.packString((String) o);
        } else if (o instanceof Integer || o instanceof Long) {
            p.packLong(((Number) o).longValue());
        } else if (o instanceof Map) {
            p.packMapHeader(((Map<?, ?>) o).size());
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                pack(p, e.getKey());
                pack(p, e.getValue());
            }
        } else if (o instanceof List) {
            p.packArrayHeader(((List<?>) o).size());
            for (Object item : (List<?>) o) pack(p, item);
        } else {
            throw new IllegalArgumentException("cannot pack " + o.getClass());
        }
    }
}
