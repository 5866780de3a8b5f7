/*
 * Stand-in for the message server that NotificationsApi, RegistrationApi and SenderApi talk to,
 * which can't be had here: a small HTTP server on loopback, at the port of the app's api_base_url
 * resource. It serves only the calls that those interfaces declare, from its own state. The Java
 * methods addSender, publish and confirmationCode stand for a sender's system and the SMS that
 * carries the confirmation code.
 */
package com.melrinia.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public final class MessageServer {
    /** The IV of the message body, fixed by the protocol (KeyUtils holds the same). */
    private static final byte[] IV = {0x00, 0x0F, 0x37, 0x2C, (byte) 0xC8, (byte) 0xFF, 0x0C, (byte) 0xC7,
            0x64, 0x0F, 0x2C, 0x0E, 0x59, (byte) 0x80, 0x38, 0x01};

    public static final class Client {
        public final String phone;
        public final PublicKey publicKey;
        public final JsonObject device;
        public volatile List<String> tokens;

        Client(String phone, PublicKey publicKey, JsonObject device, List<String> tokens) {
            this.phone = phone;
            this.publicKey = publicKey;
            this.device = device;
            this.tokens = tokens;
        }
    }

    public static final class Message {
        public final long id;
        public final long senderId;
        public final long clientId;
        public final String pushId;
        public final String content;
        public final boolean encrypted;
        public final String mime;
        public final long acceptTime;
        public volatile boolean confirmed;
        volatile String complaint;
        volatile long complaintTime;

        Message(long id, long senderId, long clientId, String pushId, String content, boolean encrypted, String mime) {
            this.id = id;
            this.senderId = senderId;
            this.clientId = clientId;
            this.pushId = pushId;
            this.content = content;
            this.encrypted = encrypted;
            this.mime = mime;
            this.acceptTime = System.currentTimeMillis();
        }
    }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong ids = new AtomicLong(1000);
    private final Map<String, String[]> sessions = new HashMap<>();
    private final Map<Long, Client> clients = new HashMap<>();
    private final Map<Long, JsonObject> senders = new HashMap<>();
    private final Map<Long, Message> messages = new LinkedHashMap<>();
    private final Map<String, String> senderActions = new HashMap<>();
    private final HttpServer http;

    private MessageServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    /** Starts the server on loopback at the port of the given base URL. */
    public static MessageServer start(String baseUrl) throws IOException {
        MessageServer server = new MessageServer(java.net.URI.create(baseUrl).getPort());
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    // ---- what a sender's system and the SMS gateway do ----

    public synchronized long addSender(String shortName, String color, String logo, String helloMessage) {
        JsonObject sender = new JsonObject();
        sender.addProperty("shortName", shortName);
        sender.addProperty("color", color);
        sender.addProperty("logo", logo);
        sender.addProperty("helloMessage", helloMessage);
        long id = ids.incrementAndGet();
        senders.put(id, sender);
        return id;
    }

    /** The sender's system withdraws the sender; the server then no longer gives its info. */
    public synchronized void removeSender(long senderId) {
        senders.remove(senderId);
    }

    /** Publishes a sender's message to a client; the answer is the message id and the push id. */
    public synchronized Message publish(long senderId, long clientId, String text, String mime, boolean encrypted)
            throws Exception {
        Client client = clients.get(clientId);
        if (client == null || !senders.containsKey(senderId)) throw new IllegalArgumentException("unknown client or sender");
        byte[] body = Base64.getEncoder().encode(text.getBytes(StandardCharsets.UTF_8));
        String content = encrypted ? Base64.getEncoder().encodeToString(encrypt(client.publicKey, body))
                : new String(body, StandardCharsets.US_ASCII);
        Message message = new Message(ids.incrementAndGet(), senderId, clientId,
                UUID.randomUUID().toString(), content, encrypted, mime);
        messages.put(message.id, message);
        return message;
    }

    public synchronized String confirmationCode(String phone) {
        String[] session = sessions.get(phone);
        return session == null ? null : session[1];
    }

    public synchronized Client client(long clientId) {
        return clients.get(clientId);
    }

    public synchronized Message message(long id) {
        return messages.get(id);
    }

    /** The last block value that a client sent for a sender, or null. */
    public synchronized String senderAction(long clientId, long senderId) {
        return senderActions.get(clientId + "/" + senderId);
    }

    // ---- HTTP ----

    private static final class HttpError extends Exception {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            synchronized (this) {
                answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        query(exchange.getRequestURI().getRawQuery()), exchange);
            }
        } catch (HttpError e) {
            status = e.code;
            answer = gson.toJson(e.getMessage());
        } catch (Exception e) {
            status = 400;
            answer = gson.toJson(String.valueOf(e));
        }
        byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? 204 : status, answer == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String route(String method, String path, Map<String, String> q, HttpExchange exchange) throws Exception {
        String route = method + " " + path;
        if (route.equals("POST /registration")) {
            String session = UUID.randomUUID().toString();
            String code = String.format("%06d", random.nextInt(1_000_000));
            sessions.put(q.get("phone"), new String[]{session, code});
            return gson.toJson(session);
        }
        if (route.equals("POST /registration/confirm")) {
            JsonObject conf = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            String[] session = sessions.get(q.get("phone"));
            if (session == null || !session[0].equals(text(conf, "session")) || !session[1].equals(text(conf, "confirmationCode"))) {
                throw new HttpError(403, "wrong session or code");
            }
            sessions.remove(q.get("phone"));
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getMimeDecoder().decode(text(conf, "publicKey"))));
            List<String> tokens = new ArrayList<>();
            for (JsonElement token : conf.getAsJsonArray("pushTokens")) tokens.add(text(token.getAsJsonObject(), "token"));
            long id = ids.incrementAndGet();
            clients.put(id, new Client(q.get("phone"), key, conf, tokens));
            return String.valueOf(id);
        }
        if (method.equals("PUT") && path.matches("/client/\\d+/tokens")) {
            Client client = knownClient(Long.parseLong(path.split("/")[2]));
            JsonArray body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonArray();
            List<String> tokens = new ArrayList<>();
            for (JsonElement element : body) {
                JsonObject token = element.getAsJsonObject();
                checkSign(client, text(token, "token"), text(token, "sign"));
                tokens.add(text(token, "token"));
            }
            client.tokens = tokens;
            return null;
        }
        if (route.equals("GET /sender")) {
            JsonObject sender = senders.get(Long.parseLong(q.get("id")));
            if (sender == null) throw new HttpError(404, "unknown sender");
            return sender.toString();
        }
        if (route.equals("POST /sender/action")) {
            knownClient(Long.parseLong(q.get("recipientId")));
            if (!senders.containsKey(Long.parseLong(q.get("id")))) throw new HttpError(404, "unknown sender");
            senderActions.put(q.get("recipientId") + "/" + q.get("id"), q.get("block"));
            return null;
        }
        if (route.equals("GET /notification")) {
            Message message = clientMessage(q.get("clientId"), q.get("msgId"));
            checkSign(knownClient(message.clientId), message.pushId, q.get("token"));
            JsonObject info = new JsonObject();
            info.addProperty("id", message.id);
            info.addProperty("senderId", message.senderId);
            info.addProperty("acceptTime", message.acceptTime);
            info.addProperty("deliveryTime", System.currentTimeMillis());
            info.addProperty("content", message.content);
            info.addProperty("encrypted", message.encrypted);
            info.addProperty("mime", message.mime);
            return info.toString();
        }
        if (route.equals("POST /notification/confirm")) {
            Message message = clientMessage(q.get("clientId"), q.get("msgId"));
            checkSign(knownClient(message.clientId), message.content, q.get("sign"));
            message.confirmed = true;
            return null;
        }
        if (route.equals("POST /notification/complain")) {
            Message message = clientMessage(q.get("recipientId"), q.get("notificationId"));
            if (message.senderId != Long.parseLong(q.get("senderId"))) throw new HttpError(404, "unknown message");
            message.complaint = q.get("reason");
            message.complaintTime = System.currentTimeMillis();
            return null;
        }
        if (route.equals("GET /notification/bad")) {
            long clientId = knownClientId(q.get("clientId"));
            long since = Long.parseLong(q.get("timestamp"));
            Map<Long, String> bad = new LinkedHashMap<>();
            for (Message message : messages.values()) {
                if (message.clientId == clientId && message.complaint != null && message.complaintTime >= since) {
                    bad.put(message.id, message.complaint);
                }
            }
            return gson.toJson(bad);
        }
        throw new HttpError(404, "no such call: " + route);
    }

    private Client knownClient(long id) throws HttpError {
        Client client = clients.get(id);
        if (client == null) throw new HttpError(404, "unknown client");
        return client;
    }

    private long knownClientId(String id) throws HttpError {
        knownClient(Long.parseLong(id));
        return Long.parseLong(id);
    }

    private Message clientMessage(String clientId, String msgId) throws HttpError {
        Message message = msgId == null ? null : messages.get(Long.parseLong(msgId));
        if (message == null || message.clientId != knownClientId(clientId)) throw new HttpError(404, "unknown message");
        return message;
    }

    private static void checkSign(Client client, String data, String sign) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(client.publicKey);
        verifier.update(data.getBytes(StandardCharsets.UTF_8));
        if (sign == null || sign.isEmpty() || !verifier.verify(Base64.getUrlDecoder().decode(sign))) {
            throw new HttpError(403, "bad signature");
        }
    }

    /** Two-byte little-endian length, the AES key wrapped with RSA, then the AES/CBC body. */
    private static byte[] encrypt(PublicKey key, byte[] body) throws Exception {
        KeyGenerator aes = KeyGenerator.getInstance("AES");
        aes.init(128);
        SecretKey secret = aes.generateKey();
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        rsa.init(Cipher.ENCRYPT_MODE, key);
        byte[] wrapped = rsa.doFinal(secret.getEncoded());
        Cipher cbc = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
        cbc.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(IV));
        byte[] encrypted = cbc.doFinal(body);
        byte[] out = new byte[2 + wrapped.length + encrypted.length];
        out[0] = (byte) (wrapped.length & 0xff);
        out[1] = (byte) (wrapped.length >> 8);
        System.arraycopy(wrapped, 0, out, 2, wrapped.length);
        System.arraycopy(encrypted, 0, out, 2 + wrapped.length, encrypted.length);
        return out;
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }
}
