// Stand-in for the app's backend server, which cannot be had. A small HTTP server on 127.0.0.1
// that keeps its state in memory (seeded from /seed.json) and serves the paths the app calls,
// whatever host the app names: start() routes every Fuel request to it. Used by tests and runs
// under Robolectric only, never built into the app.
package backend;

import com.github.kittinunf.fuel.core.FuelManager;
import com.github.kittinunf.fuel.core.Request;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import kotlin.jvm.functions.Function1;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Each exchange is handled under the instance lock. handle serves stored upload bytes for a GET of
 * a known file path; otherwise it passes the method and raw path, joined by a space, to route,
 * which checks them in order against fixed strings or against prefixes cut by arg. A Fail becomes
 * its own status, a JSONException becomes 400 and anything else 500, each with a status-false JSON
 * body. State lives in insertion-ordered maps of JSONObjects keyed by id, new ids count up from
 * 101, and routes after the login block need an X-TOKEN that issueToken stored.
 */
public final class StandInBackend {
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final Pattern DATE = Pattern.compile("(\\d{4}-\\d{2}-\\d{2})T(\\d{2}:\\d{2}).*");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
    private static final String[] WORO_TEXTS =
            {"title", "descriptions", "banner", "icons", "creator", "address", "latitude", "longitude"};

    private final Random random = new SecureRandom();
    private final HttpServer server;
    private final Function1<Function1<? super Request, ? extends Request>, Function1<Request, Request>> toHere;
    private final Map<String, JSONObject> provinces = new LinkedHashMap<>(), professions = new LinkedHashMap<>(),
            communities = new LinkedHashMap<>(), invitations = new LinkedHashMap<>(),
            users = new LinkedHashMap<>(), woros = new LinkedHashMap<>();
    private final Map<String, String> tokens = new LinkedHashMap<>(); // token -> user id
    private final Map<String, byte[]> files = new LinkedHashMap<>(); // path -> uploaded bytes
    private int lastId = 100;

    /** Thrown by a handler: answered with this status and {"status":false,"message":...}. */
    private static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private StandInBackend() throws IOException, JSONException {
        try (InputStream in = StandInBackend.class.getResourceAsStream("/seed.json")) {
            JSONObject seed = new JSONObject(new String(in.readAllBytes(), UTF_8));
            load(seed.getJSONArray("provinces"), provinces);
            load(seed.getJSONArray("professions"), professions);
            load(seed.getJSONArray("communities"), communities);
            load(seed.getJSONArray("invitations"), invitations);
            load(seed.getJSONArray("users"), users);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        int port = server.getAddress().getPort();
        toHere = next -> request -> {
            try {
                request.setUrl(new URL("http", "127.0.0.1", port, request.getUrl().getFile()));
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
            return next.invoke(request);
        };
    }

    /** Starts the server on a free port of 127.0.0.1 and routes every Fuel request to it. */
    public static StandInBackend start() {
        try {
            StandInBackend backend = new StandInBackend();
            backend.server.start();
            FuelManager.Companion.getInstance().addRequestInterceptor(backend.toHere);
            return backend;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("stand-in backend did not start", e);
        }
    }

    public void stop() {
        FuelManager.Companion.getInstance().removeRequestInterceptor(toHere);
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized String verificationCode(String email) {
        JSONObject u = byEmail(email);
        return u == null ? null : u.optString("verificationCode", null);
    }

    public synchronized String resetCode(String email) {
        JSONObject u = byEmail(email);
        return u == null ? null : u.optString("resetCode", null);
    }

    /** A copy of the stored user, with "communities": the ids of the communities it belongs to. */
    public synchronized JSONObject user(String email) {
        JSONObject u = byEmail(email);
        if (u == null) return null;
        JSONArray ids = new JSONArray();
        for (JSONObject c : communities.values()) if (has(c.optJSONArray("members"), u.optString("id"))) ids.put(c.optString("id"));
        return put(copy(u), "communities", ids);
    }

    public synchronized JSONArray invitations() {
        return copy(new JSONArray(invitations.values()));
    }

    public synchronized JSONArray woros() {
        return copy(new JSONArray(woros.values()));
    }

    public synchronized boolean tokenValid(String token) {
        return tokens.containsKey(token);
    }

    private void handle(HttpExchange x) throws IOException {
        byte[] raw = x.getRequestBody().readAllBytes();
        String path = x.getRequestURI().getRawPath();
        String type = "application/json";
        int code = 200;
        byte[] out;
        synchronized (this) {
            try {
                if (x.getRequestMethod().equals("GET") && files.containsKey(path)) {
                    out = files.get(path);
                    type = "image/jpeg";
                } else {
                    out = route(x, x.getRequestMethod() + " " + path, raw).toString().getBytes(UTF_8);
                }
            } catch (Exception e) {
                code = e instanceof Fail ? ((Fail) e).code : e instanceof JSONException ? 400 : 500;
                if (code == 500) e.printStackTrace();
                out = put(put(new JSONObject(), "status", false), "message", String.valueOf(e.getMessage())).toString().getBytes(UTF_8);
            }
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, out.length);
        x.getResponseBody().write(out);
        x.close();
    }

    private JSONObject route(HttpExchange x, String r, byte[] raw) throws JSONException {
        String text = new String(raw, UTF_8).trim();
        JSONObject in = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
        String id;
        // auth/registration: no token unless said
        if (r.equals("GET /api/auth/registration/location")) return ok().put("data", new JSONArray(provinces.values()));
        if (r.equals("GET /api/auth/registration/profession")) return ok().put("data", new JSONArray(professions.values()));
        if (r.equals("POST /api/auth/registration")) {
            JSONObject inv = first(invitations.values(), "code", in.optString("invitationCode"));
            JSONObject u = in.optJSONObject("user");
            if (inv == null || u == null) throw new Fail(400, "Unknown invitation code");
            String email = sub(u, "login").optString("email");
            if (email.isEmpty() || byEmail(email) != null) throw new Fail(409, "Email is empty or already registered");
            u.put("id", newId()).put("profileImage", "").put("verified", false).put("invitation", inv.getString("id"));
            users.put(u.getString("id"), u);
            inv.put("user", u.getString("id"));
            JSONArray joined = inv.getJSONArray("communities");
            for (int i = 0; i < joined.length(); i++) mark(community(joined.getString(i)).getJSONArray("members"), u.getString("id"), true);
            newVerificationCode(u);
            return ok().put("communityInvitation", inv.getString("id")).put("data", view(u));
        }
        if (r.equals("POST /api/auth/registration/validate-code")) {
            JSONObject u = userById(in.optString("id"));
            if (!u.optString("verificationCode").equals(in.optString("verificationCode"))) throw new Fail(400, "Wrong verification code");
            u.put("verified", true);
            x.getResponseHeaders().set("X-TOKEN", issueToken(u));
            return ok();
        }
        if (r.equals("POST /api/auth/registration/resend-code")) {
            newVerificationCode(userById(in.optString("id")));
            return ok();
        }
        if (r.equals("POST /api/auth/registration/change-phone-number")) {
            JSONObject u = userById(in.optString("id"));
            if (in.optString("newPhoneNumber").isEmpty()) throw new Fail(400, "No phone number");
            u.put("mobilePhone", in.optString("newPhoneNumber"));
            return ok();
        }
        if ((id = arg(r, "POST /api/auth/registration/upload-photo/", "")) != null) return upload(x, raw, "file", userById(id));
        if (r.equals("POST /api/auth/registration/domicile")) {
            JSONObject u = userById(in.optString("userId"));
            in.remove("userId");
            u.put("memberDomicile", in);
            return ok();
        }
        if (r.equals("POST /api/auth/registration/profession")) {
            JSONObject u = userById(in.optString("userId"));
            JSONObject p = sub(in, "memberProfession");
            p.put("city", in.optString("city")).put("profession", in.opt("profession")).put("location", in.opt("location"));
            u.put("memberProfession", p);
            return ok();
        }
        if ((id = arg(r, "GET /api/auth/registration/community-invitation/", "")) != null) {
            caller(x);
            JSONObject inv = invitations.get(userById(id).optString("invitation"));
            if (inv == null) throw new Fail(404, "No invitation for this user");
            JSONArray data = new JSONArray(), ids = inv.getJSONArray("communities");
            for (int i = 0; i < ids.length(); i++) data.put(communityView(community(ids.getString(i))));
            return ok().put("data", data);
        }
        if ((id = arg(r, "POST /api/auth/registration/community-invitation/", "")) != null) {
            JSONObject inv = invitations.get(id);
            if (inv == null) throw new Fail(404, "Unknown invitation");
            String userId = userById(inv.optString("user")).getString("id");
            JSONArray left = new JSONArray(text);
            for (int i = 0; i < left.length(); i++) mark(community(left.getString(i)).getJSONArray("members"), userId, false);
            return ok();
        }
        // auth
        if (r.equals("POST /api/auth/login")) {
            JSONObject u = byEmail(in.optString("email"));
            if (u == null || !sub(u, "login").optString("password").equals(in.optString("password"))) {
                throw new Fail(403, "Wrong email or password");
            }
            x.getResponseHeaders().set("X-TOKEN", issueToken(u));
            return ok().put("imageUrl", u.optString("profileImage")).put("data", view(u));
        }
        if (r.equals("GET /api/auth/check")) {
            if (!caller(x).optString("deviceImei").equals(x.getRequestHeaders().getFirst("X-IMEI"))) throw new Fail(403, "Unknown device");
            return ok();
        }
        if (r.equals("GET /api/auth/logout")) {
            caller(x);
            tokens.remove(x.getRequestHeaders().getFirst("X-TOKEN"));
            return ok();
        }
        if (r.equals("POST /api/auth/forgot-password")) {
            JSONObject u = byEmail(in.optString("email"));
            if (u == null) throw new Fail(404, "Unknown email");
            u.put("resetCode", code(users.values(), "resetCode"));
            System.out.println("[stand-in] reset code for " + in.optString("email") + ": " + u.getString("resetCode"));
            return ok();
        }
        if (r.equals("POST /api/auth/forgot-password/change")) {
            String code = in.optString("forgotCode");
            JSONObject u = code.isEmpty() ? null : first(users.values(), "resetCode", code);
            if (u == null) throw new Fail(400, "Wrong reset code");
            sub(u, "login").put("password", in.optString("newPassword"));
            u.remove("resetCode");
            return ok();
        }
        // everything below needs a known token
        JSONObject me = caller(x);
        if ((id = arg(r, "GET /api/user/", "")) != null) {
            JSONObject u = userById(id);
            return ok().put("urlImage", u.optString("profileImage")).put("data", view(u)).put("community", communitiesOf(u));
        }
        if ((id = arg(r, "PUT /api/user/", "")) != null) {
            JSONObject u = userById(id), other = byEmail(in.optString("email"));
            if (other != null && other != u) throw new Fail(409, "Email already registered");
            u.put("fullName", in.optString("fullname")).put("mobilePhone", in.optString("mobilePhone"))
                    .put("gender", in.optString("gender"))
                    .put("memberDomicile", in.optJSONObject("memberDomicile"))
                    .put("memberProfession", in.optJSONObject("memberProfession"));
            sub(u, "login").put("email", in.optString("email"));
            return ok().put("data", view(u));
        }
        if ((id = arg(r, "POST /api/user/change-photo/", "")) != null) return upload(x, raw, "fileUpload", userById(id));
        if ((id = arg(r, "PUT /api/user/reset-password/", "")) != null) {
            JSONObject u = userById(id);
            if (in.optString("password").isEmpty()) throw new Fail(400, "No password");
            sub(u, "login").put("password", in.optString("password"));
            return ok();
        }
        // community
        if ((id = arg(r, "GET /api/community/user/", "")) != null) return ok().put("data", communitiesOf(userById(id)));
        if ((id = arg(r, "GET /api/community/member/by-community-id/", "/")) != null) {
            return ok().put("data", members(community(id)));
        }
        if ((id = arg(r, "GET /api/community/", "")) != null) {
            JSONObject c = community(id);
            JSONArray members = members(c);
            return ok().put("url_image", c.optString("picture")).put("countMember", members.length())
                    .put("members", members).put("data", communityView(c));
        }
        if (r.equals("POST /api/community/search")) {
            String name = in.optString("name").toLowerCase(Locale.ROOT);
            List<String> places = values(in.optJSONObject("location")), jobs = values(in.optJSONObject("profession"));
            JSONArray data = new JSONArray();
            for (JSONObject u : users.values()) {
                JSONObject d = sub(u, "memberDomicile"), p = sub(u, "memberProfession");
                if (u.optString("fullName").toLowerCase(Locale.ROOT).contains(name)
                        && (places.isEmpty() || places.contains(d.optString("city")) || places.contains(p.optString("locationNote")))
                        && (jobs.isEmpty() || jobs.contains(p.optString("professionNote")))) {
                    data.put(memberView(u));
                }
            }
            if (data.length() == 0) throw new Fail(404, "No member found");
            return ok().put("data", data);
        }
        if (r.equals("POST /api/community/invitation/invite")) {
            JSONArray ids = in.optJSONArray("communities");
            if (ids == null || ids.length() == 0) throw new Fail(400, "Choose at least one community");
            for (int i = 0; i < ids.length(); i++) community(ids.getString(i));
            in.put("id", newId()).put("code", code(invitations.values(), "code"));
            invitations.put(in.getString("id"), in);
            System.out.println("[stand-in] invitation code for " + in.optString("fullName") + ": " + in.getString("code"));
            return ok().put("message", "Invitation " + in.getString("code") + " created");
        }
        // event (woro)
        if (r.equals("GET /api/event/")) {
            JSONArray data = new JSONArray();
            for (JSONObject w : woros.values()) {
                if (has(community(w.getString("community")).getJSONArray("members"), me.getString("id"))) data.put(woroView(w, me));
            }
            return ok().put("data", data);
        }
        if (r.equals("POST /api/event/")) {
            JSONObject w = fillWoro(new JSONObject(), in).put("id", newId()).put("votes", new JSONArray()).put("participants", new JSONArray());
            woros.put(w.getString("id"), w);
            return ok();
        }
        if (r.equals("POST /api/event/response/vote") || r.equals("POST /api/event/response/participant")) {
            boolean vote = r.endsWith("vote");
            mark(woro(in.optString("event")).getJSONArray(vote ? "votes" : "participants"), me.getString("id"),
                    in.optBoolean(vote ? "vote" : "participant"));
            return ok();
        }
        if ((id = arg(r, "GET /api/event/", "")) != null) {
            JSONObject w = woro(id);
            return ok().put("data", woroView(w, me)).put("countVote", w.getJSONArray("votes").length())
                    .put("countParticipant", w.getJSONArray("participants").length())
                    .put("voted", has(w.getJSONArray("votes"), me.getString("id")))
                    .put("participated", has(w.getJSONArray("participants"), me.getString("id")));
        }
        if ((id = arg(r, "PUT /api/event/", "")) != null) {
            fillWoro(woro(id), in);
            return ok();
        }
        throw new Fail(404, "Not found: " + r);
    }

    // ---- state helpers

    private JSONObject caller(HttpExchange x) {
        String id = tokens.get(String.valueOf(x.getRequestHeaders().getFirst("X-TOKEN")));
        if (id == null) throw new Fail(403, "Unknown or expired token");
        return users.get(id);
    }

    private String issueToken(JSONObject u) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, u.optString("id"));
        return token;
    }

    private void newVerificationCode(JSONObject u) throws JSONException {
        u.put("verificationCode", code(users.values(), "verificationCode"));
        System.out.println("[stand-in] verification code for " + sub(u, "login").optString("email") + ": " + u.getString("verificationCode"));
    }

    /** A new six-character code that no object in among holds under key. */
    private String code(Collection<JSONObject> among, String key) {
        while (true) {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 6; i++) code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
            if (first(among, key, code.toString()) == null) return code.toString();
        }
    }

    private String newId() {
        return String.valueOf(++lastId);
    }

    private JSONObject userById(String id) {
        return found(users.get(id), "user");
    }

    private JSONObject community(String id) {
        return found(communities.get(id), "community");
    }

    private JSONObject woro(String id) {
        return found(woros.get(id), "woro");
    }

    /** The path segment between prefix and suffix, or null when r is not of that form. */
    private static String arg(String r, String prefix, String suffix) {
        if (!r.startsWith(prefix) || !r.endsWith(suffix) || r.length() < prefix.length() + suffix.length()) return null;
        String id = r.substring(prefix.length(), r.length() - suffix.length());
        return id.contains("/") ? null : id;
    }

    private static JSONObject found(JSONObject o, String what) {
        if (o == null) throw new Fail(404, "Unknown " + what);
        return o;
    }

    private JSONObject byEmail(String email) {
        for (JSONObject u : users.values()) if (sub(u, "login").optString("email").equalsIgnoreCase(email)) return u;
        return null;
    }

    private JSONObject upload(HttpExchange x, byte[] raw, String part, JSONObject u) throws JSONException {
        Matcher boundary = BOUNDARY.matcher(String.valueOf(x.getRequestHeaders().getFirst("Content-Type")));
        if (!boundary.find()) throw new Fail(400, "Not a multipart/form-data upload");
        Pattern named = Pattern.compile("[; ]name=\"" + part + "\"");
        for (String p : new String(raw, ISO_8859_1).split(Pattern.quote("--" + boundary.group(1)))) {
            int head = p.indexOf("\r\n\r\n");
            if (head > 0 && named.matcher(p.substring(0, head)).find()) {
                String url = baseUrl() + "/files/" + newId() + ".jpg";
                files.put(url.substring(baseUrl().length()), p.substring(head + 4, p.lastIndexOf("\r\n")).getBytes(ISO_8859_1));
                u.put("profileImage", url);
                return ok().put("data", url);
            }
        }
        throw new Fail(400, "No file part named " + part);
    }

    private JSONObject fillWoro(JSONObject w, JSONObject in) throws JSONException {
        Matcher date = DATE.matcher(in.optString("dateStart"));
        if (!date.matches()) throw new Fail(400, "dateStart is not yyyy-MM-ddTHH:mm");
        String community = community(sub(in, "communityTarget").optString("id")).getString("id");
        for (String key : WORO_TEXTS) w.put(key, in.optString(key));
        return w.put("emergency", in.optBoolean("emergency")).put("dateStart", date.group(1))
                .put("timeStart", date.group(2)).put("community", community);
    }

    // ---- reply views

    private static JSONObject ok() {
        return put(new JSONObject(), "status", true);
    }

    /** The user as replies show it: no password or codes, province and profession ids resolved. */
    private JSONObject view(JSONObject u) throws JSONException {
        JSONObject v = copy(u), d = sub(v, "memberDomicile"), p = sub(v, "memberProfession");
        v.remove("verificationCode");
        v.remove("resetCode");
        sub(v, "login").remove("password");
        d.put("location", provinces.get(d.optString("location")));
        p.put("location", provinces.get(p.optString("location")));
        p.put("profession", professions.get(p.optString("profession")));
        return v.put("memberDomicile", d).put("memberProfession", p);
    }

    private JSONObject memberView(JSONObject u) throws JSONException {
        String picture = u.optString("profileImage");
        return new JSONObject().put("id", u.optString("id")).put("name", u.optString("fullName"))
                .put("fullName", u.optString("fullName")).put("profilePicture", picture).put("url_image", picture);
    }

    private JSONArray members(JSONObject c) throws JSONException {
        JSONArray ids = c.getJSONArray("members"), data = new JSONArray();
        for (int i = 0; i < ids.length(); i++) data.put(memberView(userById(ids.getString(i))));
        return data;
    }

    private JSONObject communityView(JSONObject c) throws JSONException {
        JSONObject v = copy(c);
        v.remove("members");
        return v.put("memberCount", c.getJSONArray("members").length()).put("profilePicturePath", c.optString("picture"));
    }

    private JSONArray communitiesOf(JSONObject u) throws JSONException {
        JSONArray data = new JSONArray();
        for (JSONObject c : communities.values()) if (has(c.getJSONArray("members"), u.getString("id"))) data.put(communityView(c));
        return data;
    }

    private JSONObject woroView(JSONObject w, JSONObject me) throws JSONException {
        JSONObject c = community(w.getString("community"));
        JSONObject v = copy(w).put("description", w.optString("descriptions")).put("icon", w.optString("icons"))
                .put("createBy", w.optString("creator"))
                .put("communityTarget", new JSONObject().put("id", c.optString("id")).put("title", c.optString("title")))
                .put("voted", has(w.getJSONArray("votes"), me.getString("id")))
                .put("participated", has(w.getJSONArray("participants"), me.getString("id")));
        v.remove("votes");
        v.remove("participants");
        return v;
    }

    // ---- JSON helpers (org.json as Android has it: JSONException is checked)

    private static void load(JSONArray from, Map<String, JSONObject> into) throws JSONException {
        for (int i = 0; i < from.length(); i++) into.put(from.getJSONObject(i).getString("id"), from.getJSONObject(i));
    }

    private static JSONObject first(Collection<JSONObject> among, String key, String value) {
        for (JSONObject o : among) if (o.optString(key).equals(value)) return o;
        return null;
    }

    /** The object under key, created and stored when missing. */
    private static JSONObject sub(JSONObject o, String key) {
        JSONObject s = o.optJSONObject(key);
        return s != null ? s : put(o, key, new JSONObject()).optJSONObject(key);
    }

    private static List<String> values(JSONObject o) {
        List<String> list = new ArrayList<>();
        if (o != null) for (Iterator<String> keys = o.keys(); keys.hasNext(); ) list.add(o.optString(keys.next()));
        return list;
    }

    private static boolean has(JSONArray set, String value) {
        for (int i = 0; set != null && i < set.length(); i++) if (set.optString(i).equals(value)) return true;
        return false;
    }

    /** Adds value to the set (on) or removes it; repeating the same call changes nothing. */
    private static void mark(JSONArray set, String value, boolean on) {
        for (int i = set.length() - 1; i >= 0; i--) if (set.optString(i).equals(value)) set.remove(i);
        if (on) set.put(value);
    }

    private static JSONObject put(JSONObject o, String key, Object value) {
        try {
            return o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONArray copy(JSONArray a) {
        try {
            return new JSONArray(a.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
