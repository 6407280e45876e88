// Stand-in for the app's backend server: replaces the chat server the app reaches at
// chat-server.example:3001 (TLS socket, JSON messages with a 4-byte little-endian length prefix,
// see JsonSocket / ConnectionController) and, through Web and Pharmacy, the HTTPS services at
// services.example and the pharmacy's own side. Accounts, consents, orders, uploads, messages
// and tickets live in memory; the catalogue comes from stubs/server/data.json.
//
// Error codes: 0 ok, 1 internal error, 2 unknown command, 3 invalid request, 4 not logged in,
// 5 unknown login token, 6 not found (pharmacy, product, order, prescription, file),
// 7 not allowed (pharmacy not orderable, order in the wrong state).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class StubServer {
    static final int OK = 0, E_INTERNAL = 1, E_UNKNOWN_COMMAND = 2, E_BAD_REQUEST = 3, E_NOT_LOGGED_IN = 4,
            E_UNKNOWN_TOKEN = 5, E_NOT_FOUND = 6, E_NOT_ALLOWED = 7;
    // OrderMessageType / OrderMessageFrom / OrderState values of the app
    static final int MSG_STATUS = 0, MSG_TEXT = 1, MSG_PICTURE = 2, MSG_PICKUPCODE = 101;
    static final int FROM_SYSTEM = 0, FROM_PHARMACY = 1, FROM_USER = 2;
    static final int STATE_CREATED = 0, STATE_SEND = 1, STATE_ACCEPTED = 20, STATE_DONE = 50, STATE_CANCELED_BY_USER = 62;
    static final int MAX_MESSAGE = 8 << 20, MAX_FILE = 20 << 20;
    static final ZoneId BERLIN = ZoneId.of("Europe/Berlin");
    static final String STORE_PASSWORD = "changeit";

    static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
    static final SecureRandom RANDOM = new SecureRandom();
    static final Object LOCK = new Object();

    static Catalog catalog;
    static String servicesUrl;

    // ---- state, guarded by LOCK (every command runs holding it) ----
    static final Map<String, Account> accountsByToken = new HashMap<>();
    static final Map<Integer, Order> orders = new TreeMap<>();
    static final Map<String, Upload> uploads = new HashMap<>(), uploadsByFileToken = new HashMap<>();
    static final Map<String, JsonObject> replies = new HashMap<>(); // accountId|clientTransactionId -> reply
    static final Map<Integer, PaybackCheck> paybackChecks = new HashMap<>();
    static final List<JsonObject> tickets = new ArrayList<>();
    static final List<Conn> conns = new CopyOnWriteArrayList<>();
    static int nextAccountId = 1001, nextOrderId = 1, nextMessageId = 1, nextPaybackRequestId = 1, nextConnId = 1;

    static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code) {
            super(null, null, false, false);
            this.code = code;
        }
    }

    static class Account {
        String id, token, publicKey, deviceId, username, notificationToken;
        int pharmacyType;
        Boolean broadcast;
        final Map<Integer, Boolean> consents = new TreeMap<>(); // pharmacyId -> accepted via a branch
        final List<JsonObject> externIds = new ArrayList<>();
    }

    static class Msg {
        int id, pos, from, type;
        long time;
        JsonElement value;

        JsonObject toJson(int orderId) {
            JsonObject m = new JsonObject();
            m.addProperty("from", from);
            m.addProperty("type", type);
            m.add("value", value);
            m.addProperty("timeStamp", iso(time));
            JsonObject j = new JsonObject();
            j.addProperty("orderId", orderId);
            j.addProperty("messageId", id);
            j.addProperty("pos", pos);
            j.addProperty("timeStamp", iso(time));
            j.add("message", m);
            return j;
        }
    }

    static class Order {
        int id, pharmacyId;
        Account account;
        long created;
        boolean end2end, deletedByUser;
        JsonObject userInfo, paybackInfo;
        JsonArray chatKeys, items;
        String pharmacyCustomerId;
        Boolean paybackRequestAccepted;
        final List<Msg> msgs = new ArrayList<>();
        final List<Upload> uploads = new ArrayList<>();

        int lastStatus() {
            for (int i = msgs.size() - 1; i >= 0; i--)
                if (msgs.get(i).type == MSG_STATUS) return msgs.get(i).value.getAsInt();
            return STATE_CREATED;
        }

        Msg add(int from, int type, JsonElement value) {
            Msg m = new Msg();
            m.id = nextMessageId++;
            m.pos = msgs.size() + 1;
            m.from = from;
            m.type = type;
            m.value = value;
            m.time = System.currentTimeMillis();
            msgs.add(m);
            return m;
        }
    }

    static class Upload {
        String token, fileToken;
        Account account;
        Order order; // null for a chat picture
        int itemId;
        long size;
        byte[] data;
    }

    static class PaybackCheck {
        Account account;
        int pharmacyId;
        String card;
        LocalDate day;
        boolean used;
    }

    // ---- entry point ----

    public static void main(String[] args) throws Exception {
        int socketPort = Integer.getInteger("stub.socketPort", 3001);
        int httpsPort = Integer.getInteger("stub.httpsPort", 443);
        int pharmacyPort = Integer.getInteger("stub.pharmacyPort", 3002);
        servicesUrl = "https://services.example" + (httpsPort == 443 ? "" : ":" + httpsPort);
        catalog = new Catalog(Paths.get(System.getProperty("stub.data", "stubs/server/data.json")), servicesUrl);

        SSLContext tls = tlsContext(Paths.get("target/stubserver"));
        InetAddress local = InetAddress.getByName("127.0.0.1");
        SSLServerSocket server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(socketPort, 50, local);
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    Conn c = new Conn(s);
                    conns.add(c);
                    new Thread(c, "conn-" + c.id).start();
                } catch (IOException ex) {
                    log("[socket] accept failed: " + ex);
                }
            }
        }, "acceptor");
        acceptor.start();
        Web.start(tls, local, httpsPort, Paths.get(System.getProperty("stub.files", "stubs/server/files")));
        Pharmacy.start(local, pharmacyPort);
        Thread stdin = new Thread(StubServer::readStdin, "stdin");
        stdin.setDaemon(true);
        stdin.start();
        log("listening: TLS socket 127.0.0.1:" + socketPort + ", HTTPS 127.0.0.1:" + httpsPort + ", pharmacy HTTP 127.0.0.1:" + pharmacyPort);
        log("READY");
    }

    static void readStdin() {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                if (!line.trim().isEmpty()) log(Pharmacy.execLine(line.trim()).text);
            }
        } catch (IOException ex) {
            log("[stdin] closed: " + ex);
        }
    }

    static void log(String line) {
        synchronized (OUT) {
            OUT.println(line);
        }
    }

    static String iso(long millis) {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(millis));
    }

    static String randomToken(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** Creates target/stubserver/server.p12 (self-signed) and truststore.p12 with keytool when missing. */
    static SSLContext tlsContext(Path dir) throws Exception {
        Files.createDirectories(dir);
        Path keyStore = dir.resolve("server.p12"), trustStore = dir.resolve("truststore.p12"), cert = dir.resolve("server.crt");
        if (!Files.exists(keyStore)) {
            Files.deleteIfExists(trustStore);
            keytool("-genkeypair", "-alias", "stubserver", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=chat-server.example, O=Stand-in server",
                    "-ext", "SAN=dns:chat-server.example,dns:services.example,dns:localhost,ip:127.0.0.1",
                    "-keystore", keyStore.toString(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
        }
        if (!Files.exists(trustStore)) {
            keytool("-exportcert", "-rfc", "-alias", "stubserver", "-keystore", keyStore.toString(), "-storetype", "PKCS12",
                    "-storepass", STORE_PASSWORD, "-file", cert.toString());
            keytool("-importcert", "-noprompt", "-alias", "stubserver", "-file", cert.toString(), "-keystore", trustStore.toString(),
                    "-storetype", "PKCS12", "-storepass", STORE_PASSWORD);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool " + args[0] + " failed: " + output);
        log("[tls] keytool " + args[0] + " done");
    }

    // ---- one client connection ----

    static class Conn implements Runnable {
        final int id;
        final Socket socket;
        final OutputStream out;
        volatile Account account;
        int nextRequestId = 1;
        Runnable after; // runs once the current reply is written

        Conn(Socket s) throws IOException {
            synchronized (LOCK) {
                id = nextConnId++;
            }
            socket = s;
            out = s.getOutputStream();
        }

        synchronized void send(JsonObject o) {
            byte[] body = o.toString().getBytes(StandardCharsets.UTF_8);
            byte[] frame = new byte[4 + body.length];
            for (int i = 0; i < 4; i++) frame[i] = (byte) (body.length >>> (8 * i));
            System.arraycopy(body, 0, frame, 4, body.length);
            try {
                out.write(frame);
                out.flush();
            } catch (IOException ex) {
                log("[socket #" + id + "] write failed: " + ex);
                close();
            }
        }

        void close() {
            conns.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        @Override
        public void run() {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                byte[] header = new byte[4];
                while (true) {
                    in.readFully(header);
                    int length = (header[0] & 0xFF) | (header[1] & 0xFF) << 8 | (header[2] & 0xFF) << 16 | (header[3] & 0xFF) << 24;
                    if (length < 0 || length > MAX_MESSAGE) {
                        log("[socket #" + id + "] bad message length " + length + ", closing");
                        break;
                    }
                    byte[] body = new byte[length];
                    in.readFully(body);
                    JsonObject msg;
                    try {
                        msg = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                    } catch (RuntimeException ex) {
                        log("[socket #" + id + "] unreadable message, closing");
                        break;
                    }
                    if (msg.has("responseId") && !msg.has("command")) {
                        log("[socket #" + id + "] reply to push " + Catalog.str(msg, "responseId") + ": errorCode " + Catalog.str(msg, "errorCode"));
                    } else {
                        handle(msg);
                    }
                }
            } catch (EOFException ex) {
                // client went away
            } catch (IOException ex) {
                log("[socket #" + id + "] closed: " + ex.getMessage());
            } finally {
                close();
            }
        }

        void handle(JsonObject req) {
            String command = Catalog.str(req, "command");
            String ctid = Catalog.str(req, "clientTransactionId");
            JsonObject reply;
            int code;
            after = null;
            try {
                String key = account != null && ctid != null ? account.id + "|" + ctid : null;
                JsonObject earlier;
                synchronized (LOCK) {
                    earlier = key == null ? null : replies.get(key);
                }
                if (earlier != null) {
                    reply = earlier.deepCopy();
                    command += " (repeated transaction)";
                } else {
                    reply = dispatch(this, command == null ? "" : command, req);
                    if (key != null) synchronized (LOCK) {
                        replies.put(key, reply.deepCopy());
                    }
                }
                code = OK;
            } catch (Fail f) {
                reply = new JsonObject();
                code = f.code;
            } catch (RuntimeException ex) {
                ex.printStackTrace(OUT);
                reply = new JsonObject();
                code = E_INTERNAL;
            }
            JsonElement requestId = req.get("requestId");
            if (requestId != null) reply.add("responseId", requestId);
            reply.addProperty("errorCode", code);
            send(reply);
            log("[socket #" + id + "] " + (command == null ? "(no command)" : command) + " -> errorCode " + code);
            if (after != null && code == OK) after.run();
            after = null;
        }

        /** Sends a server command; the client answers with {responseId, errorCode}. */
        void push(String command, String key, JsonObject payload) {
            JsonObject o = new JsonObject();
            o.addProperty("command", command);
            synchronized (this) {
                o.addProperty("requestId", nextRequestId++);
            }
            o.add(key, payload);
            send(o);
        }
    }

    /** Pushes a stored message to every connection logged in with the order's account. */
    static int push(Order order, Msg m) {
        int count = 0;
        JsonObject payload;
        synchronized (LOCK) {
            payload = m.toJson(order.id);
        }
        for (Conn c : conns) {
            if (c.account == order.account) {
                c.push("notification", "notification", payload);
                count++;
            }
        }
        log("[push] order " + order.id + " pos " + m.pos + " type " + m.type + " -> " + count + " connection(s)");
        return count;
    }

    // ---- commands ----

    interface Command {
        JsonObject run(Conn c, Account a, JsonObject req);
    }

    /** Commands answered before login; all others need a logged-in connection (error 4). */
    static final Set<String> OPEN = Set.of("registrate", "login", "keepAlive", "getPharmacyInfo", "getHelpTicket");
    static final Map<String, Command> COMMANDS = new HashMap<>();

    static {
        COMMANDS.put("registrate", (c, a, r) -> registrate(r));
        COMMANDS.put("login", (c, a, r) -> login(c, r));
        COMMANDS.put("keepAlive", (c, a, r) -> new JsonObject());
        COMMANDS.put("getPharmacyInfo", (c, a, r) -> pharmacyInfo(r));
        COMMANDS.put("getHelpTicket", (c, a, r) -> helpTicket(c));
        COMMANDS.put("saveGoogleNotificationToken", (c, a, r) -> {
            a.notificationToken = need(r, "deviceToken");
            return new JsonObject();
        });
        COMMANDS.put("setUsername", (c, a, r) -> {
            a.username = need(r, "username");
            return new JsonObject();
        });
        COMMANDS.put("setRuleForRecieveBroadcast", (c, a, r) -> {
            a.broadcast = needBool(r, "global");
            return new JsonObject();
        });
        COMMANDS.put("getPharmaciesV2", (c, a, r) -> catalog.searchPharmacies(r));
        COMMANDS.put("getPharmacyBranches", (c, a, r) -> branches(r));
        COMMANDS.put("getPharmacyPublicKey", (c, a, r) -> publicKey(r));
        COMMANDS.put("acceptedConditions", (c, a, r) -> acceptConditions(a, r));
        COMMANDS.put("getAcceptedConditions", (c, a, r) -> acceptedConditions(a));
        COMMANDS.put("withdrawConsent", (c, a, r) -> withdrawConsent(a, r));
        COMMANDS.put("findProduct", (c, a, r) -> findProduct(r));
        COMMANDS.put("searchProducts", (c, a, r) -> searchProducts(r));
        COMMANDS.put("getOtcDetails", (c, a, r) -> otcDetails(r));
        COMMANDS.put("getLindaProductOfMonth", (c, a, r) -> productOfMonth());
        COMMANDS.put("checkPaybackCardUsable", (c, a, r) -> checkPayback(a, r));
        COMMANDS.put("newOrder", StubServer::newOrder);
        COMMANDS.put("prepareFileUpload", (c, a, r) -> prepareFileUpload(a, r));
        COMMANDS.put("sendMessage", (c, a, r) -> sendMessage(a, r));
        COMMANDS.put("getOrderOverview", (c, a, r) -> orderOverview(a));
        COMMANDS.put("getOrder", (c, a, r) -> getOrder(a, r));
        COMMANDS.put("cancelOrder", (c, a, r) -> cancelOrder(a, r));
        COMMANDS.put("deleteOrder", (c, a, r) -> deleteOrder(a, r));
        COMMANDS.put("getEPrescription", (c, a, r) -> ePrescription(r));
        COMMANDS.put("registrateExternUserId", (c, a, r) -> externUserId(a, r));
    }

    static JsonObject dispatch(Conn c, String command, JsonObject req) {
        Command handler = COMMANDS.get(command);
        if (handler == null) throw new Fail(E_UNKNOWN_COMMAND);
        Account a = c.account;
        if (a == null && !OPEN.contains(command)) throw new Fail(E_NOT_LOGGED_IN);
        synchronized (LOCK) {
            return handler.run(c, a, req);
        }
    }

    static String need(JsonObject req, String key) {
        String v = Catalog.str(req, key);
        if (v == null) throw new Fail(E_BAD_REQUEST);
        return v;
    }

    static int needInt(JsonObject req, String key) {
        Integer v = Catalog.num(req, key);
        if (v == null) throw new Fail(E_BAD_REQUEST);
        return v;
    }

    static boolean needBool(JsonObject req, String key) {
        Boolean v = Catalog.bool(req, key);
        if (v == null) throw new Fail(E_BAD_REQUEST);
        return v;
    }

    static byte[] b64(String s) {
        try {
            return Base64.getDecoder().decode(s);
        } catch (IllegalArgumentException | NullPointerException ex) {
            throw new Fail(E_BAD_REQUEST);
        }
    }

    static JsonObject knownPharmacy(JsonObject req) {
        JsonObject p = catalog.pharmacy(needInt(req, "pharmacyId"));
        if (p == null) throw new Fail(E_NOT_FOUND);
        return p;
    }

    static JsonObject registrate(JsonObject req) {
        String publicKey = need(req, "publicKey");
        try {
            Pharmacy.publicKey(publicKey);
        } catch (Exception ex) {
            throw new Fail(E_BAD_REQUEST);
        }
        Account a = new Account();
        a.publicKey = publicKey;
        a.deviceId = Catalog.str(req, "deviceId");
        a.pharmacyType = Catalog.intOr(req, "pharmacyType", 0);
        a.token = randomToken(32);
        a.id = String.valueOf(nextAccountId++);
        accountsByToken.put(a.token, a);
        JsonObject r = new JsonObject();
        r.addProperty("loginToken", a.token);
        r.addProperty("userAccountId", a.id);
        return r;
    }

    static JsonObject login(Conn c, JsonObject req) {
        Account a = accountsByToken.get(need(req, "loginToken"));
        if (a == null) throw new Fail(E_UNKNOWN_TOKEN);
        a.pharmacyType = Catalog.intOr(req, "pharmacyType", a.pharmacyType);
        c.account = a;
        JsonObject r = new JsonObject();
        r.addProperty("serverTime", iso(System.currentTimeMillis()));
        r.addProperty("userAccountId", a.id);
        JsonObject versions = Catalog.obj(catalog.settings, "appVersions");
        if (versions != null) r.add("appVersions", versions.deepCopy());
        return r;
    }

    static JsonObject pharmacyInfo(JsonObject req) {
        JsonObject p;
        String idf = Catalog.str(req, "idf");
        if (idf != null) p = catalog.pharmacyByIdf(idf);
        else if (Catalog.num(req, "pharmacyId") != null) p = catalog.pharmacy(Catalog.num(req, "pharmacyId"));
        else throw new Fail(E_BAD_REQUEST);
        if (p == null) throw new Fail(E_NOT_FOUND);
        JsonObject r = new JsonObject();
        r.add("pharmacy", catalog.pharmacyJson(p, null, null));
        return r;
    }

    static JsonObject helpTicket(Conn c) {
        String id = "T" + LocalDate.now(BERLIN).toString().replace("-", "") + "-" + String.format("%04d", tickets.size() + 1);
        JsonObject t = new JsonObject();
        t.addProperty("ticketId", id);
        t.addProperty("created", iso(System.currentTimeMillis()));
        if (c.account != null) t.addProperty("userAccountId", c.account.id);
        tickets.add(t);
        JsonObject r = new JsonObject();
        r.addProperty("ticketId", id);
        return r;
    }

    static JsonObject branches(JsonObject req) {
        JsonObject p = knownPharmacy(req);
        Double lat = Catalog.dbl(req, "latitude"), lon = Catalog.dbl(req, "longitude");
        List<JsonObject> group = new ArrayList<>();
        for (JsonObject q : catalog.branchGroup(p)) if (Catalog.orderable(q)) group.add(q);
        if (lat != null && lon != null) group.sort((x, y) -> Integer.compare(Catalog.distance(x, lat, lon), Catalog.distance(y, lat, lon)));
        JsonArray list = new JsonArray();
        for (JsonObject q : group) list.add(catalog.pharmacyJson(q, lat, lon));
        JsonObject r = new JsonObject();
        r.add("pharmacies", list);
        return r;
    }

    static JsonObject publicKey(JsonObject req) {
        JsonObject p = knownPharmacy(req);
        if (!Catalog.orderable(p)) throw new Fail(E_NOT_ALLOWED);
        JsonObject r = new JsonObject();
        r.addProperty("publicKey", Catalog.str(Catalog.obj(p, "rsa"), "publicKey"));
        r.addProperty("isApozept", false);
        return r;
    }

    static JsonObject acceptConditions(Account a, JsonObject req) {
        JsonObject p = knownPharmacy(req);
        boolean viaBranch = Boolean.TRUE.equals(Catalog.bool(req, "viaBranch"));
        int id = Catalog.intOr(p, "pharmacyId", 0);
        if (!viaBranch || !a.consents.containsKey(id)) a.consents.put(id, viaBranch);
        return new JsonObject();
    }

    static JsonObject acceptedConditions(Account a) {
        JsonArray list = new JsonArray();
        for (Map.Entry<Integer, Boolean> e : a.consents.entrySet()) {
            JsonObject p = catalog.pharmacy(e.getKey());
            if (p == null || e.getValue()) continue; // consents given via a branch are not listed, as the app keeps none for them
            JsonObject j = new JsonObject();
            j.addProperty("pharmacyId", e.getKey());
            for (String k : new String[] {"name", "city", "zip", "street"}) j.addProperty(k, Catalog.str(p, k));
            list.add(j);
        }
        JsonObject r = new JsonObject();
        r.add("pharmacies", list);
        return r;
    }

    static JsonObject withdrawConsent(Account a, JsonObject req) {
        if (a.consents.remove(needInt(req, "pharmacyId")) == null) throw new Fail(E_NOT_FOUND);
        return new JsonObject();
    }

    static JsonObject findProduct(JsonObject req) {
        JsonObject prod = catalog.product(need(req, "value"));
        if (prod == null) throw new Fail(E_NOT_FOUND);
        JsonObject r = new JsonObject();
        r.addProperty("pzn", Catalog.str(prod, "pzn"));
        r.addProperty("ean", Catalog.str(prod, "ean"));
        r.addProperty("name", Catalog.str(prod, "name"));
        r.addProperty("menge", Catalog.intOr(prod, "quantity", 0));
        r.addProperty("einheit", Catalog.str(prod, "unit"));
        r.add("pictureUrl", catalog.pictureUrls(prod));
        if (Catalog.num(req, "pharmacyId") != null) {
            JsonObject p = knownPharmacy(req);
            JsonObject info = new JsonObject();
            info.addProperty("price", Catalog.dbl(prod, "price"));
            info.addProperty("currency", "EUR");
            info.addProperty("availability", Catalog.availability(prod, Catalog.intOr(p, "pharmacyId", 0)));
            r.add("additionalPharmacyInfo", info);
        }
        return r;
    }

    static JsonObject productSummary(JsonObject prod) {
        JsonObject j = new JsonObject();
        j.addProperty("name", Catalog.str(prod, "name"));
        j.addProperty("ean", Catalog.str(prod, "ean"));
        j.addProperty("pzn", Catalog.str(prod, "pzn"));
        j.addProperty("quantity", Catalog.str(prod, "quantity"));
        j.addProperty("unit", Catalog.str(prod, "unit"));
        j.add("pictureUrl", catalog.pictureUrls(prod));
        return j;
    }

    static JsonObject searchProducts(JsonObject req) {
        JsonArray list = new JsonArray();
        for (JsonObject prod : catalog.searchProducts(need(req, "value"))) list.add(productSummary(prod));
        JsonObject r = new JsonObject();
        r.add("products", list);
        return r;
    }

    /** HTML description page of a product, with price and availability at the pharmacy when one is given. */
    static String productView(JsonObject prod, JsonObject pharmacy) {
        StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(Catalog.esc(Catalog.str(prod, "name"))).append("</title></head><body>")
                .append("<h2>").append(Catalog.esc(Catalog.str(prod, "name"))).append("</h2>")
                .append("<p>PZN: ").append(Catalog.esc(Catalog.str(prod, "pzn"))).append("<br>EAN: ").append(Catalog.esc(Catalog.str(prod, "ean")))
                .append("<br>Packungsgröße: ").append(Catalog.esc(Catalog.str(prod, "quantity"))).append(' ').append(Catalog.esc(Catalog.str(prod, "unit")))
                .append("</p><p>").append(Catalog.esc(Catalog.str(prod, "description"))).append("</p>");
        if (Boolean.TRUE.equals(Catalog.bool(prod, "prescriptionOnly"))) h.append("<p><b>Verschreibungspflichtig</b></p>");
        if (pharmacy != null) {
            int availability = Catalog.availability(prod, Catalog.intOr(pharmacy, "pharmacyId", 0));
            String text = availability == 5 || availability == 3 ? "verfügbar" : availability == 4 ? "kurzfristig verfügbar" : "muss bestellt werden";
            h.append("<p>").append(Catalog.esc(Catalog.str(pharmacy, "name"))).append(": ").append(text)
                    .append(String.format(java.util.Locale.GERMANY, ", %.2f €", Catalog.dbl(prod, "price"))).append("</p>");
        }
        return h.append("</body></html>").toString();
    }

    static JsonObject otcDetails(JsonObject req) {
        JsonObject prod = catalog.product(need(req, "pzn"));
        if (prod == null) throw new Fail(E_NOT_FOUND);
        JsonObject pharmacy = Catalog.num(req, "pharmacyId") != null ? knownPharmacy(req) : null;
        JsonObject r = new JsonObject();
        r.addProperty("view", productView(prod, pharmacy));
        r.addProperty("prescriptionOnly", Boolean.TRUE.equals(Catalog.bool(prod, "prescriptionOnly")));
        r.addProperty("withoutLmiv", Boolean.TRUE.equals(Catalog.bool(prod, "withoutLmiv")));
        return r;
    }

    static JsonObject productOfMonth() {
        JsonObject pom = catalog.productOfMonth;
        JsonObject prod = pom == null ? null : catalog.product(Catalog.str(pom, "pzn"));
        if (prod == null) throw new Fail(E_NOT_FOUND);
        JsonObject r = productSummary(prod);
        JsonObject info = new JsonObject();
        info.addProperty("mainMenuName", Catalog.str(pom, "mainMenuName"));
        byte[] icon = Web.file(Catalog.str(pom, "menuIcon"));
        if (icon != null) info.addProperty("productMenuIcon", "data:image/png;base64," + Base64.getEncoder().encodeToString(icon));
        r.add("info", info);
        r.addProperty("view", productView(prod, null));
        r.addProperty("prescriptionOnly", Boolean.TRUE.equals(Catalog.bool(prod, "prescriptionOnly")));
        r.addProperty("withoutLmiv", Boolean.TRUE.equals(Catalog.bool(prod, "withoutLmiv")));
        return r;
    }

    static boolean luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    /** A card may collect once a day per pharmacy; the pharmacy must have payback switched on. */
    static JsonObject checkPayback(Account a, JsonObject req) {
        String card = need(req, "paybackCustomerCardId");
        JsonObject p = knownPharmacy(req);
        if (!card.matches("308342\\d{10}")) throw new Fail(E_BAD_REQUEST);
        int pharmacyId = Catalog.intOr(p, "pharmacyId", 0);
        LocalDate today = LocalDate.now(BERLIN);
        boolean allowed = Catalog.intOr(p, "paybackEnabled", 0) == 1 && luhn(card);
        for (PaybackCheck c : paybackChecks.values())
            if (c.used && c.card.equals(card) && c.pharmacyId == pharmacyId && c.day.equals(today)) allowed = false;
        JsonObject r = new JsonObject();
        r.addProperty("allowed", allowed);
        if (allowed) {
            PaybackCheck c = new PaybackCheck();
            c.account = a;
            c.pharmacyId = pharmacyId;
            c.card = card;
            c.day = today;
            int id = nextPaybackRequestId++;
            paybackChecks.put(id, c);
            r.addProperty("ascPaybackRequestId", id);
        }
        return r;
    }

    static void needEncrypted(JsonObject o) {
        if (o == null) throw new Fail(E_BAD_REQUEST);
        b64(need(o, "encryptedText"));
        if (b64(need(o, "iv")).length != 16) throw new Fail(E_BAD_REQUEST);
    }

    /** Finds the key entry of the given account (userAccountId) or pharmacy (pharmacyId) in a keys array. */
    static JsonObject keyEntry(JsonArray keys, String accountId, Integer pharmacyId) {
        if (keys == null) return null;
        for (JsonElement e : keys) {
            if (!e.isJsonObject()) continue;
            JsonObject k = e.getAsJsonObject();
            if (accountId != null && accountId.equals(Catalog.str(k, "userAccountId"))) return k;
            if (pharmacyId != null && k.has("pharmacyId") && pharmacyId.equals(Catalog.num(k, "pharmacyId"))) return k;
        }
        return null;
    }

    static JsonObject newOrder(Conn c, Account a, JsonObject req) {
        JsonObject p = knownPharmacy(req);
        if (!Catalog.orderable(p)) throw new Fail(E_NOT_ALLOWED);
        int pharmacyId = Catalog.intOr(p, "pharmacyId", 0);
        JsonObject order = Catalog.obj(req, "order");
        JsonObject userInfo = Catalog.obj(req, "userInfo");
        JsonArray chatKeys = Catalog.arr(order, "chatKeys"), items = Catalog.arr(order, "items");
        if (userInfo == null || items == null || items.size() == 0) throw new Fail(E_BAD_REQUEST);
        needEncrypted(Catalog.obj(userInfo, "username"));
        JsonObject payback = Catalog.obj(userInfo, "payback");
        if (payback != null)
            for (String k : new String[] {"paybackCustomerEan", "paybackCustomerId", "paybackCustomerCardId"}) needEncrypted(Catalog.obj(payback, k));
        JsonObject own = keyEntry(chatKeys, a.id, null), theirs = keyEntry(chatKeys, null, pharmacyId);
        if (own == null || theirs == null) throw new Fail(E_BAD_REQUEST);
        b64(need(own, "key"));
        b64(need(theirs, "key"));

        Order o = new Order();
        List<Upload> slots = new ArrayList<>();
        for (JsonElement e : items) {
            if (!e.isJsonObject()) throw new Fail(E_BAD_REQUEST);
            JsonObject item = e.getAsJsonObject();
            int itemId = needInt(item, "itemId");
            String type = need(item, "type");
            JsonArray keys = Catalog.arr(item, "keys");
            JsonObject ownKey = keyEntry(keys, a.id, null), pharmacyKey = keyEntry(keys, null, pharmacyId);
            if (ownKey == null || pharmacyKey == null) throw new Fail(E_BAD_REQUEST);
            b64(need(ownKey, "key"));
            if (b64(need(pharmacyKey, "key")).length == 0 || b64(need(pharmacyKey, "iv")).length != 16) throw new Fail(E_BAD_REQUEST);
            if (item.has("text")) b64(need(item, "text"));
            if (item.has("metaInfo")) needEncrypted(Catalog.obj(item, "metaInfo"));
            if (type.equals("jpg")) {
                Integer size = Catalog.num(item, "fileSize");
                if (size == null || size <= 0 || size > MAX_FILE) throw new Fail(E_BAD_REQUEST);
                Upload u = new Upload();
                u.token = randomToken(24);
                u.account = a;
                u.order = o;
                u.itemId = itemId;
                u.size = size;
                slots.add(u);
            } else if (!item.has("text")) {
                throw new Fail(E_BAD_REQUEST);
            }
        }

        o.id = nextOrderId++;
        o.account = a;
        o.pharmacyId = pharmacyId;
        o.created = System.currentTimeMillis();
        o.end2end = Boolean.TRUE.equals(Catalog.bool(req, "end2endEncryption"));
        o.userInfo = userInfo.deepCopy();
        o.chatKeys = chatKeys.deepCopy();
        o.items = items.deepCopy();
        o.pharmacyCustomerId = Catalog.str(req, "pharmacyCustomerId");
        o.paybackInfo = Catalog.obj(req, "paybackInfo");
        Integer ascId = Catalog.num(o.paybackInfo, "ascPaybackRequestId");
        if (ascId != null) {
            PaybackCheck check = paybackChecks.get(ascId);
            o.paybackRequestAccepted = check != null && !check.used && check.account == a && check.pharmacyId == pharmacyId;
            if (o.paybackRequestAccepted) check.used = true;
        }
        o.uploads.addAll(slots);
        orders.put(o.id, o);

        JsonObject r = new JsonObject();
        r.addProperty("orderId", o.id);
        JsonArray uploadInfo = new JsonArray();
        for (Upload u : slots) {
            uploads.put(u.token, u);
            JsonObject j = new JsonObject();
            j.addProperty("uploadToken", u.token);
            j.addProperty("uploadUrl", servicesUrl + "/upload");
            uploadInfo.add(j);
        }
        r.add("uploadInfo", uploadInfo);
        log("[order] " + o.id + " for pharmacy " + pharmacyId + " from account " + a.id + ": " + items.size() + " item(s), " + slots.size() + " upload(s) pending");
        if (slots.isEmpty()) c.after = () -> confirmIfComplete(o);
        return r;
    }

    /** Once every picture of an order has arrived, the order counts as sent: ORDERSTATUS 1 at the next pos. */
    static void confirmIfComplete(Order o) {
        Msg m = null;
        synchronized (LOCK) {
            boolean complete = true;
            for (Upload u : o.uploads) complete &= u.data != null;
            if (complete && o.msgs.isEmpty()) m = o.add(FROM_SYSTEM, MSG_STATUS, new com.google.gson.JsonPrimitive(STATE_SEND));
        }
        if (m != null) push(o, m);
    }

    static JsonObject prepareFileUpload(Account a, JsonObject req) {
        int size = needInt(req, "fileSize");
        if (size <= 0 || size > MAX_FILE) throw new Fail(E_BAD_REQUEST);
        Upload u = new Upload();
        u.token = randomToken(24);
        u.account = a;
        u.size = size;
        uploads.put(u.token, u);
        JsonObject r = new JsonObject();
        r.addProperty("uploadToken", u.token);
        r.addProperty("uploadUrl", servicesUrl + "/upload");
        return r;
    }

    /** Called by Web for a multipart upload; returns the JSON answer, or throws Fail with an HTTP status. */
    static JsonObject receiveUpload(String token, byte[] data) {
        Upload u;
        JsonObject r = new JsonObject();
        synchronized (LOCK) {
            u = token == null ? null : uploads.get(token.trim());
            if (u == null) throw new Fail(404);
            if (u.data != null) throw new Fail(409);
            if (data == null || data.length != u.size) throw new Fail(400);
            u.data = data;
            if (u.order == null) {
                u.fileToken = randomToken(24);
                uploadsByFileToken.put(u.fileToken, u);
                r.addProperty("fileToken", u.fileToken);
            } else {
                r.addProperty("orderId", u.order.id);
                r.addProperty("itemId", u.itemId);
            }
            r.addProperty("size", data.length);
        }
        if (u.order != null) confirmIfComplete(u.order);
        return r;
    }

    static Order ownOrder(Account a, JsonObject req) {
        Order o = orders.get(needInt(req, "orderId"));
        if (o == null || o.account != a || o.deletedByUser) throw new Fail(E_NOT_FOUND);
        return o;
    }

    static JsonObject sendMessage(Account a, JsonObject req) {
        Order o = ownOrder(a, req);
        int type = needInt(req, "type");
        byte[] iv = b64(need(req, "iv"));
        if (iv.length != 16) throw new Fail(E_BAD_REQUEST);
        JsonObject value = new JsonObject();
        value.addProperty("iv", need(req, "iv"));
        if (type == MSG_TEXT) {
            b64(need(req, "message"));
            value.addProperty("textEncrypted", need(req, "message"));
        } else if (type == MSG_PICTURE) {
            Upload u = uploadsByFileToken.get(need(req, "fileToken"));
            if (u == null || u.account != a) throw new Fail(E_NOT_FOUND);
            value.addProperty("fileToken", u.fileToken);
            value.addProperty("fileSize", u.data.length);
        } else {
            throw new Fail(E_BAD_REQUEST);
        }
        Msg m = o.add(FROM_USER, type, value);
        log("[order] " + o.id + ": message from user at pos " + m.pos);
        JsonObject r = new JsonObject();
        r.addProperty("pos", m.pos);
        return r;
    }

    static JsonObject orderOverview(Account a) {
        JsonArray list = new JsonArray();
        for (Order o : orders.values()) {
            if (o.account != a || o.deletedByUser) continue;
            JsonObject j = new JsonObject();
            j.addProperty("orderId", o.id);
            j.addProperty("pharmacyId", o.pharmacyId);
            j.addProperty("timeStamp", iso(o.created));
            j.addProperty("lastMessagePos", o.msgs.size());
            j.addProperty("lastStatus", o.lastStatus());
            list.add(j);
        }
        JsonObject r = new JsonObject();
        r.add("orders", list);
        return r;
    }

    /** The order as the account sees it: its own wrapped keys, the items as sent, all messages. */
    static JsonObject getOrder(Account a, JsonObject req) {
        Order o = ownOrder(a, req);
        JsonObject j = new JsonObject();
        j.addProperty("orderId", o.id);
        j.addProperty("pharmacyId", o.pharmacyId);
        j.addProperty("timeStamp", iso(o.created));
        j.addProperty("lastMessagePos", o.msgs.size());
        j.add("chatKeys", o.chatKeys.deepCopy());
        JsonArray items = new JsonArray();
        for (JsonElement e : o.items) {
            JsonObject item = e.getAsJsonObject(), out = new JsonObject();
            for (String k : new String[] {"itemId", "type", "text", "quantity", "fileSize", "metaInfo"})
                if (item.has(k)) out.add(k, item.get(k).deepCopy());
            JsonObject key = keyEntry(Catalog.arr(item, "keys"), a.id, null);
            if (key != null) {
                out.add("keyType", key.get("keyType"));
                out.add("key", key.get("key"));
                out.add("iv", key.get("iv"));
            }
            items.add(out);
        }
        j.add("items", items);
        JsonArray msgs = new JsonArray();
        for (Msg m : o.msgs) msgs.add(m.toJson(o.id));
        j.add("messages", msgs);
        JsonObject r = new JsonObject();
        r.add("order", j);
        return r;
    }

    static JsonObject cancelOrder(Account a, JsonObject req) {
        Order o = ownOrder(a, req);
        if (o.lastStatus() > STATE_ACCEPTED) throw new Fail(E_NOT_ALLOWED);
        Msg m = o.add(FROM_USER, MSG_STATUS, new com.google.gson.JsonPrimitive(STATE_CANCELED_BY_USER));
        log("[order] " + o.id + ": cancelled by user at pos " + m.pos);
        JsonObject r = new JsonObject();
        r.addProperty("pos", m.pos);
        return r;
    }

    static JsonObject deleteOrder(Account a, JsonObject req) {
        Order o = ownOrder(a, req);
        if (o.lastStatus() < STATE_DONE) throw new Fail(E_NOT_ALLOWED);
        o.deletedByUser = true;
        log("[order] " + o.id + ": deleted by user");
        return new JsonObject();
    }

    static JsonObject ePrescription(JsonObject req) {
        JsonObject rx = catalog.prescription(need(req, "ePrescriptionId"));
        if (rx == null) throw new Fail(E_NOT_FOUND);
        JsonObject r = new JsonObject();
        r.addProperty("prescriptionData", Base64.getEncoder().encodeToString(Catalog.prescriptionXml(rx).getBytes(StandardCharsets.UTF_8)));
        return r;
    }

    static JsonObject externUserId(Account a, JsonObject req) {
        String user = need(req, "externUserId"), pharmacy = need(req, "externPharmacyId");
        JsonObject p = catalog.pharmacyByIdf(need(req, "publicId"));
        if (p == null) throw new Fail(E_NOT_FOUND);
        JsonObject link = new JsonObject();
        link.addProperty("externUserId", user);
        link.addProperty("externPharmacyId", pharmacy);
        link.addProperty("pharmacyId", Catalog.intOr(p, "pharmacyId", 0));
        a.externIds.add(link);
        return new JsonObject();
    }
}
