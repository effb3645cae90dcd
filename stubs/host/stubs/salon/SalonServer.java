/*
 * Loads seed.json into insertion-ordered in-memory maps of stores, personnel, transactions and
 * images, with each seed image drawn as a solid-colour JPEG, then serves HTTPS on the loopback
 * address with a key from a PKCS12 key store that keytool creates if the file is missing. Each
 * request is first checked for an HMAC bearer token; a request that fails the check gets 401 with
 * an empty body. Routing runs under a lock on the server. A null result becomes 404, and an
 * IllegalArgumentException or JSON error becomes 400. Byte results go out as image/jpeg and all
 * other results as JSON. New persons, transactions and uploaded images all take their ids from one
 * counter that starts at 1000, so new ids never collide across the three maps.
 */
package stubs.salon;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the salon web back end that com.torrilor.hairapp.util.PersonnelApi talks to (its
 * header lists the paths): stores, personnel (type 1 customers, type 2 stylists), transactions with
 * their services, and uploaded images, kept in memory and seeded from seed.json beside this file.
 * HTTPS on 127.0.0.1 with a self-signed certificate for 127.0.0.1/localhost, made with the JDK's
 * keytool when missing in the PKCS12 file named by javax.net.ssl.trustStore (password changeit),
 * which is also how the app's JVM trusts it. Every request must carry PersonnelApi's bearer token.
 * Standalone (port 8443):
 *   mvn -B -ntp -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.salon.SalonServer
 */
public class SalonServer implements Closeable {
    static final String CLIENT_KEY = "com.lghnh.colorformulator";
    static final String SEED = "stubs/host/stubs/salon/seed.json";

    final Map<Integer, JSONObject> stores = new LinkedHashMap<>();
    final Map<Integer, JSONObject> personnel = new LinkedHashMap<>();
    final Map<Integer, JSONObject> transactions = new LinkedHashMap<>();
    final Map<Integer, byte[]> images = new HashMap<>();
    int nextId = 1000;
    final HttpsServer server;

    /** port 0 takes a free port. */
    public SalonServer(int port) throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8));
        for (JSONObject s : list(seed.getJSONArray("STORES"))) stores.put(s.getInt("PK_STORE_ID"), s);
        for (JSONObject i : list(seed.getJSONArray("IMAGES"))) {
            BufferedImage img = new BufferedImage(i.getInt("WIDTH"), i.getInt("HEIGHT"), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(Integer.parseInt(i.getString("RGB"), 16)));
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            images.put(i.getInt("PK_PERSONNEL_FILE_ID"), jpeg(img));
        }
        for (JSONObject p : list(seed.getJSONArray("PERSONNEL"))) person(p);
        for (JSONObject t : list(seed.getJSONArray("TRANSACTIONS"))) transactions.put(t.getInt("PK_TRANSACTION_ID"), t);

        SSLContext ssl = SSLContext.getInstance("TLS");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore(), "changeit".toCharArray());
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** The PKCS12 file the app's JVM trusts; made with keytool (EC key, SAN 127.0.0.1/localhost) when missing. */
    static synchronized KeyStore keyStore() throws Exception {
        File file = new File(System.getProperty("javax.net.ssl.trustStore", "target/stub-tls/salon.p12"));
        if (!file.isFile()) {
            file.getAbsoluteFile().getParentFile().mkdirs();
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "salon", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "3650",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                    "-keystore", file.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                    .inheritIO().start();
            if (p.waitFor() != 0) throw new IllegalStateException("keytool failed for " + file);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, "changeit".toCharArray());
        }
        return ks;
    }

    void handle(HttpExchange ex) {
        try (HttpExchange e = ex) {
            byte[] body = e.getRequestBody().readAllBytes();
            Object result;
            int code = 200;
            if (!authorized(e.getRequestHeaders().getFirst("Authorization"))) {
                result = null;
                code = 401;
            } else {
                Map<String, String> q = new HashMap<>();
                String raw = e.getRequestURI().getRawQuery();
                for (String kv : raw == null ? new String[0] : raw.split("&")) {
                    String[] p = kv.split("=", 2);
                    q.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
                }
                String[] path = e.getRequestURI().getPath().replaceFirst("^/api/", "").split("/");
                try {
                    synchronized (this) {
                        result = route(e.getRequestMethod(), path, q, body.length == 0 ? null
                                : new JSONObject(new String(body, StandardCharsets.UTF_8)));
                    }
                    code = result == null ? 404 : 200;
                } catch (IllegalArgumentException | org.json.JSONException bad) {
                    result = null;
                    code = 400;
                }
            }
            byte[] out = result == null ? new byte[0] : result instanceof byte[] ? (byte[]) result
                    : result.toString().getBytes(StandardCharsets.UTF_8);
            e.getResponseHeaders().set("Content-Type", result instanceof byte[] ? "image/jpeg" : "application/json; charset=utf-8");
            e.getResponseHeaders().set("length", "" + out.length);
            e.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
            if (out.length > 0) e.getResponseBody().write(out);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /** "bearer <seconds>:<HMAC-SHA256(CLIENT_KEY, seconds) in hex>", as PersonnelApi.createAuthToken makes it. */
    static boolean authorized(String header) throws Exception {
        if (header == null || !header.toLowerCase(Locale.ROOT).startsWith("bearer ")) return false;
        String[] t = header.substring(7).trim().split(":");
        if (t.length != 2) return false;
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(CLIENT_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(t[0].getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02X", b));
        return hex.toString().equalsIgnoreCase(t[1]);
    }

    /** The answer (JSONObject, JSONArray or image bytes), or null for 404. */
    Object route(String method, String[] p, Map<String, String> q, JSONObject body) throws Exception {
        String what = method + " " + p[0] + (p.length > 1 ? "/{}" : "") + (p.length > 2 ? "/" + p[2] : "");
        int id = p.length > 1 ? Integer.parseInt(p[1]) : 0;
        switch (p.length > 3 ? "" : what) {
            case "GET ping":
                return new JSONObject();
            case "GET stores/{}": {
                JSONObject s = stores.get(id);
                return s == null ? null : new JSONObject(s.toString()).put("ADMIN_PASSWORD", null);
            }
            case "POST stores/{}/authenticate": {
                JSONObject s = stores.get(id);
                return s != null && s.getString("ADMIN_PASSWORD").equals(body.optString("PASSWORD")) ? new JSONObject() : null;
            }
            case "GET stores/{}/personnel": {
                JSONArray a = new JSONArray();
                for (JSONObject x : personnel.values()) {
                    if (x.getInt("FK_STORE_ID") == id && (!q.containsKey("type")
                            || x.getInt("FK_PERSONNEL_TYPE_ID") == Integer.parseInt(q.get("type")))) a.put(x);
                }
                return a;
            }
            case "POST personnel":
                return savePerson(body);
            case "DELETE personnel/{}":
                return personnel.remove(id) == null ? null : new JSONObject();
            case "GET images/{}": {
                byte[] bytes = images.get(id);
                if (bytes == null || !q.containsKey("w")) return bytes;
                BufferedImage src = ImageIO.read(new ByteArrayInputStream(bytes));
                double k = Math.min(Double.parseDouble(q.get("w")) / src.getWidth(), Double.parseDouble(q.get("h")) / src.getHeight());
                BufferedImage img = new BufferedImage(Math.max(1, (int) (src.getWidth() * k)), Math.max(1, (int) (src.getHeight() * k)), BufferedImage.TYPE_INT_RGB);
                img.createGraphics().drawImage(src, 0, 0, img.getWidth(), img.getHeight(), null);
                return jpeg(img);
            }
            case "GET stores/{}/transactions":
            case "GET transactions": {
                List<JSONObject> a = new ArrayList<>();
                for (JSONObject t : transactions.values()) {
                    boolean match = p.length == 1 ? untact(t, q.get("untact")) : t.getInt("FK_STORE_ID") == id
                            && (!q.containsKey("customer") || t.getInt("FK_CUSTOMER_ID") == Integer.parseInt(q.get("customer")));
                    if (match) a.add(0, transaction(t)); // newest first
                }
                return new JSONArray(a);
            }
            case "GET transactions/{}/services": {
                JSONObject t = transactions.get(id);
                return t == null ? null : t.getJSONArray("TRANSACTIONSERVICES");
            }
            case "POST transactions": {
                JSONObject t = new JSONObject(body.toString());
                if (t.getInt("FK_STORE_ID") <= 0 || t.getJSONArray("TRANSACTIONSERVICES").length() == 0) throw new IllegalArgumentException();
                int fileId = t.has("IMAGE") ? addImage(t.remove("IMAGE")) : 0;
                t.put("PK_TRANSACTION_ID", nextId++).put("FK_PERSONNEL_FILE_ID", fileId)
                        .put("SERVICE_DATE", now()).put("MODIFIED_DATE", now()).put("DISPENSE_DATETIME", "");
                transactions.put(t.getInt("PK_TRANSACTION_ID"), t);
                JSONObject customer = personnel.get(t.getInt("FK_CUSTOMER_ID"));
                if (customer != null && fileId > 0) customer.put("FK_PERSONNEL_FILE_ID", fileId).put("MODIFIED_DATE", now());
                return transaction(t);
            }
            case "DELETE transactions/{}":
                return transactions.remove(id) == null ? null : new JSONObject();
            default:
                return null;
        }
    }

    /** Adds (PK_PERSONNEL_ID <= 0) or updates a person; IMAGE becomes a new file id. Answers the saved person. */
    JSONObject savePerson(JSONObject in) throws Exception {
        int id = in.optInt("PK_PERSONNEL_ID", -1);
        if (id > 0 && !personnel.containsKey(id)) return null;
        if (in.optString("FIRST_NAME").isEmpty() || in.optInt("FK_STORE_ID") <= 0) throw new IllegalArgumentException();
        JSONObject p = id > 0 ? personnel.get(id) : new JSONObject().put("PK_PERSONNEL_ID", nextId++);
        for (Iterator<String> k = in.keys(); k.hasNext();) {
            String key = k.next();
            if (!key.equals("PK_PERSONNEL_ID") && !key.equals("IMAGE")) p.put(key, in.get(key));
        }
        if (in.has("IMAGE")) p.put("FK_PERSONNEL_FILE_ID", addImage(in.get("IMAGE")));
        return person(p.put("MODIFIED_DATE", now()));
    }

    /** Keeps a person with every field Personnel.parse reads. */
    JSONObject person(JSONObject p) throws Exception {
        for (String key : new String[] {"LAST_NAME", "PHONE", "BIRTH_DATE", "ADDRESS_1", "ADDRESS_2", "CITY", "ZIP_CODE", "EMAIL", "LICENSE_NUMBER"}) {
            if (!p.has(key)) p.put(key, "");
        }
        for (String key : new String[] {"FK_GENDER_ID", "FK_STATE_ID", "FK_PERSONNEL_FILE_ID"}) {
            if (!p.has(key)) p.put(key, 0);
        }
        p.put("PERSONNEL_TYPE", p.getInt("FK_PERSONNEL_TYPE_ID") == 2 ? "STYLIST" : "CUSTOMER");
        personnel.put(p.getInt("PK_PERSONNEL_ID"), p);
        return p;
    }

    int addImage(Object base64) {
        images.put(nextId, Base64.getDecoder().decode(base64.toString()));
        return nextId++;
    }

    /** The untact code is the first and last 3 characters of a service's MIXER_TRANSACTION_ID. */
    static boolean untact(JSONObject t, String code) throws Exception {
        for (JSONObject s : list(t.getJSONArray("TRANSACTIONSERVICES"))) {
            String m = s.getString("MIXER_TRANSACTION_ID");
            if (code != null && m.length() >= 6 && (m.substring(0, 3) + m.substring(m.length() - 3)).equalsIgnoreCase(code)) return true;
        }
        return false;
    }

    /** A stored transaction as the app reads it: STYLIST_NAME, TRANSACTIONSERVICES.TRANSACTIONSERVICE (object for one, array for more). */
    JSONObject transaction(JSONObject t) throws Exception {
        JSONArray services = t.getJSONArray("TRANSACTIONSERVICES");
        JSONObject stylist = personnel.get(t.optInt("FK_STYLIST_ID"));
        return new JSONObject(t.toString())
                .put("STYLIST_NAME", stylist == null ? "" : (stylist.getString("FIRST_NAME") + " " + stylist.getString("LAST_NAME")).trim())
                .put("TRANSACTIONSERVICES", new JSONObject().put("TRANSACTIONSERVICE", services.length() == 1 ? services.get(0) : services));
    }

    /** The server's clock is at UTC-5, as the app reads it. */
    static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT-05:00"));
        return format.format(new Date());
    }

    static byte[] jpeg(BufferedImage img) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    static List<JSONObject> list(JSONArray a) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
        return l;
    }

    public static void main(String[] args) throws Exception {
        SalonServer s = new SalonServer(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("Salon server stand-in on https://127.0.0.1:" + s.getPort() + " (set the app's ACCESS_URL to 127.0.0.1:"
                + s.getPort() + "; trust store " + new File(System.getProperty("javax.net.ssl.trustStore", "target/stub-tls/salon.p12")).getAbsolutePath() + ")");
    }
}
