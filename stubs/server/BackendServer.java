/*
 * Stand-in for the school's backend server (no registry serves it): a small JDK HTTP server that answers the
 * app's calls from the data in stubs/server/data.json, plus the payment-code WebSocket at /ws on the same port.
 * Start: java -cp <classes>:<gson> server.BackendServer [port] [data.json]; tests call start(port) and stop().
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BackendServer {
    /** The key the app's LoginController hands to CryptoUtils (DES/ECB/PKCS5Padding, Base64 text) */
    static final String DES_KEY = "YOUR_KEY";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final String LOOPBACK = "127.0.0.1";

    static String dataPath = "stubs/server/data.json";
    static JsonObject data;
    /** token -> sno of the tokens in force; tokens replaced by a later sign-in; codes issued -> owner */
    static final Map<String, String> tokens = new HashMap<>();
    static final Set<String> replaced = new HashSet<>();
    static final Map<String, Code> codes = new HashMap<>();
    /**
     * Maps a code an app has announced on /ws to that connection; pay() removes the entry, so each
     * result is pushed at most once.
     */
    static final Map<String, WsClient> shown = new HashMap<>();
    static final Set<WsClient> clients = new HashSet<>();
    static final List<String> feedback = new ArrayList<>();
    static long sequence;

    static ExecutorService pool;
    static HttpServer http;
    static ServerSocket front;
    static Thread acceptor;

    static class Code {
        final String sno;
        final JsonObject account;

        Code(String sno, JsonObject account) {
            this.sno = sno;
            this.account = account;
        }
    }

    static class Reply {
        final int status;
        final String type;
        final byte[] body;
        String location;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = 8089;
        for (String arg : args) {
            if (arg.matches("\\d+")) {
                port = Integer.parseInt(arg);
            } else {
                dataPath = arg;
            }
        }
        start(port);
        System.out.println("Backend stand-in on http://" + LOOPBACK + ":" + port + " (data " + dataPath + ")");
    }

    /**
     * Loads the data afresh and listens on the port: HTTP through an inner JDK server, WebSocket /ws directly.
     */
    public static synchronized void start(int port) throws IOException {
        stop();
        // Changes made while running, such as balances, history rows and new tokens, live only in
        // this parsed tree; nothing is written back to the file, so each start() drops them.
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataPath)), StandardCharsets.UTF_8))
                .getAsJsonObject();
        for (JsonElement u : data.getAsJsonArray("users")) {
            tokens.put(str(u, "token"), str(u, "sno"));
        }
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        InetAddress loopback = InetAddress.getByName(LOOPBACK);
        // The JDK server gets a free loopback port chosen by the system; clients reach it only
        // through the front socket on the given port, which forwards every connection that is not
        // a WebSocket upgrade.
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 50);
        http.createContext("/", BackendServer::exchange);
        http.setExecutor(pool);
        http.start();
        front = new ServerSocket();
        front.setReuseAddress(true);
        front.bind(new InetSocketAddress(loopback, port), 50);
        final ServerSocket listening = front;
        acceptor = new Thread(() -> {
            while (!listening.isClosed()) {
                try {
                    Socket socket = listening.accept();
                    pool.execute(() -> connection(socket));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "backend-stand-in-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static synchronized void stop() {
        close(front);
        try {
            if (acceptor != null) {
                acceptor.join(2000); // the port is free only once the thread has left accept()
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (http != null) {
            http.stop(0);
        }
        for (WsClient client : new ArrayList<>(clients)) {
            client.close();
        }
        if (pool != null) {
            pool.shutdownNow();
        }
        front = null;
        acceptor = null;
        http = null;
        pool = null;
        tokens.clear();
        replaced.clear();
        codes.clear();
        shown.clear();
        feedback.clear();
    }

    // ---- the port: a WebSocket upgrade is served here, any other connection is passed to the HTTP server

    static void connection(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int b;
            int last = 0;
            // last keeps the four most recent bytes, so 0x0d0a0d0a is CR LF CR LF; reading stops
            // just after it and leaves any request body in the socket for the pipe below.
            while (last != 0x0d0a0d0a && (b = in.read()) != -1) { // up to the blank line ending the head
                head.write(b);
                last = (last << 8) | b;
            }
            String text = new String(head.toByteArray(), StandardCharsets.ISO_8859_1);
            if (text.toLowerCase(Locale.ROOT).contains("upgrade: websocket")) {
                new WsClient(socket).serve(text);
                return;
            }
            // The head already read is written to the inner server first; then bytes flow both
            // ways, one pool thread each way, until either side closes and both sockets are shut.
            Socket inner = new Socket(LOOPBACK, http.getAddress().getPort());
            inner.getOutputStream().write(head.toByteArray());
            pool.execute(() -> pipe(inner, socket));
            pipe(socket, inner);
        } catch (IOException e) {
            close(socket);
        }
    }

    static void pipe(Socket from, Socket to) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // either side went away
        }
        close(from);
        close(to);
    }

    static void close(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    /** One app on /ws: keeps each code it sends as "(code)" and gets the result of a payment with that code. */
    static class WsClient {
        final Socket socket;

        WsClient(Socket socket) {
            this.socket = socket;
        }

        void serve(String request) throws IOException {
            String key = "";
            for (String line : request.split("\r\n")) {
                if (line.toLowerCase(Locale.ROOT).startsWith("sec-websocket-key:")) {
                    key = line.substring(18).trim();
                }
            }
            String accept = Base64.getEncoder().encodeToString(digest("SHA-1",
                    key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"));
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            InputStream in = socket.getInputStream();
            synchronized (BackendServer.class) {
                clients.add(this);
            }
            try {
                // Each frame is handled alone and continuation frames are not joined, so a code
                // registers only from a single text frame whose trimmed text is in parentheses;
                // close (8) is echoed before leaving, ping (9) gets pong (10), and other frames
                // get no answer.
                while (true) {
                    int b0 = in.read();
                    int b1 = in.read();
                    if (b0 < 0 || b1 < 0) {
                        break;
                    }
                    long length = b1 & 127;
                    int extra = length == 126 ? 2 : length == 127 ? 8 : 0;
                    if (extra > 0) {
                        length = 0;
                        for (int i = 0; i < extra; i++) {
                            length = (length << 8) | read(in);
                        }
                    }
                    byte[] mask = new byte[4];
                    if ((b1 & 128) != 0) {
                        for (int i = 0; i < 4; i++) {
                            mask[i] = (byte) read(in);
                        }
                    }
                    byte[] payload = new byte[(int) length];
                    for (int i = 0; i < payload.length; i++) {
                        payload[i] = (byte) (read(in) ^ mask[i % 4]);
                    }
                    int opcode = b0 & 15;
                    if (opcode == 8) {
                        frame(8, payload);
                        break;
                    } else if (opcode == 9) {
                        frame(10, payload);
                    } else if (opcode == 1) {
                        String text = new String(payload, StandardCharsets.UTF_8).trim();
                        if (text.startsWith("(") && text.endsWith(")")) {
                            synchronized (BackendServer.class) {
                                shown.put(text.substring(1, text.length() - 1), this);
                            }
                        }
                    }
                }
            } finally {
                close();
            }
        }

        static int read(InputStream in) throws IOException {
            int b = in.read();
            if (b < 0) {
                throw new IOException("closed");
            }
            return b;
        }

        synchronized boolean send(String text) {
            try {
                frame(1, text.getBytes(StandardCharsets.UTF_8));
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        synchronized void frame(int opcode, byte[] payload) throws IOException {
            ByteArrayOutputStream f = new ByteArrayOutputStream();
            f.write(128 | opcode);
            if (payload.length < 126) {
                f.write(payload.length);
            } else { // the results are short: 16-bit lengths suffice
                f.write(126);
                f.write(payload.length >> 8);
                f.write(payload.length & 255);
            }
            f.write(payload);
            socket.getOutputStream().write(f.toByteArray());
            socket.getOutputStream().flush();
        }

        void close() {
            synchronized (BackendServer.class) {
                shown.values().removeIf(c -> c == this);
                clients.remove(this);
            }
            BackendServer.close(socket);
        }
    }

    // ---- HTTP

    static void exchange(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Map<String, String> p = params(ex);
            String base = "http://" + ex.getRequestHeaders().getFirst("Host");
            synchronized (BackendServer.class) {
                reply = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), p, base);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = html(500, "Error", esc(String.valueOf(e)));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.location != null) {
            ex.getResponseHeaders().set("Location", reply.location);
        }
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            ex.getResponseBody().write(reply.body);
        }
        ex.close();
    }

    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        InputStream in = ex.getRequestBody();
        while ((n = in.read(buffer)) != -1) {
            body.write(buffer, 0, n);
        }
        String query = ex.getRequestURI().getRawQuery();
        for (String part : ((query == null ? "" : query) + "&" + body.toString("UTF-8")).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                p.put(dec(part.substring(0, eq)), dec(part.substring(eq + 1)));
            }
        }
        return p;
    }

    static Reply route(String method, String path, Map<String, String> p, String base) throws Exception {
        boolean post = method.equals("POST");
        if (path.startsWith("/api/")) {
            // A path such as /api/abc fails in parseInt, and exchange() turns the exception into a
            // 500 page.
            return json(api(Integer.parseInt(path.substring(5)), p, base), base);
        } else if (path.startsWith("/request/")) {
            return json(request(Integer.parseInt(path.substring(9)), p), base);
        } else if (path.equals("/pos/pay")) {
            return json(pay(p), base);
        } else if (path.equals("/Phone/Login") || path.equals("/Phone/ChangeLogin")) {
            return post && p.containsKey("password") ? login(path, p, base) : loginForm(path, p, "");
        } else if (path.equals("/Phone/Logout")) {
            tokens.remove(p.getOrDefault("cometicket", ""));
            return html(200, "Signed out", "<p>You have signed out.</p>");
        } else if (path.equals("/Phone/Answer")) {
            return answer(p, post);
        } else if (path.equals("/PPage/Account")) {
            return accountPage(p);
        } else if (path.equals("/PPage/Payment")) {
            return html(200, "Payment", "<p>Account " + esc(p.getOrDefault("account", "")) + " (" + esc(p.getOrDefault("sno", ""))
                    + ")</p><p>Pay: " + esc(dec(p.getOrDefault("content", ""))) + "</p>");
        } else if (path.equals("/PPage/Messages")) {
            return messagesPage(p);
        } else if (path.startsWith("/privacy/")) {
            JsonObject school = schoolBy("code", path.substring(9));
            return school == null ? html(404, "Not found", "<p>No such school.</p>")
                    : html(200, "Privacy policy", "<h3>" + esc(str(school, "name")) + "</h3><p>"
                    + esc(str(school, "privacy")) + "</p>");
        } else if (path.equals("/download/" + str(data.getAsJsonObject("version"), "apk"))) {
            return new Reply(200, "application/vnd.android.package-archive", apk());
        } else if (path.startsWith("/img/")) {
            return new Reply(200, "image/png", png(path.hashCode() & 0xffffff, 48));
        } else if (path.startsWith("/brameza2m")) {
            return html(200, "XuePay", "<p>" + (path.contains("login_cancled") ? "Cancelled." : "Signed in.") + "</p>");
        }
        return html(404, "Not found", "<p>" + esc(path) + "</p>");
    }

    // ---- /api/N: {"IsSucceed":..,"Msg":..,"Obj":..}

    static JsonObject api(int number, Map<String, String> p, String base) throws Exception {
        String token = p.getOrDefault("cometicket", "");
        String sno = p.getOrDefault("sno", "");
        JsonObject school = schoolBy("id", p.getOrDefault("schoolid", ""));
        // An empty or missing schoolid falls back to the first school in the data; an unknown
        // non-empty one leaves school null, which requests 61 and 43 answer with "unknown school".
        if (school == null && p.getOrDefault("schoolid", "").isEmpty()) {
            school = data.getAsJsonArray("schools").get(0).getAsJsonObject();
        }
        switch (number) {
            case 30: { // token check and user info
                JsonObject user = user(tokens.get(p.getOrDefault("token", "")));
                return user == null ? fail("token expired") : ok(pick(user, "SNO", "sno", "NAME", "name", "TEL", "phone",
                        "BMMC", "deptname", "DEPTCODE", "deptcode", "SEX", "sex", "ACCOUNT", "account"));
            }
            case 33: { // password check: passwd is the DES text of the password
                JsonObject user = user(sno);
                if (user == null || !sno.equals(tokens.get(token))) {
                    return fail("token expired");
                }
                String password = desDecrypt(p.getOrDefault("passwd", ""));
                return password.equals(str(user, "password")) ? ok(null) : fail("wrong password");
            }
            case 61: { // the school's features and links
                if (school == null) {
                    return fail("unknown school");
                }
                JsonObject obj = pick(school, "AUTH", "auth", "SHARECONTENT", "share", "TEL", "tel",
                        "COPYRIGHT", "copyright");
                obj.addProperty("DOWNURL", "/download/" + str(data.getAsJsonObject("version"), "apk"));
                obj.addProperty("CHANGELOGINURL", "/Phone/ChangeLogin");
                obj.addProperty("LOGOUTURL", "/Phone/Logout");
                obj.addProperty("ANSWERURL", "/Phone/Answer");
                obj.add("SEAS", school.get("seas"));
                JsonObject privacy = pick(school, "VERSION", "privacyVersion");
                privacy.addProperty("URL", "/privacy/" + str(school, "code"));
                obj.add("PRIVACYPOLICY", privacy);
                return ok(obj);
            }
            case 81: // popup adverts (category 10) and banners (82, category 11)
            case 82: {
                String category = p.getOrDefault("category", number == 82 ? "11" : "10");
                List<JsonObject> list = new ArrayList<>();
                for (JsonElement e : data.getAsJsonArray("adverts")) {
                    if (str(e, "CATEGORY").equals(category) && str(e, "STATE").equals("1")) {
                        list.add(e.getAsJsonObject());
                    }
                }
                list.sort((a, b) -> Integer.compare(a.get("ORDERNO").getAsInt(), b.get("ORDERNO").getAsInt()));
                return ok(GSON.toJsonTree(list));
            }
            case 43: { // the school's config and apps
                if (school == null) {
                    return fail("unknown school");
                }
                JsonObject config = school.getAsJsonObject("config").deepCopy();
                config.addProperty("schoolid", str(school, "id"));
                config.add("version", version(base));
                JsonObject obj = new JsonObject();
                obj.add("config", config);
                obj.add("apps", data.get("apps"));
                return ok(obj);
            }
            case 44: { // the latest version
                JsonObject version = version(base);
                int asked = Integer.parseInt(p.getOrDefault("versionCode", "0").isEmpty() ? "0" : p.get("versionCode"));
                JsonObject r = ok(version);
                r.addProperty("Msg", version.get("versionCode").getAsInt() > asked ? "new version" : "up to date");
                return r;
            }
            case 45: { // news, one page
                return ok(page(data.getAsJsonArray("messages"), p, 10));
            }
            case 48: { // reminder and new-message flag
                JsonObject obj = new JsonObject();
                obj.add("reminder", school == null ? null : school.get("reminder"));
                obj.addProperty("msgUrl", base + "/PPage/Messages?sno=" + enc(sno));
                boolean unread = false;
                for (JsonElement row : data.getAsJsonArray("history")) {
                    unread |= str(row, "SNO").equals(sno) && str(row, "LOOK").equals("0");
                }
                obj.addProperty("hasMessage", unread);
                return ok(obj);
            }
            default:
                break;
        }
        // the user's own data: the token must be in force and be the sno's
        int refused = !tokens.containsKey(token) ? (replaced.contains(token) ? 50004 : 50003)
                : tokens.get(token).equals(sno) ? 0 : 50003;
        if (refused != 0) {
            return refuse(refused, refused == 50004 ? "Your account has signed in on another device"
                    : "Your sign-in has expired, please sign in again");
        }
        JsonObject user = user(sno);
        JsonArray accounts = data.getAsJsonObject("payAccounts").getAsJsonArray(sno);
        switch (number) {
            case 40: { // pay list with the first account's codes
                JsonArray list = new JsonArray();
                for (JsonElement e : accounts) {
                    list.add(pick(e, "NAME", "NAME", "SNAME", "SNAME", "ID", "ID", "ACCOUNT", "ACCOUNT", "VALUE", "VALUE",
                            "PARAM5", "PARAM5"));
                }
                JsonObject first = accounts.size() == 0 ? null : accounts.get(0).getAsJsonObject();
                JsonObject r = ok(list);
                r.add("BARCODE", first != null && str(first, "state").equals("normal") ? newCodes(sno, first)
                        : new JsonArray());
                r.addProperty("EXPIRES", str(data, "expires"));
                return r;
            }
            case 41: { // fresh codes of one account
                JsonObject account = null;
                for (JsonElement e : accounts) {
                    if (str(e, "VALUE").equals(p.getOrDefault("value", ""))) {
                        account = e.getAsJsonObject();
                    }
                }
                if (account == null) {
                    return refuse(2, "No such account");
                } else if (str(account, "state").equals("frozen")) {
                    return refuse(50001, "The account is frozen");
                } else if (str(account, "state").equals("lost")) {
                    return refuse(50002, "The card has been reported lost");
                }
                JsonObject obj = new JsonObject();
                obj.add("BARCODE", newCodes(sno, account));
                obj.addProperty("EXPIRES", str(data, "expires"));
                return ok(obj);
            }
            case 42: // photo
                return ok(GSON.toJsonTree(Base64.getEncoder().encodeToString(
                        png(str(user, "sex").equals("1") ? 0x3366cc : 0xcc3377, 48))));
            case 46: { // the user's message history, latest first
                List<JsonObject> rows = new ArrayList<>();
                double sum = 0;
                for (JsonElement e : data.getAsJsonArray("history")) {
                    if (str(e, "SNO").equals(sno)) {
                        rows.add(e.getAsJsonObject());
                        sum += e.getAsJsonObject().get("TRANAMT").getAsDouble();
                    }
                }
                rows.sort((a, b) -> str(b, "OCCTIME").compareTo(str(a, "OCCTIME")));
                JsonArray pageRows = page(GSON.toJsonTree(rows).getAsJsonArray(), p, 10);
                for (int i = 0; i < pageRows.size(); i++) {
                    pageRows.get(i).getAsJsonObject().addProperty("RO", i + 1);
                }
                JsonObject obj = new JsonObject();
                obj.addProperty("issucceed", true);
                obj.addProperty("name", str(user, "name"));
                obj.addProperty("total", rows.size());
                obj.addProperty("trannum", rows.size());
                obj.addProperty("tranamt", Math.round(sum * 100) / 100.0);
                obj.add("rows", pageRows);
                return ok(obj);
            }
            case 47: { // codes for offline use
                for (JsonElement e : accounts) {
                    if (str(e, "ACCOUNT").equals(p.getOrDefault("account", "")) && str(e, "state").equals("normal")) {
                        return ok(newCodes(sno, e.getAsJsonObject()));
                    }
                }
                return refuse(2, "No such account");
            }
            default:
                return fail("unknown request " + number);
        }
    }

    static JsonObject version(String base) throws IOException {
        JsonObject version = data.getAsJsonObject("version");
        JsonObject v = new JsonObject();
        v.add("versionCode", version.get("versionCode"));
        v.add("force", version.get("force"));
        v.add("description", version.get("description"));
        v.addProperty("total_size", apk().length);
        v.addProperty("apkUrl", base + "/download/" + str(version, "apk"));
        return v;
    }

    static JsonArray page(JsonArray all, Map<String, String> p, int defaultRows) {
        // Page is at least 1; page 2 with rows 10 gives items 10 to 19, fewer on the last page. A
        // non-numeric page or rows fails in parseInt.
        int page = Math.max(1, Integer.parseInt(p.getOrDefault("page", "1")));
        int rows = Integer.parseInt(p.getOrDefault("rows", String.valueOf(defaultRows)));
        JsonArray result = new JsonArray();
        for (int i = (page - 1) * rows; i < Math.min(all.size(), page * rows); i++) {
            result.add(all.get(i).deepCopy());
        }
        return result;
    }

    /** Five codes of 18 digits: the account's last 4 digits, the time in seconds and a running number. */
    static JsonArray newCodes(String sno, JsonObject account) {
        JsonArray list = new JsonArray();
        String digits = "0000" + str(account, "ACCOUNT").replaceAll("\\D", "");
        for (int i = 0; i < 5; i++) {
            // For example, account 12345678 at second 1700000000 with sequence 6 gives "5678" +
            // "1700000000" + "0006", which is 18 digits. The counter wraps from 9999 to 0000.
            String code = digits.substring(digits.length() - 4) + (System.currentTimeMillis() / 1000)
                    + String.format("%04d", ++sequence % 10000);
            codes.put(code, new Code(sno, account));
            list.add(code);
        }
        return list;
    }

    // ---- /request/N: signed by the app (ParamSigner); {"retcode":"0","data":..} or {"retcode":"-1","msg":..}

    static JsonObject request(int number, Map<String, String> p) throws Exception {
        JsonObject r = new JsonObject();
        if (!signed(p)) {
            r.addProperty("retcode", "-1");
            r.addProperty("msg", "bad sign");
            return r;
        }
        if (number == 1) { // the user's chat account
            JsonObject user = user(p.getOrDefault("user_sno", ""));
            if (user == null) {
                r.addProperty("retcode", "-1");
                r.addProperty("msg", "unknown user");
                return r;
            }
            r.addProperty("retcode", "0");
            r.add("data", pick(user, "user_sno", "sno", "user_imid", "imid", "user_impassword", "impwd"));
        } else if (number == 62) { // the schools
            JsonArray list = new JsonArray();
            for (JsonElement e : data.getAsJsonArray("schools")) {
                list.add(pick(e, "schoolid", "id", "schoolname", "name", "schoolcode", "code"));
            }
            r.addProperty("retcode", "0");
            r.add("data", list);
        } else {
            r.addProperty("retcode", "-1");
            r.addProperty("msg", "unknown request " + number);
        }
        return r;
    }

    /** sign = lower-case hex MD5 (UTF-8) of "k1=v1&k2=v2..." over every parameter but sign, keys sorted. */
    static boolean signed(Map<String, String> p) throws Exception {
        TreeMap<String, String> sorted = new TreeMap<>(p);
        String sign = sorted.remove("sign");
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            text.append(text.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest("MD5", text.toString())) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString().equalsIgnoreCase(sign);
    }

    // ---- POS: a till takes a shown code; the app that showed it gets the URL-encoded result on /ws

    static JsonObject pay(Map<String, String> p) throws IOException {
        String code = p.getOrDefault("code", "");
        // remove makes each code single-use, so a second till call with the same code gets
        // "unknown or used code". The five codes of a batch are separate entries.
        Code issued = codes.remove(code);
        if (issued == null) {
            return fail("unknown or used code");
        }
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
        JsonObject result = new JsonObject();
        String text;
        if (p.containsKey("door")) {
            text = "brameza_0|" + now + "|" + p.get("door");
            result.addProperty("door", p.get("door"));
        } else {
            double amount = Double.parseDouble(p.getOrDefault("amount", "0"));
            double balance = issued.account.get("balance").getAsDouble();
            // Only 0 < amount <= balance pays. For example, balance 12.50 and amount 3.20 leave
            // 9.30 after rounding to cents, while CARDBAL stores it cut to the int 9.
            boolean paid = amount > 0 && amount <= balance;
            if (paid) {
                balance = Math.round((balance - amount) * 100) / 100.0;
                issued.account.addProperty("balance", balance);
                JsonObject row = new JsonObject();
                row.addProperty("ID", String.valueOf(data.getAsJsonArray("history").size() + 1));
                row.addProperty("SNO", issued.sno);
                row.addProperty("ACCOUNT", str(issued.account, "ACCOUNT"));
                row.addProperty("TRANNAME", "Payment");
                row.addProperty("MERCNAME", p.getOrDefault("merchant", "POS"));
                row.addProperty("TRANAMT", amount);
                row.addProperty("CARDBAL", (int) balance);
                row.addProperty("OCCTIME", now);
                row.addProperty("LOOK", "0");
                data.getAsJsonArray("history").add(row);
            }
            result.addProperty("result", paid ? "success" : "fail");
            result.addProperty("msg", paid ? "Paid" : amount > 0 ? "Insufficient balance" : "Invalid amount");
            result.addProperty("amount", String.format(Locale.ROOT, "%.2f", amount));
            result.addProperty("balance", String.format(Locale.ROOT, "%.2f", balance));
            result.addProperty("merchant", p.getOrDefault("merchant", "POS"));
            result.addProperty("account", str(issued.account, "SNAME"));
            result.addProperty("time", now);
            text = paid ? String.format(Locale.ROOT, "Paid %.2f to %s with %s at %s; balance %.2f", amount,
                    str(result, "merchant"), str(result, "account"), now, balance)
                    : String.format(Locale.ROOT, "Payment of %.2f to %s refused: %s", amount, str(result, "merchant"),
                    str(result, "msg"));
        }
        WsClient client = shown.remove(code);
        result.addProperty("text", text);
        // The text is URL-encoded before it goes out on /ws; pushed is false when no open
        // connection announced the code or the send failed.
        result.addProperty("pushed", client != null && client.send(enc(text)));
        return ok(result);
    }

    // ---- pages

    static Reply loginForm(String path, Map<String, String> p, String message) {
        JsonObject school = schoolBy("id", p.getOrDefault("schoolid", ""));
        StringBuilder hidden = new StringBuilder();
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (!e.getKey().equals("sno") && !e.getKey().equals("password")) {
                hidden.append("<input type=\"hidden\" name=\"").append(esc(e.getKey())).append("\" value=\"")
                        .append(esc(e.getValue())).append("\">");
            }
        }
        return html(200, "Sign in", "<h3>" + esc(school == null ? "XuePay" : str(school, "name")) + "</h3>"
                + "<p style=\"color:#c00\">" + esc(message) + "</p><form method=\"post\" action=\"" + path + "\">"
                + hidden + "<p><input name=\"sno\" placeholder=\"Number\"></p>"
                + "<p><input name=\"password\" type=\"password\" placeholder=\"Password\"></p>"
                + "<p><button type=\"submit\">Sign in</button></p></form>"
                + "<p><a href=\"/brameza2m/login_cancled\">Cancel</a></p>");
    }

    /** Right password: a new token (the old one now answers "signed in elsewhere") and the user to the app. */
    static Reply login(String path, Map<String, String> p, String base) throws IOException {
        JsonObject user = user(p.getOrDefault("sno", ""));
        if (user == null || !str(user, "password").equals(p.getOrDefault("password", ""))) {
            return loginForm(path, p, "Wrong number or password");
        }
        String old = str(user, "token");
        tokens.remove(old);
        replaced.add(old);
        String token = "T" + str(user, "sno") + "x" + Long.toHexString(System.nanoTime());
        user.addProperty("token", token);
        tokens.put(token, str(user, "sno"));
        JsonObject json = user.deepCopy();
        for (String secret : new String[]{"password", "imid", "impwd"}) {
            json.remove(secret);
        }
        Reply r = html(302, "Signed in", "");
        // The user JSON is URL-encoded twice inside the redirect address.
        r.location = base + "/brameza2m?json=" + enc(enc(GSON.toJson(json)));
        return r;
    }

    static Reply answer(Map<String, String> p, boolean post) {
        String text = p.getOrDefault("text", "").trim();
        if (post && !text.isEmpty()) {
            feedback.add(tokens.getOrDefault(p.getOrDefault("cometicket", ""), "") + ": " + text);
            return html(200, "Feedback", "<p>Thank you. Feedback no. " + feedback.size() + " received.</p>");
        }
        return html(200, "Feedback", (post ? "<p style=\"color:#c00\">Please write something.</p>" : "")
                + "<form method=\"post\" action=\"/Phone/Answer\"><input type=\"hidden\" name=\"cometicket\" value=\""
                + esc(p.getOrDefault("cometicket", "")) + "\"><textarea name=\"text\"></textarea>"
                + "<p><button type=\"submit\">Send</button></p></form>");
    }

    /** The user's pay accounts; picking one hands it to the app (AndroidFunc.giveAccount). */
    static Reply accountPage(Map<String, String> p) {
        String sno = tokens.get(p.getOrDefault("cometicket", ""));
        if (sno == null) {
            return html(200, "Accounts", "<p>Please sign in first.</p>");
        }
        StringBuilder list = new StringBuilder("<h3>" + esc(str(user(sno), "name")) + "</h3><ul>");
        for (JsonElement e : data.getAsJsonObject("payAccounts").getAsJsonArray(sno)) {
            list.append("<li>").append(esc(str(e, "SNAME"))).append(" (").append(esc(str(e, "state")))
                    .append(") balance ").append(esc(str(e, "balance")))
                    .append(" <button onclick=\"window.AndroidFunc&&AndroidFunc.giveAccount('")
                    .append(esc(str(e, "ACCOUNT"))).append("')\">Use</button></li>");
        }
        return html(200, "Accounts", list + "</ul>");
    }

    /** The user's messages; seen once shown. */
    static Reply messagesPage(Map<String, String> p) {
        // An sno parameter wins over the token's owner. Showing the page sets LOOK to 1 on each
        // row it lists, which makes hasMessage of /api/48 false for that sno.
        String sno = p.getOrDefault("sno", tokens.getOrDefault(p.getOrDefault("cometicket", ""), ""));
        StringBuilder list = new StringBuilder("<ul>");
        for (JsonElement e : data.getAsJsonArray("history")) {
            if (str(e, "SNO").equals(sno)) {
                list.append("<li>").append(esc(str(e, "OCCTIME"))).append(' ').append(esc(str(e, "TRANNAME")))
                        .append(' ').append(esc(str(e, "MERCNAME"))).append(' ').append(esc(str(e, "TRANAMT")))
                        .append("</li>");
                e.getAsJsonObject().addProperty("LOOK", "1");
            }
        }
        return html(200, "Messages", list + "</ul>");
    }

    // ---- helpers

    static JsonObject ok(JsonElement obj) {
        JsonObject r = new JsonObject();
        r.addProperty("IsSucceed", true);
        r.addProperty("Msg", "");
        r.add("Obj", obj);
        return r;
    }

    static JsonObject fail(String message) {
        JsonObject r = new JsonObject();
        r.addProperty("IsSucceed", false);
        r.addProperty("Msg", message);
        return r;
    }

    static JsonObject refuse(int errcode, String message) {
        JsonObject r = fail(message);
        r.addProperty("errcode", errcode);
        r.addProperty("errmsg", message);
        return r;
    }

    static Reply json(JsonObject obj, String base) {
        return new Reply(200, "application/json; charset=utf-8",
                GSON.toJson(obj).replace("{base}", base).getBytes(StandardCharsets.UTF_8));
    }

    static Reply html(int status, String title, String body) {
        return new Reply(status, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                + "content=\"width=device-width\"><title>" + title + "</title></head><body>" + body + "</body></html>")
                .getBytes(StandardCharsets.UTF_8));
    }

    /** A new object of the source's values: pairs of (key in the reply, key in the data). */
    static JsonObject pick(JsonElement source, String... pairs) {
        JsonObject obj = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            obj.addProperty(pairs[i], str(source, pairs[i + 1]));
        }
        return obj;
    }

    static JsonObject user(String sno) {
        for (JsonElement u : data.getAsJsonArray("users")) {
            if (str(u, "sno").equals(sno)) {
                return u.getAsJsonObject();
            }
        }
        return null;
    }

    static JsonObject schoolBy(String key, String value) {
        for (JsonElement s : data.getAsJsonArray("schools")) {
            if (str(s, key).equals(value)) {
                return s.getAsJsonObject();
            }
        }
        return null;
    }

    static String str(JsonElement e, String key) {
        JsonElement v = e.getAsJsonObject().get(key);
        return v == null || v.isJsonNull() ? "" : v.isJsonPrimitive() ? v.getAsString() : v.toString();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    static String enc(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }

    static String dec(String s) throws IOException {
        return URLDecoder.decode(s, "UTF-8");
    }

    static byte[] digest(String algorithm, String text) {
        try {
            return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** DES/ECB/PKCS5Padding with the 8-byte key, Base64 text (line breaks allowed). */
    static String desDecrypt(String base64) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(DES_KEY.getBytes(StandardCharsets.UTF_8), "DES"));
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /** A solid square PNG of the colour. */
    static byte[] png(int rgb, int size) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                raw.write(rgb >> 16);
                raw.write((rgb >> 8) & 255);
                raw.write(rgb & 255);
            }
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
            z.write(raw.toByteArray());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.write(new byte[]{(byte) 137, 'P', 'N', 'G', '\r', '\n', 26, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(size);
        h.writeInt(size);
        // Bit depth 8, colour type 2 (RGB), no interlace; each row written above starts with
        // filter byte 0.
        h.write(new byte[]{8, 2, 0, 0, 0});
        chunk(d, "IHDR", header.toByteArray());
        chunk(d, "IDAT", idat.toByteArray());
        chunk(d, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void chunk(DataOutputStream d, String type, byte[] body) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.ISO_8859_1));
        crc.update(body);
        d.writeInt(body.length);
        d.write(type.getBytes(StandardCharsets.ISO_8859_1));
        d.write(body);
        d.writeInt((int) crc.getValue());
    }

    /** The app package of the data's version: a zip of apkSize bytes of content (not an installable app). */
    static byte[] apk() throws IOException {
        JsonObject version = data.getAsJsonObject("version");
        byte[] content = new byte[version.get("apkSize").getAsInt()];
        // The random bytes are seeded with versionCode, so one version always gives the same
        // archive and the same total_size.
        new Random(version.get("versionCode").getAsLong()).nextBytes(content);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(content);
            zip.closeEntry();
        }
        return out.toByteArray();
    }
}
