// Stand-in for the app's backend server: the pharmacy's side of it, which the real system runs in
// the pharmacy's own software. Holding the pharmacies' private keys from data.json, it unwraps an
// order's chat key and item keys (RSA/OAEP with SHA-1, keys as base64 PKCS#1 like RSAData) and
// decrypts texts and pictures (AES-256-CTR like SecurityController). Commands come from stdin or
// from the localhost-only HTTP endpoint (GET/POST http://127.0.0.1:3002/<command>?...):
//   show <orderId>                          the order decrypted, as JSON
//   text <orderId> <text>                   chat text from the pharmacy (TEXT message)
//   status <orderId> <value>                order status (ORDERSTATUS message, an OrderState value)
//   pickup <orderId> <code> <time> <price>  pick-up code (PICKUPCODE message)
//   set pharmacyId=<id> <key>=<value> ...   changes the pharmacy's data as the server then reports
//                                           it, e.g. deleted=1 or payback=0 (a number stays one)
// Each message gets the order's next pos and is pushed to the app as a "notification" command.
package stubserver;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;

class Pharmacy {
    static final String[] STATE_NAMES = {"0 CREATED", "1 SEND", "20 ACCEPTED", "21 ORDERED", "30 READYTOFETCH", "40 READYTOSEND",
            "41 SENDTOUSER", "42 SENTTOUSER", "50 DONE", "60 CANCELEDBYSYSTEM", "61 CANCELEDBYPHARMACY", "62 CANCELEDBYUSER"};
    static final Map<Integer, PrivateKey> privateKeys = new HashMap<>();

    static class Result {
        final int status;
        final String text;

        Result(int status, String text) {
            this.status = status;
            this.text = text;
        }
    }

    // ---- crypto, matching RSAData and SecurityController ----

    static PublicKey publicKey(String base64Pkcs1) throws Exception {
        RSAPublicKey k = RSAPublicKey.getInstance(Base64.getDecoder().decode(base64Pkcs1));
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(k.getModulus(), k.getPublicExponent()));
    }

    static PrivateKey privateKey(String base64Pkcs1) throws Exception {
        RSAPrivateKey k = RSAPrivateKey.getInstance(Base64.getDecoder().decode(base64Pkcs1));
        return KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(k.getModulus(), k.getPublicExponent(),
                k.getPrivateExponent(), k.getPrime1(), k.getPrime2(), k.getExponent1(), k.getExponent2(), k.getCoefficient()));
    }

    static byte[] rsaDecrypt(PrivateKey key, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        c.init(Cipher.DECRYPT_MODE, key);
        return c.doFinal(data);
    }

    static byte[] rsaEncrypt(PublicKey key, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        c.init(Cipher.ENCRYPT_MODE, key);
        return c.doFinal(data);
    }

    /** AES-CTR; the same operation encrypts and decrypts. */
    static byte[] aesCtr(byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return c.doFinal(data);
    }

    /** 8 random bytes followed by 8 zero bytes, as SecurityController.createAesCtrNonce. */
    static byte[] nonce() {
        byte[] n = new byte[16];
        byte[] r = new byte[8];
        StubServer.RANDOM.nextBytes(r);
        System.arraycopy(r, 0, n, 0, 8);
        return n;
    }

    static PrivateKey pharmacyKey(int pharmacyId) throws Exception {
        synchronized (privateKeys) {
            PrivateKey k = privateKeys.get(pharmacyId);
            if (k == null) {
                JsonObject p = StubServer.catalog.pharmacy(pharmacyId);
                String pem = Catalog.str(Catalog.obj(p, "rsa"), "privateKey");
                if (pem == null) throw new IllegalStateException("no private key for pharmacy " + pharmacyId);
                k = privateKey(pem);
                privateKeys.put(pharmacyId, k);
            }
            return k;
        }
    }

    static byte[] b64(String s) {
        return Base64.getDecoder().decode(s);
    }

    static byte[] chatKey(StubServer.Order o) throws Exception {
        JsonObject entry = StubServer.keyEntry(o.chatKeys, null, o.pharmacyId);
        if (entry == null) entry = StubServer.keyEntry(o.chatKeys, null, 0);
        if (entry == null) throw new IllegalStateException("order has no chat key for the pharmacy");
        return rsaDecrypt(pharmacyKey(o.pharmacyId), b64(Catalog.str(entry, "key")));
    }

    static String decryptText(byte[] key, JsonObject encrypted) throws Exception {
        return new String(aesCtr(key, b64(Catalog.str(encrypted, "iv")), b64(Catalog.str(encrypted, "encryptedText"))), StandardCharsets.UTF_8);
    }

    static JsonObject encrypted(byte[] key, String text) throws Exception {
        byte[] iv = nonce();
        JsonObject v = new JsonObject();
        v.addProperty("iv", Base64.getEncoder().encodeToString(iv));
        v.addProperty("textEncrypted", Base64.getEncoder().encodeToString(aesCtr(key, iv, text.getBytes(StandardCharsets.UTF_8))));
        return v;
    }

    static JsonObject picture(byte[] key, byte[] iv, byte[] encryptedData) throws Exception {
        JsonObject j = new JsonObject();
        if (encryptedData == null) {
            j.addProperty("uploaded", false);
            return j;
        }
        byte[] plain = aesCtr(key, iv, encryptedData);
        j.addProperty("uploaded", true);
        j.addProperty("bytes", plain.length);
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(plain));
            if (img != null) {
                j.addProperty("width", img.getWidth());
                j.addProperty("height", img.getHeight());
            }
        } catch (IOException | RuntimeException ignored) {
            // not an image the JDK can read; the size is still reported
        }
        return j;
    }

    static String stateName(int value) {
        for (String s : STATE_NAMES) if (s.startsWith(value + " ")) return s.substring(s.indexOf(' ') + 1);
        return null;
    }

    // ---- show ----

    static JsonObject show(StubServer.Order o) throws Exception {
        JsonObject p = StubServer.catalog.pharmacy(o.pharmacyId);
        byte[] chatKey = chatKey(o);
        JsonObject j = new JsonObject();
        j.addProperty("orderId", o.id);
        j.addProperty("pharmacyId", o.pharmacyId);
        j.addProperty("pharmacyName", Catalog.str(p, "name"));
        j.addProperty("userAccountId", o.account.id);
        j.addProperty("created", StubServer.iso(o.created));
        j.addProperty("status", o.lastStatus());
        j.addProperty("statusName", stateName(o.lastStatus()));
        j.addProperty("deletedByUser", o.deletedByUser);
        j.addProperty("end2endEncryption", o.end2end);
        j.addProperty("username", decryptText(chatKey, Catalog.obj(o.userInfo, "username")));
        if (o.pharmacyCustomerId != null) j.addProperty("pharmacyCustomerId", o.pharmacyCustomerId);
        JsonObject payback = Catalog.obj(o.userInfo, "payback");
        if (payback != null) {
            JsonObject pb = new JsonObject();
            pb.addProperty("customerEan", decryptText(chatKey, Catalog.obj(payback, "paybackCustomerEan")));
            pb.addProperty("customerId", decryptText(chatKey, Catalog.obj(payback, "paybackCustomerId")));
            pb.addProperty("cardId", decryptText(chatKey, Catalog.obj(payback, "paybackCustomerCardId")));
            if (o.paybackRequestAccepted != null) pb.addProperty("requestAccepted", o.paybackRequestAccepted);
            j.add("payback", pb);
        }

        JsonArray items = new JsonArray();
        for (JsonElement e : o.items) {
            JsonObject item = e.getAsJsonObject(), out = new JsonObject();
            int itemId = Catalog.intOr(item, "itemId", 0);
            out.addProperty("itemId", itemId);
            out.addProperty("type", Catalog.str(item, "type"));
            if (item.has("quantity")) out.add("quantity", item.get("quantity"));
            try {
                JsonObject keyEntry = StubServer.keyEntry(Catalog.arr(item, "keys"), null, o.pharmacyId);
                if (keyEntry == null) keyEntry = StubServer.keyEntry(Catalog.arr(item, "keys"), null, 0);
                byte[] key = rsaDecrypt(pharmacyKey(o.pharmacyId), b64(Catalog.str(keyEntry, "key")));
                byte[] iv = b64(Catalog.str(keyEntry, "iv"));
                String text = null;
                if (item.has("text")) {
                    text = new String(aesCtr(key, iv, b64(Catalog.str(item, "text"))), StandardCharsets.UTF_8);
                    out.addProperty("text", text);
                }
                JsonObject meta = null;
                if (Catalog.obj(item, "metaInfo") != null) {
                    meta = JsonParser.parseString(decryptText(key, Catalog.obj(item, "metaInfo"))).getAsJsonObject();
                    out.add("metaInfo", meta);
                }
                JsonObject product = StubServer.catalog.product(Catalog.str(meta, "pzn"));
                if (product == null) product = StubServer.catalog.product(Catalog.str(meta, "ean"));
                if (product != null) out.addProperty("productName", Catalog.str(product, "name"));
                if ("jpg".equals(Catalog.str(item, "type"))) {
                    byte[] data = null;
                    for (StubServer.Upload u : o.uploads) if (u.itemId == itemId) data = u.data;
                    out.add("picture", picture(key, iv, data));
                }
                if ("ePrescription".equals(Catalog.str(item, "type")) && text != null) out.add("ePrescription", prescription(text));
            } catch (Exception ex) {
                out.addProperty("error", "cannot decrypt: " + ex);
            }
            items.add(out);
        }
        j.add("items", items);

        JsonArray msgs = new JsonArray();
        for (StubServer.Msg m : o.msgs) {
            JsonObject out = new JsonObject();
            out.addProperty("pos", m.pos);
            out.addProperty("timeStamp", StubServer.iso(m.time));
            out.addProperty("from", m.from == StubServer.FROM_USER ? "USER" : m.from == StubServer.FROM_PHARMACY ? "PHARMACY" : "SYSTEM");
            try {
                if (m.type == StubServer.MSG_STATUS) {
                    out.addProperty("type", "ORDERSTATUS");
                    out.addProperty("status", m.value.getAsInt());
                    out.addProperty("statusName", stateName(m.value.getAsInt()));
                } else if (m.type == StubServer.MSG_TEXT) {
                    out.addProperty("type", "TEXT");
                    JsonObject v = m.value.getAsJsonObject();
                    out.addProperty("text", new String(aesCtr(chatKey, b64(Catalog.str(v, "iv")), b64(Catalog.str(v, "textEncrypted"))), StandardCharsets.UTF_8));
                } else if (m.type == StubServer.MSG_PICTURE) {
                    out.addProperty("type", "PICTURE");
                    StubServer.Upload u = StubServer.uploadsByFileToken.get(Catalog.str(m.value.getAsJsonObject(), "fileToken"));
                    out.add("picture", picture(chatKey, b64(Catalog.str(m.value.getAsJsonObject(), "iv")), u == null ? null : u.data));
                } else if (m.type == StubServer.MSG_PICKUPCODE) {
                    out.addProperty("type", "PICKUPCODE");
                    JsonObject v = m.value.getAsJsonObject();
                    out.add("pickup", JsonParser.parseString(new String(aesCtr(chatKey, b64(Catalog.str(v, "iv")),
                            b64(Catalog.str(v, "textEncrypted"))), StandardCharsets.UTF_8)));
                }
            } catch (Exception ex) {
                out.addProperty("error", "cannot decrypt: " + ex);
            }
            msgs.add(out);
        }
        j.add("messages", msgs);
        return j;
    }

    /** An e-prescription item carries the scanned QR text; this resolves it to the stored prescription. */
    static JsonObject prescription(String qrText) {
        JsonObject out = new JsonObject();
        try {
            String id = Catalog.str(Catalog.obj(JsonParser.parseString(qrText).getAsJsonObject(), "eprescription"), "eprescriptionID");
            out.addProperty("id", id);
            JsonObject rx = StubServer.catalog.prescription(id);
            if (rx == null) {
                out.addProperty("known", false);
                return out;
            }
            JsonObject person = Catalog.obj(Catalog.obj(rx, "Versicherter"), "Person");
            out.addProperty("patient", Catalog.str(person, "Vorname") + " " + Catalog.str(person, "Nachname"));
            JsonArray meds = new JsonArray();
            JsonArray rows = Catalog.arr(rx, "Verordnungszeilen");
            if (rows != null) for (JsonElement r : rows) meds.add(Catalog.str(Catalog.obj(r.getAsJsonObject(), "Unstrukturiert"), "Freitext"));
            out.add("medications", meds);
        } catch (RuntimeException ex) {
            out.addProperty("error", "unreadable prescription reference");
        }
        return out;
    }

    // ---- commands ----

    static Result error(int status, String message) {
        JsonObject j = new JsonObject();
        j.addProperty("error", message);
        return new Result(status, j.toString());
    }

    /** One stdin line: the command word, then its arguments (the rest of a text command is its text). */
    static Result execLine(String line) {
        String[] w = line.split("\\s+", 2);
        String cmd = w[0], rest = w.length > 1 ? w[1].trim() : "";
        Map<String, String> args = new LinkedHashMap<>();
        String[] names;
        switch (cmd) {
            case "show": names = new String[] {"orderId"}; break;
            case "text": names = new String[] {"orderId", "text"}; break;
            case "status": names = new String[] {"orderId", "value"}; break;
            case "pickup": names = new String[] {"orderId", "code", "time", "price"}; break;
            case "set":
                for (String kv : rest.split("\\s+")) if (kv.indexOf('=') > 0) args.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
                return exec(cmd, args);
            default: return exec(cmd, args);
        }
        String[] parts = rest.isEmpty() ? new String[0] : rest.split("\\s+", names.length);
        for (int i = 0; i < parts.length; i++) args.put(names[i], parts[i]);
        return exec(cmd, args);
    }

    static Result exec(String cmd, Map<String, String> args) {
        if (cmd.equals("set")) return set(args);
        if (!cmd.matches("show|text|status|pickup")) return error(404, "unknown command '" + cmd + "' (show, text, status, pickup, set)");
        Integer orderId;
        try {
            orderId = Integer.valueOf(String.valueOf(args.get("orderId")).trim());
        } catch (NumberFormatException ex) {
            return error(400, "orderId missing or not a number");
        }
        StubServer.Order o;
        synchronized (StubServer.LOCK) {
            o = StubServer.orders.get(orderId);
        }
        if (o == null) return error(404, "unknown order " + orderId);
        try {
            switch (cmd) {
                case "show": {
                    JsonObject j;
                    synchronized (StubServer.LOCK) {
                        j = show(o);
                    }
                    return new Result(200, new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(j));
                }
                case "text": {
                    String text = args.get("text");
                    if (text == null || text.isEmpty()) return error(400, "text missing");
                    return post(o, StubServer.MSG_TEXT, encrypted(chatKey(o), text), "TEXT");
                }
                case "status": {
                    Integer value;
                    try {
                        value = Integer.valueOf(String.valueOf(args.get("value")).trim());
                    } catch (NumberFormatException ex) {
                        return error(400, "value missing or not a number");
                    }
                    if (stateName(value) == null) return error(400, "not an order state: " + value);
                    return post(o, StubServer.MSG_STATUS, new JsonPrimitive(value), "ORDERSTATUS " + stateName(value));
                }
                case "pickup": {
                    String code = args.get("code"), time = args.get("time"), priceText = args.get("price");
                    if (code == null || time == null || priceText == null) return error(400, "usage: pickup <orderId> <code> <time> <price>");
                    Instant at = pickupTime(time.trim());
                    if (at == null) return error(400, "time must be HH:mm, yyyy-MM-ddTHH:mm or an ISO-8601 instant");
                    BigDecimal price;
                    try {
                        price = new BigDecimal(priceText.trim().replace(',', '.')).setScale(2, java.math.RoundingMode.HALF_UP);
                    } catch (NumberFormatException ex) {
                        return error(400, "price is not a number");
                    }
                    LocalDateTime local = LocalDateTime.ofInstant(at, StubServer.BERLIN);
                    JsonObject content = new JsonObject();
                    content.addProperty("text", "Ihre Bestellung liegt ab " + local.format(DateTimeFormatter.ofPattern("dd.MM.yyyy, HH:mm"))
                            + " Uhr zur Abholung bereit. Abholcode: " + code.trim() + ", Betrag: "
                            + price.toPlainString().replace('.', ',') + " €");
                    content.addProperty("pickUpCode", code.trim());
                    content.addProperty("pickUpTime", StubServer.iso(at.toEpochMilli()));
                    content.addProperty("price", price);
                    content.addProperty("currencySymbol", "€");
                    return post(o, StubServer.MSG_PICKUPCODE, encrypted(chatKey(o), content.toString()), "PICKUPCODE");
                }
                default:
                    return error(404, "unknown command '" + cmd + "'");
            }
        } catch (Exception ex) {
            return error(500, "cannot " + cmd + " order " + orderId + ": " + ex);
        }
    }

    static Result set(Map<String, String> args) {
        synchronized (StubServer.LOCK) {
            JsonObject p = StubServer.catalog.pharmacy(String.valueOf(args.get("pharmacyId")).matches("\\d+") ? Integer.parseInt(args.get("pharmacyId")) : -1);
            if (p == null) return error(404, "unknown pharmacy " + args.get("pharmacyId"));
            for (Map.Entry<String, String> e : args.entrySet()) {
                if (e.getKey().equals("pharmacyId")) continue;
                JsonElement old = p.get(e.getKey());
                if (old == null || !old.isJsonPrimitive() || !old.getAsJsonPrimitive().isNumber()) p.addProperty(e.getKey(), e.getValue());
                else if (e.getValue().matches("-?\\d+(\\.\\d+)?")) p.addProperty(e.getKey(), new BigDecimal(e.getValue()));
                else return error(400, e.getKey() + " must be a number");
            }
            return new Result(200, StubServer.catalog.pharmacyJson(p, null, null).toString());
        }
    }

    static Instant pickupTime(String s) {
        try {
            if (s.matches("\\d{1,2}:\\d{2}")) return LocalDate.now(StubServer.BERLIN).atTime(LocalTime.parse(s.length() == 4 ? "0" + s : s)).atZone(StubServer.BERLIN).toInstant();
            if (s.endsWith("Z") || s.matches(".*[+-]\\d{2}:?\\d{2}$")) return OffsetDateTime.parse(s).toInstant();
            return LocalDateTime.parse(s).atZone(StubServer.BERLIN).toInstant();
        } catch (DateTimeParseException ex) {
            return null;
        }
    }

    /** Stores a pharmacy message at the order's next pos and pushes it to the app. */
    static Result post(StubServer.Order o, int type, JsonElement value, String what) {
        StubServer.Msg m;
        synchronized (StubServer.LOCK) {
            m = o.add(StubServer.FROM_PHARMACY, type, value);
        }
        int pushed = StubServer.push(o, m);
        JsonObject j = new JsonObject();
        j.addProperty("orderId", o.id);
        j.addProperty("pos", m.pos);
        j.addProperty("messageId", m.id);
        j.addProperty("message", what);
        j.addProperty("pushedTo", pushed);
        return new Result(200, j.toString());
    }

    // ---- localhost HTTP endpoint ----

    static void start(InetAddress address, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(address, port), 20);
        server.createContext("/", Pharmacy::handle);
        server.setExecutor(Executors.newFixedThreadPool(2));
        server.start();
    }

    static void handle(HttpExchange ex) throws IOException {
        String cmd = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        Map<String, String> args = new HashMap<>(Web.query(ex.getRequestURI().getRawQuery()));
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase(Locale.ROOT);
        if (body.length > 0 && type.startsWith("application/x-www-form-urlencoded"))
            args.putAll(Web.query(new String(body, StandardCharsets.UTF_8)));
        Result r = ex.getRequestMethod().matches("GET|POST") ? exec(cmd, args) : error(405, "GET or POST");
        byte[] data = (r.text + "\n").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(r.status, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
        StubServer.log("[pharmacy] " + cmd + " " + args.getOrDefault("orderId", "") + " -> " + r.status);
    }
}
