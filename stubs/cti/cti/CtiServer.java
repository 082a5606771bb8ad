// Stand-in for the phone system's CTI server (cti.php), for tests and tries only: not the real server.
package cti;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Serves the requests the app sends (cti.php?function=..., /api/?was=..., /fav.xml) over HTTPS on
 * 127.0.0.1, with the key in the PKCS12 file named by the system property cti.keystore (password changeit).
 * Its state lives in memory, seeded from cti-seed.xml beside this class; set_/add_/delete_ functions change
 * it, and every accepted request is kept for read-back. Run by hand: java cti.CtiServer [port].
 */
public class CtiServer {

    /** Per block: the item tag, then the attributes in the order the app's first-match parsing needs. */
    static final Map<String, String[]> FORMATS = new HashMap<>();
    static {
        for (String f : new String[]{"calls call id start end src dst billsec pickup outgoing_user has_note note uid ins mod db",
                "tasklist call id start end src dst billsec pickup outgoing_user has_note note uid ins mod db",
                "bg g i n", "buddylist buddy id user nick number group", "bs s i s b t m pi",
                "diversions diversion number route store_vm email dp_overwrite vm_greeting timeout",
                "override_controls override_control id name active", "announcements announcement id name",
                "settings d n v", "ps p s i", "contacts contact firstname surname company number office mobile",
                "avatars avatar id csum clear data", "token_info token uid s"}) {
            String[] w = f.split(" ", 2);
            FORMATS.put(w[0], w[1].split(" "));
        }
    }
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    private final HttpsServer server;
    private final Map<String, List<Map<String, String>>> data = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final List<Map<String, String>> received = new ArrayList<>();
    private String user, password, contactTs;
    private String tls = "0", certificates = "<no_tls/>";
    private volatile boolean chunked;

    /** Starts the stand-in on 127.0.0.1 at the given port (0: any free one). */
    public static CtiServer start(int port) throws Exception {
        return new CtiServer(port);
    }

    private CtiServer(int port) throws Exception {
        seed(CtiServer.class.getResourceAsStream("cti-seed.xml"));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("cti.keystore"))) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // get_cert hands out this server's own certificate as the CA and as the client's, with its key
        Base64.Encoder pem = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII));
        String crt = "-----BEGIN CERTIFICATE-----\n" + pem.encodeToString(ks.getCertificate("cti").getEncoded()) + "\n-----END CERTIFICATE-----\n";
        certificates = "<ca_crt>" + crt + "</ca_crt><client_crt>" + crt + "</client_crt><client_key>-----BEGIN PRIVATE KEY-----\n"
                + pem.encodeToString(ks.getKey("cti", "changeit".toCharArray()).getEncoded()) + "\n-----END PRIVATE KEY-----\n</client_key>";
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The app's host setting for this server. */
    public String host() {
        return "localhost:" + port();
    }

    /** Whether the server offers TLS for SIP (has_tls), and so certificates through get_cert. */
    public synchronized void setTls(boolean on) {
        tls = on ? "1" : "0";
    }

    /** A new password for the user, as when it is changed on the phone system. */
    public synchronized void setPassword(String password) {
        this.password = password;
    }

    /** Whether replies go out chunked, without a Content-Length. */
    public void setChunked(boolean on) {
        chunked = on;
    }

    public void stop() {
        server.stop(0);
    }

    /** The parameters of each accepted cti.php request with this function, oldest first. */
    public synchronized List<Map<String, String>> received(String function) {
        List<Map<String, String>> r = new ArrayList<>();
        for (Map<String, String> q : received) if (function.equals(q.get("function"))) r.add(q);
        return r;
    }

    /** The live items of a block (calls, tasklist, buddylist, diversions, override_controls, ps, token_info, ...). */
    public synchronized List<Map<String, String>> items(String block) {
        return data.get(block);
    }

    private void seed(InputStream in) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        user = root.getAttribute("user");
        password = root.getAttribute("password");
        contactTs = root.getAttribute("contact_ts");
        for (Node b = root.getFirstChild(); b != null; b = b.getNextSibling()) {
            if (!(b instanceof Element)) continue;
            List<Map<String, String>> list = new ArrayList<>();
            data.put(b.getNodeName(), list);
            for (Node e = b.getFirstChild(); e != null; e = e.getNextSibling()) {
                if (!(e instanceof Element)) continue;
                Map<String, String> m = new LinkedHashMap<>();
                NamedNodeMap a = e.getAttributes();
                for (int i = 0; i < a.getLength(); i++) m.put(a.item(i).getNodeName(), a.item(i).getNodeValue());
                if (m.containsKey("ago")) {
                    LocalDateTime start = LocalDateTime.now().minusMinutes(Long.parseLong(m.remove("ago")));
                    LocalDateTime end = start.plusSeconds(Long.parseLong(m.get("billsec")));
                    m.put("start", start.format(DATE));
                    m.put("end", end.format(DATE));
                    m.put("ins", Long.toString(end.atZone(ZoneId.systemDefault()).toEpochSecond()));
                    m.putIfAbsent("has_note", "0");
                }
                if (m.containsKey("name") && e.getNodeName().equals("g")) m.put("n", b64(m.remove("name")));
                if (m.containsKey("info")) m.put(e.getNodeName().equals("p") ? "i" : "pi", b64(m.remove("info")));
                if (m.containsKey("data")) { m.put("csum", md5(m.get("data"))); m.put("clear", "0"); }
                list.add(m);
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) q.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        String path = ex.getRequestURI().getPath(), body = null;
        synchronized (this) {
            if (path.equals("/cti.php")) body = cti(q);
            else if (path.equals("/api/")) body = lookup(q.get("was"));
            else if (path.equals("/fav.xml")) body = "<root></root>";
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        if (path.equals("/cti.php")) {
            out = Base64.getEncoder().encode(out);
            ex.getResponseHeaders().set("Content-Transfer-Encoding", "base64");
        }
        ex.sendResponseHeaders(200, chunked ? 0 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    /** Checks the session and the password hash, then answers the function after the session block. */
    private String cti(Map<String, String> q) {
        String sid = q.get("sid"), ts = sessions.get(sid);
        if (ts == null || !user.equals(q.get("authUser")) || !md5(password + ts).equals(q.get("authPassword"))) {
            sid = UUID.randomUUID().toString();
            ts = Long.toString(System.currentTimeMillis() / 1000);
            sessions.put(sid, ts);
            return "<sessionData>Timestamp: <" + ts + "> Session: <" + sid + "><sessionData/>HTTP/1.1 401 Authentication Required";
        }
        received.add(q);
        return "<sessionData>Timestamp: <" + ts + "> Session: <" + sid + "><sessionData/>" + reply(q.getOrDefault("function", ""), q);
    }

    private String reply(String function, Map<String, String> q) {
        String now = Long.toString(System.currentTimeMillis() / 1000);
        switch (function) {
            case "get_mobile_data":
                return calls(q) + block("buddylist", m -> true) + block("bg", m -> true) + states() + block("diversions", m -> true)
                        + block("override_controls", m -> true) + block("announcements", m -> true) + block("settings", m -> true)
                        + block("ps", m -> true) + "<has_tls>" + tls + "</has_tls><contact_ts>" + contactTs + "</contact_ts>";
            case "get_log_by_subscription":
                return calls(q);
            case "get_call_tasklist":
                return block("tasklist", m -> true);
            case "delete_call_task":
                return data.get("tasklist").remove(find("tasklist", "id", q.get("call_id"))) ? "1" : "0";
            case "get_diversion_new2":
                return block("diversions", m -> true) + block("announcements", m -> true);
            case "set_diversion_new2": {
                Map<String, String> d = find("diversions", "number", q.get("number"));
                if (d.isEmpty()) {
                    data.get("diversions").add(d);
                    d.put("number", q.get("number"));
                    d.put("store_vm", "0");
                }
                for (String k : new String[]{"route", "email", "dp_overwrite", "vm_greeting", "timeout"}) d.put(k, q.getOrDefault(k, ""));
                return "1";
            }
            case "get_override_controls":
                return block("override_controls", m -> true);
            case "set_override_control":
                find("override_controls", "id", q.get("dpid")).put("active", q.get("newval"));
                return "1";
            case "get_online_states":
                return states();
            case "get_presence_info":
                return block("ps", m -> true);
            case "get_settings":
                return block("settings", m -> true);
            case "set_presence": {
                // the own presence is also the own buddy's state
                Map<String, String> p = data.get("ps").get(0), me = find("buddylist", "user", user);
                if (q.containsKey("new_state")) { p.put("s", q.get("new_state")); me.put("b", q.get("new_state")); }
                if (q.containsKey("new_info")) { p.put("i", b64(q.get("new_info"))); me.put("pi", b64(q.get("new_info"))); }
                return "1";
            }
            case "get_token_info":
                return block("token_info", m -> true);
            case "set_token_id": {
                Map<String, String> t = find("token_info", "uid", q.get("uid"));
                if (t.isEmpty()) data.get("token_info").add(t);
                t.put("uid", q.get("uid"));
                t.put("s", "1");
                t.put("token", q.get("token"));
                return "1";
            }
            case "set_token_active":
                find("token_info", "uid", q.get("uid")).put("s", q.get("newstate"));
                return "1";
            case "cancel_pickup":
                return "1";
            case "get_contact_ts":
                return "<contact_ts>" + contactTs + "</contact_ts>";
            case "get_contacts":
                return block("contacts", m -> true) + "<contact_ts>" + contactTs + "</contact_ts>"
                        + ("1".equals(q.get("want_ts")) ? "<synced_contact_ts>" + contactTs + "</synced_contact_ts>" : "");
            case "add_note_by_uid": {
                Map<String, String> c = find("calls", "uid", q.get("uid"));
                if (c.isEmpty()) c = find("tasklist", "uid", q.get("uid"));
                if (c.isEmpty()) return "0";
                String text = new String(Base64.getMimeDecoder().decode(q.getOrDefault("text", "")), StandardCharsets.UTF_8);
                c.put("has_note", text.isEmpty() ? "0" : "1");
                c.put("note", text);
                c.put("mod", now);
                return "1";
            }
            case "get_cert":
                return tls.equals("1") ? certificates : "<no_tls/>";
            case "get_avatar": {
                List<String> ids = List.of(q.getOrDefault("avatar_ids", "").split(","));
                return block("avatars", m -> ids.contains(m.get("id")) && !m.get("csum").equals(q.get("csum")));
            }
            default:
                return "";
        }
    }

    /** The calls that started between the request's from and till (yyyyMMddHHmmss). */
    private String calls(Map<String, String> q) {
        String from = q.getOrDefault("from", ""), till = q.getOrDefault("till", "99999999999999");
        return block("calls", m -> m.get("start").compareTo(from) >= 0 && m.get("start").compareTo(till) <= 0);
    }

    /** The buddies' states, stamped with the current time. */
    private String states() {
        String t = Long.toString(System.currentTimeMillis() / 1000);
        List<Map<String, String>> states = new ArrayList<>();
        for (Map<String, String> b : data.get("buddylist")) {
            Map<String, String> s = new HashMap<>(b);
            s.put("i", b.getOrDefault("id", ""));
            s.put("t", t);
            states.add(s);
        }
        data.put("bs", states);
        return block("bs", m -> true);
    }

    private String block(String name, Predicate<Map<String, String>> keep) {
        String[] f = FORMATS.get(name);
        StringBuilder sb = new StringBuilder("<" + name + ">");
        for (Map<String, String> m : data.get(name)) {
            if (!keep.test(m)) continue;
            sb.append('<').append(f[0]);
            for (int i = 1; i < f.length; i++) sb.append(' ').append(f[i]).append("=\"").append(m.getOrDefault(f[i], "").replace("&", "&amp;")).append('"');
            sb.append("/>");
        }
        return sb.append("</").append(name).append('>').toString();
    }

    /** The first item of the block whose key has the value, else a new empty map. */
    private Map<String, String> find(String block, String key, String value) {
        for (Map<String, String> m : data.get(block)) if (m.get(key) != null && m.get(key).equals(value)) return m;
        return new LinkedHashMap<>();
    }

    /** Reverse lookup (/api/?was=number): the contact's or buddy's name, plain text without a session. */
    private String lookup(String number) {
        String name = null;
        for (Map<String, String> c : data.get("contacts"))
            if (List.of(c.get("number"), c.get("office"), c.get("mobile")).contains(number)) name = (c.get("surname") + " " + c.get("firstname")).trim();
        for (Map<String, String> b : data.get("buddylist")) if (b.get("number").equals(number)) name = b.get("nick");
        return "<feed>" + (name == null ? "" : "<entry><title type=\"text\">" + name.replace("&", "&amp;") + "</title></entry>") + "</feed>";
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /** md5 of the UTF-8 bytes, as 32 hex digits. */
    static String md5(String s) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        CtiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.host());
    }
}
