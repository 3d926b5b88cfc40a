/*
 * Routes every request under /txat/app/ through one handler that picks the endpoint by the last
 * path segment, serves the two APK names straight from disk, and parses any other body as JSON.
 * The endpoint methods run under the server's own lock, so the user maps, the contact and block
 * sets and the pending queues change one request at a time. Each endpoint returns an HTTP status
 * paired with a JSON object that holds ok and, on failure, an error code name; a parse failure or
 * any other exception becomes a 400 BAD_REQUEST that carries the exception text. A caller's txatId
 * counts only while it is the latest one registered for its email; an older one gets
 * SESSION_STALE.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the app's own chat server (the vault, the pending-push queue and the relay
 * dispatcher), which cannot be reached here. It listens on 127.0.0.1 and keeps everything in
 * memory: users (numeric id, email, txatId, FCM token, public key, name, avatar URL), each user's
 * contacts and blocks, and each user's queued pushes, which stand in for the FCM pushes the real
 * server sends.
 * <ul>
 * <li>/txat/app/vault.php: {"action": register|lookup|addContact|addBlocked|snapshot, "txatId":
 * the caller's own id, "email": ...}.</li>
 * <li>/txat/app/pendientes.php: {"txatId"} hands the caller its queued pushes; {"action":"confirm",
 * "txatId", "messageId"} drops a delivered message and queues txat.delivery_confirmed for its
 * sender.</li>
 * <li>/txat/app/dispatch.php: the bodies RelaySender posts (messages and receipts). With the system
 * property txat.minBuild set, a request whose X-TXaT-Build is below it is answered 403
 * UPDATE_REQUIRED before any other check.</li>
 * <li>/txat/app/TXaT.apk and TXaT_TEST.apk: files of those names in the folder given at start.</li>
 * </ul>
 * The X-TXaT-Auth signature is not verified; callers are known by the txatId in the body.
 * Start: java -cp ... standin.ChatServer PORT [APK_FOLDER]
 */
public final class ChatServer {
    /** The lowest X-TXaT-Build that dispatch.php accepts; unset, every build is. */
    public static final String MIN_BUILD_PROPERTY = "txat.minBuild";

    private final Map<String, User> byEmail = new HashMap<>();
    private final Map<Long, User> byId = new HashMap<>();
    /** Every txatId ever registered, so a replaced one is still tied to its account. */
    private final Map<String, User> byTxatId = new HashMap<>();
    /** messageId -> {senderId, sentAtEpochSeconds} of dispatched messages, for confirmations. */
    private final Map<String, long[]> sentMessages = new HashMap<>();
    private final File apkFolder;
    private final HttpServer http;
    private long nextId = 1;

    static final class User {
        long id;
        String email, txatId, fcmToken, publicKey, name, avatarUrl;
        final LinkedHashSet<Long> contacts = new LinkedHashSet<>();
        final LinkedHashSet<Long> blocked = new LinkedHashSet<>();
        final List<JSONObject> pending = new ArrayList<>();

        JSONObject toJson() throws Exception {
            return new JSONObject().put("id", id).put("txatId", txatId).put("email", email)
                    .put("name", orNull(name)).put("avatarUrl", orNull(avatarUrl))
                    .put("fcmToken", orNull(fcmToken)).put("publicKey", orNull(publicKey));
        }
    }

    public static void main(String[] args) throws Exception {
        ChatServer server = start(Integer.parseInt(args[0]), args.length > 1 ? new File(args[1]) : null);
        System.out.println("chat server stand-in on http://127.0.0.1:" + server.port() + "/txat/app/");
    }

    /** Port 0 takes a free port; apkFolder may be null (the APK paths then answer 404). */
    public static ChatServer start(int port, File apkFolder) throws Exception {
        return new ChatServer(port, apkFolder);
    }

    private ChatServer(int port, File apkFolder) throws Exception {
        this.apkFolder = apkFolder;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/txat/app/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) {
        int code = 500;
        byte[] out;
        try {
            String path = ex.getRequestURI().getPath();
            String file = path.substring(path.lastIndexOf('/') + 1);
            if (file.equals("TXaT.apk") || file.equals("TXaT_TEST.apk")) {
                File apk = apkFolder == null ? null : new File(apkFolder, file);
                if (apk == null || !apk.isFile()) {
                    send(ex, 404, new byte[0], "text/plain");
                } else {
                    send(ex, 200, Files.readAllBytes(apk.toPath()), "application/vnd.android.package-archive");
                }
                return;
            }
            JSONObject body = new JSONObject(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
            Object[] answer;
            synchronized (this) {
                switch (file) {
                    case "vault.php": answer = vault(body); break;
                    case "pendientes.php": answer = pendientes(body); break;
                    case "dispatch.php": answer = dispatch(body, ex.getRequestHeaders().getFirst("X-TXaT-Build")); break;
                    default: answer = error(404, "NOT_FOUND");
                }
            }
            code = (Integer) answer[0];
            out = answer[1].toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            out = ("{\"ok\":false,\"code\":\"BAD_REQUEST\",\"message\":" + JSONObject.quote(String.valueOf(e)) + "}")
                    .getBytes(StandardCharsets.UTF_8);
            code = 400;
        }
        send(ex, code, out, "application/json");
    }

    private Object[] vault(JSONObject body) throws Exception {
        String action = body.optString("action", "");
        String txatId = body.optString("txatId", "");
        String email = normalize(body.optString("email", ""));
        if ("register".equals(action)) {
            if (email.isEmpty() || txatId.isEmpty()) return error(400, "MISSING_FIELDS");
            User user = byEmail.get(email);
            if (user == null) {
                user = new User();
                user.id = nextId++;
                user.email = email;
                byEmail.put(email, user);
                byId.put(user.id, user);
            }
            boolean changedId = user.txatId != null && !user.txatId.equals(txatId);
            user.txatId = txatId;
            byTxatId.put(txatId, user);
            user.fcmToken = update(user.fcmToken, body, "fcmToken");
            user.publicKey = update(user.publicKey, body, "publicKey");
            user.name = update(user.name, body, "name");
            user.avatarUrl = update(user.avatarUrl, body, "avatarUrl");
            if (changedId) {
                // Those who list this user resync and migrate the contact by its id.
                for (User other : byId.values()) {
                    if (other.contacts.contains(user.id)) {
                        other.pending.add(new JSONObject().put("type", "txat.contact_changed")
                                .put("id", user.id).put("txatId", txatId));
                    }
                }
            }
            return ok(user.toJson());
        }
        User caller = byTxatId.get(txatId);
        if (caller == null) return error(404, "USER_NOT_FOUND");
        if (!caller.txatId.equals(txatId)) return error(409, "SESSION_STALE");
        if ("snapshot".equals(action)) {
            return ok(new JSONObject().put("id", caller.id).put("ownName", orNull(caller.name))
                    .put("ownEmail", caller.email).put("ownAvatarUrl", orNull(caller.avatarUrl))
                    .put("ownPublicKey", orNull(caller.publicKey))
                    .put("contacts", list(caller.contacts)).put("blocked", list(caller.blocked)));
        }
        User target = byEmail.get(email);
        if (target == null) return error(404, "NOT_FOUND");
        switch (action) {
            case "lookup":
                break;
            case "addContact":
                caller.blocked.remove(target.id);
                caller.contacts.add(target.id);
                break;
            case "addBlocked":
                caller.contacts.remove(target.id);
                caller.blocked.add(target.id);
                break;
            default:
                return error(400, "UNKNOWN_ACTION");
        }
        return ok(target.toJson());
    }

    private Object[] pendientes(JSONObject body) throws Exception {
        String txatId = body.optString("txatId", "");
        User caller = byTxatId.get(txatId);
        if (caller == null) return error(404, "USER_NOT_FOUND");
        if (!caller.txatId.equals(txatId)) return error(409, "SESSION_STALE");
        if ("confirm".equals(body.optString("action", ""))) {
            String messageId = body.optString("messageId", "");
            boolean removed = false;
            for (Iterator<JSONObject> it = caller.pending.iterator(); it.hasNext(); ) {
                JSONObject push = it.next();
                if ("txat.message".equals(push.optString("type")) && messageId.equals(push.optString("messageId"))) {
                    it.remove();
                    removed = true;
                }
            }
            long[] sent = sentMessages.remove(messageId);
            User sender = sent == null ? null : byId.get(sent[0]);
            if (!removed || sender == null) return error(404, "MESSAGE_NOT_FOUND");
            sender.pending.add(new JSONObject().put("type", "txat.delivery_confirmed")
                    .put("senderTxatId", sender.txatId).put("messageId", messageId)
                    .put("sentAtEpochSeconds", sent[1]));
            return ok(new JSONObject());
        }
        // Messages stay queued until confirmed; every other push is handed over once.
        JSONArray items = new JSONArray();
        for (Iterator<JSONObject> it = caller.pending.iterator(); it.hasNext(); ) {
            JSONObject push = it.next();
            items.put(push);
            if (!"txat.message".equals(push.optString("type"))) it.remove();
        }
        return ok(new JSONObject().put("pendientes", items));
    }

    private Object[] dispatch(JSONObject body, String build) throws Exception {
        String minBuild = System.getProperty(MIN_BUILD_PROPERTY);
        if (minBuild != null && (build == null || Long.parseLong(build) < Long.parseLong(minBuild))) {
            Object[] refused = error(403, "UPDATE_REQUIRED");
            ((JSONObject) refused[1]).put("latestBuild", minBuild).put("message", "This build is too old.");
            return refused;
        }
        // Messages carry senderTxatId; receipts carry readerTxatId instead (and their own type).
        String senderTxatId = body.optString("senderTxatId", body.optString("readerTxatId", ""));
        User sender = byTxatId.get(senderTxatId);
        if (sender == null) return error(401, "UNKNOWN_SENDER");
        if (!sender.txatId.equals(senderTxatId)) return error(409, "SESSION_STALE");
        User recipient = byId.get(body.optLong("recipientId", 0));
        if (recipient == null) recipient = byTxatId.get(body.optString("recipientTxatId", ""));
        if (recipient == null) {
            String token = body.optString("recipientFcmToken", "");
            for (User u : byId.values()) {
                if (!token.isEmpty() && token.equals(u.fcmToken)) recipient = u;
            }
        }
        if (recipient == null) return error(404, "RECIPIENT_NOT_FOUND");
        if (recipient.blocked.contains(sender.id)) return error(403, "USER_BLOCKED");
        if (sender.blocked.contains(recipient.id)) return error(403, "RECIPIENT_BLOCKED");
        if (!sender.contacts.contains(recipient.id)) return error(403, "NOT_CONTACT");
        JSONObject push = new JSONObject(body.toString());
        push.remove("v");
        push.remove("recipientFcmToken");
        push.remove("recipientTxatId");
        push.remove("recipientId");
        if (!push.has("type")) {
            push.put("type", "txat.message").put("senderId", sender.id);
            sentMessages.put(push.optString("messageId"),
                    new long[]{sender.id, push.optLong("sentAtEpochSeconds", 0)});
        }
        recipient.pending.add(push);
        return ok(new JSONObject().put("recipientTxatId", recipient.txatId)
                .put("recipientId", recipient.id).put("fcmToken", orNull(recipient.fcmToken)));
    }

    private JSONArray list(LinkedHashSet<Long> ids) throws Exception {
        JSONArray array = new JSONArray();
        for (Long id : ids) array.put(byId.get(id).toJson());
        return array;
    }

    private static String update(String current, JSONObject body, String key) {
        String value = body.optString(key, "");
        return value.isEmpty() || "null".equals(value) ? current : value;
    }

    private static String normalize(String email) {
        return email.trim().toLowerCase();
    }

    private static Object orNull(String s) {
        return s == null ? JSONObject.NULL : s;
    }

    private static Object[] ok(JSONObject answer) throws Exception {
        return new Object[]{200, answer.put("ok", true)};
    }

    private static Object[] error(int code, String name) throws Exception {
        return new Object[]{code, new JSONObject().put("ok", false).put("code", name)};
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
        return buffer.toByteArray();
    }

    private static void send(HttpExchange ex, int code, byte[] out, String type) {
        try {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception ignored) {
        } finally {
            ex.close();
        }
    }
}
