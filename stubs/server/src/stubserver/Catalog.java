// Stand-in for the app's backend server: the catalogue side of it. Reads stubs/server/data.json
// (settings, pharmacies with their key pairs, cities, products, product of the month,
// e-prescriptions) and answers the look-ups the real backend's database would: pharmacy JSON as
// PharmacyInfo.setFromJson reads it, pharmacy search by text / place / location, branches,
// products by PZN / EAN / name, and e-prescription XML as EPrescription.loadFromXML reads it.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class Catalog {
    static final double CITY_RADIUS_M = 40_000, LOCATION_RADIUS_M = 50_000;
    static final int MAX_RESULTS = 30;

    final JsonObject settings, productOfMonth;
    final List<JsonObject> pharmacies = new ArrayList<>(), cities = new ArrayList<>(),
            products = new ArrayList<>(), prescriptions = new ArrayList<>();
    final String baseUrl;

    Catalog(Path file, String baseUrl) throws IOException {
        this.baseUrl = baseUrl;
        JsonObject root;
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(r).getAsJsonObject();
        }
        settings = obj(root, "settings") != null ? obj(root, "settings") : new JsonObject();
        productOfMonth = obj(root, "productOfMonth");
        fill(pharmacies, root, "pharmacies");
        fill(cities, root, "cities");
        fill(products, root, "products");
        fill(prescriptions, root, "ePrescriptions");
    }

    private static void fill(List<JsonObject> list, JsonObject root, String key) {
        JsonArray a = root.getAsJsonArray(key);
        if (a != null) for (JsonElement e : a) list.add(e.getAsJsonObject());
    }

    // ---- small JSON helpers, shared by the other files ----

    static JsonObject obj(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    static JsonArray arr(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : null;
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    static Integer num(JsonObject o, String k) {
        String s = str(o, k);
        if (s == null) return null;
        try {
            return Integer.valueOf(s.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    static Double dbl(JsonObject o, String k) {
        String s = str(o, k);
        if (s == null) return null;
        try {
            return Double.valueOf(s.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    static Boolean bool(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        if (e == null || !e.isJsonPrimitive()) return null;
        JsonPrimitive p = e.getAsJsonPrimitive();
        return p.isBoolean() ? p.getAsBoolean() : "true".equalsIgnoreCase(p.getAsString()) || "1".equals(p.getAsString());
    }

    static int intOr(JsonObject o, String k, int def) {
        Integer v = num(o, k);
        return v == null ? def : v;
    }

    String fileUrl(String name) {
        return name == null || name.isEmpty() ? "" : baseUrl + "/files/" + name;
    }

    // ---- pharmacies ----

    JsonObject pharmacy(int id) {
        for (JsonObject p : pharmacies) if (intOr(p, "pharmacyId", -1) == id) return p;
        return null;
    }

    JsonObject pharmacyByIdf(String idf) {
        for (JsonObject p : pharmacies) if (idf.trim().equalsIgnoreCase(str(p, "idf"))) return p;
        return null;
    }

    static boolean orderable(JsonObject p) {
        return intOr(p, "active", 0) == 1 && intOr(p, "deleted", 0) == 0;
    }

    /** Listed in searches: orderable, and for the LINDA app (type 2) only LINDA pharmacies. */
    static boolean listed(JsonObject p, int pharmacyType) {
        return orderable(p) && (pharmacyType != 2 || intOr(p, "linda", 0) == 1);
    }

    /** The pharmacy as the app reads it: no key pair, image names turned into URLs, an optional distance. */
    JsonObject pharmacyJson(JsonObject p, Double lat, Double lon) {
        JsonObject j = p.deepCopy();
        j.remove("rsa");
        j.addProperty("finderIcon", fileUrl(str(p, "finderIcon")));
        JsonObject images = obj(j, "images");
        if (images != null)
            for (Map.Entry<String, JsonElement> e : images.entrySet())
                e.setValue(new JsonPrimitive(fileUrl(e.getValue().getAsString())));
        if (lat != null && lon != null) j.addProperty("distance", distance(p, lat, lon));
        return j;
    }

    static int distance(JsonObject p, double lat, double lon) {
        Double plat = dbl(p, "latitude"), plon = dbl(p, "longitude");
        if (plat == null || plon == null) return Integer.MAX_VALUE;
        double r = 6_371_000, dLat = Math.toRadians(plat - lat), dLon = Math.toRadians(plon - lon);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(plat)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return (int) Math.round(2 * r * Math.asin(Math.min(1, Math.sqrt(a))));
    }

    private JsonArray near(List<JsonObject> candidates, double lat, double lon, double radius) {
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject p : candidates) if (distance(p, lat, lon) <= radius) hits.add(p);
        hits.sort(Comparator.comparingInt(p -> distance(p, lat, lon)));
        JsonArray out = new JsonArray();
        for (JsonObject p : hits.subList(0, Math.min(MAX_RESULTS, hits.size()))) out.add(pharmacyJson(p, lat, lon));
        return out;
    }

    JsonObject city(int geoId) {
        for (JsonObject c : cities) if (intOr(c, "geoId", -1) == geoId) return c;
        return null;
    }

    /** getPharmaciesV2: by geoId, by search text (city names first, then name/street/zip/city), or by location. */
    JsonObject searchPharmacies(JsonObject req) {
        int type = intOr(req, "pharmacyType", 0);
        List<JsonObject> candidates = new ArrayList<>();
        for (JsonObject p : pharmacies) if (listed(p, type)) candidates.add(p);
        JsonObject out = new JsonObject();

        Integer geoId = num(req, "geoId");
        String text = str(req, "searchString");
        JsonObject loc = obj(req, "location");
        if (geoId != null) {
            JsonObject c = city(geoId);
            if (c == null) throw new StubServer.Fail(StubServer.E_NOT_FOUND);
            out.add("pharmacies", near(candidates, dbl(c, "latitude"), dbl(c, "longitude"), CITY_RADIUS_M));
        } else if (text != null && !text.trim().isEmpty()) {
            String s = text.trim().toLowerCase(Locale.GERMAN);
            List<JsonObject> places = new ArrayList<>();
            for (JsonObject c : cities) {
                String name = str(c, "city").toLowerCase(Locale.GERMAN);
                if (name.equals(s) || (s.length() >= 3 && name.startsWith(s))) places.add(c);
            }
            if (places.size() > 1 && Boolean.TRUE.equals(bool(req, "withProposalList"))) {
                JsonArray list = new JsonArray();
                for (JsonObject c : places) {
                    JsonObject e = new JsonObject();
                    e.addProperty("city", str(c, "city"));
                    e.addProperty("state", str(c, "state"));
                    e.addProperty("geoId", intOr(c, "geoId", 0));
                    list.add(e);
                }
                out.add("cityProposedList", list);
            } else if (places.size() == 1) {
                JsonObject c = places.get(0);
                out.add("pharmacies", near(candidates, dbl(c, "latitude"), dbl(c, "longitude"), CITY_RADIUS_M));
            } else {
                JsonArray list = new JsonArray();
                for (JsonObject p : candidates) {
                    boolean hit = String.valueOf(str(p, "zip")).startsWith(s);
                    for (String k : new String[] {"name", "street", "city"})
                        hit |= String.valueOf(str(p, k)).toLowerCase(Locale.GERMAN).contains(s);
                    if (hit && list.size() < MAX_RESULTS) list.add(pharmacyJson(p, null, null));
                }
                out.add("pharmacies", list);
            }
        } else if (loc != null && dbl(loc, "latitude") != null && dbl(loc, "longitude") != null) {
            out.add("pharmacies", near(candidates, dbl(loc, "latitude"), dbl(loc, "longitude"), LOCATION_RADIUS_M));
        } else {
            throw new StubServer.Fail(StubServer.E_BAD_REQUEST);
        }
        return out;
    }

    /** The main pharmacy and its branches, for any member of the group. */
    List<JsonObject> branchGroup(JsonObject p) {
        JsonObject main = p;
        int id = intOr(p, "pharmacyId", -1);
        for (JsonObject q : pharmacies) {
            JsonArray b = arr(q, "branches");
            if (b != null) for (JsonElement e : b) if (e.getAsInt() == id) main = q;
        }
        List<JsonObject> group = new ArrayList<>();
        group.add(main);
        JsonArray b = arr(main, "branches");
        if (b != null) for (JsonElement e : b) {
            JsonObject q = pharmacy(e.getAsInt());
            if (q != null && q != main) group.add(q);
        }
        return group;
    }

    // ---- products ----

    JsonObject product(String pznOrEan) {
        if (pznOrEan == null) return null;
        String digits = pznOrEan.replaceAll("[^0-9]", "");
        if (digits.length() == 7) digits = "0" + digits; // old seven-digit PZN
        if (digits.isEmpty()) return null;
        for (JsonObject p : products)
            if (digits.equals(str(p, "pzn")) || digits.equals(str(p, "ean"))) return p;
        return null;
    }

    List<JsonObject> searchProducts(String text) {
        String s = text.trim().toLowerCase(Locale.GERMAN);
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject p : products) {
            if (s.isEmpty()) break;
            if (str(p, "name").toLowerCase(Locale.GERMAN).contains(s) || str(p, "pzn").startsWith(s) || str(p, "ean").startsWith(s))
                hits.add(p);
        }
        return hits.subList(0, Math.min(MAX_RESULTS, hits.size()));
    }

    /** Six URLs: large, medium and small, each from two sources (the app picks pairs by index). */
    JsonArray pictureUrls(JsonObject product) {
        JsonArray a = new JsonArray();
        String pic = str(product, "picture");
        if (pic == null || pic.isEmpty()) return a;
        for (String size : new String[] {"large", "medium", "small"})
            for (int src = 1; src <= 2; src++) a.add(fileUrl(pic) + "?size=" + size + "&src=" + src);
        return a;
    }

    /** Availability value of a product at a pharmacy (2 = must be ordered when not stocked). */
    static int availability(JsonObject product, int pharmacyId) {
        return intOr(obj(product, "availability"), String.valueOf(pharmacyId), 2);
    }

    // ---- e-prescriptions ----

    JsonObject prescription(String id) {
        if (id == null) return null;
        for (JsonObject r : prescriptions) if (id.trim().equalsIgnoreCase(str(r, "RezeptId"))) return r;
        return null;
    }

    /** The prescription as XML: objects nest, arrays repeat their element, booleans read "true"/"false". */
    static String prescriptionXml(JsonObject rx) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb.append("<ERezept RezeptId=\"").append(esc(str(rx, "RezeptId"))).append("\">");
        for (Map.Entry<String, JsonElement> e : rx.entrySet())
            if (!e.getKey().equals("RezeptId")) xml(sb, e.getKey(), e.getValue());
        return sb.append("</ERezept>").toString();
    }

    private static void xml(StringBuilder sb, String name, JsonElement v) {
        if (v.isJsonArray()) {
            for (JsonElement e : v.getAsJsonArray()) xml(sb, name, e);
            return;
        }
        sb.append('<').append(name).append('>');
        if (v.isJsonObject()) for (Map.Entry<String, JsonElement> e : v.getAsJsonObject().entrySet()) xml(sb, e.getKey(), e.getValue());
        else if (!v.isJsonNull()) sb.append(esc(v.getAsString()));
        sb.append("</").append(name).append('>');
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
