package agsstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A plain stand-in of the game's server for local runs and tests; it is not the real server. It
 * answers the calls the app makes (email-code and Google sign-in, cloud save, wallet, matches,
 * rewarded ads, leaderboard spotlight, telemetry, referrals) and Google's token exchange, on
 * 127.0.0.1, from in-memory state only. Sign-in codes are printed on the console. Errors answer
 * {"error":{"message":...}} with a 4xx status (the token exchange answers Google's
 * {"error","error_description"}).
 */
public class AgsServerStub {
    static final List<String> GAME_AREAS = List.of("games", "matches", "rewards", "leaderboards");
    static final int AD_COINS = 20, COINS_PER_STAR = 10, REFERRER_BONUS = 100, REFEREE_BONUS = 50;

    static final class User { int num; String id, email, username; int coins, referrals; boolean claimedInvite; }
    static final class Score { User user; String slug; int score; LocalDate day; }
    static final class Match { User user; String slug, token; boolean submitted; }
    static final class Fail extends Exception { final int status; Fail(int status, String msg) { super(msg); this.status = status; } }

    private final HttpServer http;
    private final SecureRandom rng = new SecureRandom();
    private final Map<String, User> users = new HashMap<>(), access = new HashMap<>(), refresh = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>(), messages = new HashMap<>();
    private final Map<String, JSONObject> saves = new HashMap<>();
    private final Map<String, Match> matches = new HashMap<>();
    private final Map<String, Integer> reports = new HashMap<>();
    private final Set<String> adRefs = new HashSet<>();
    private final List<Score> scores = new ArrayList<>();

    /** Starts listening on 127.0.0.1; port 0 takes any free port (see {@link #port()}). */
    public AgsServerStub(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }
    public String url() { return "http://127.0.0.1:" + port(); }
    public void stop() { http.stop(0); }

    /** The last sign-in code issued for the email and not yet used, or null. */
    public synchronized String lastCode(String email) { return codes.get(email.trim().toLowerCase(Locale.ROOT)); }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), out;
        int status = 200;
        try {
            String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) { out = route(ex, path, raw).toString(); }
        } catch (Exception e) {
            status = e instanceof Fail ? ((Fail) e).status : 400;
            String msg = JSONObject.quote(e.getMessage() == null ? e.toString() : e.getMessage());
            // On /token every failure answers invalid_grant, including a missing parameter, which
            // the OAuth 2.0 standard reports as invalid_request.
            out = path.equals("/token") ? "{\"error\":\"invalid_grant\",\"error_description\":" + msg + "}"
                : "{\"error\":{\"message\":" + msg + "}}";
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private JSONObject route(HttpExchange ex, String path, String raw) throws Exception {
        // Any request method reaches this exchange, whereas Google's token endpoint takes only
        // POST. client_id, client_secret and redirect_uri are ignored here, while Google requires
        // them to match the app's registered client.
        if (path.equals("/token")) return googleToken(form(raw));
        JSONObject body = raw.trim().startsWith("{") ? new JSONObject(raw) : new JSONObject();
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        // Per-game paths are /<area>/<slug>/<action>; the slug is taken out of the route key.
        String[] p = path.substring(1).split("/");
        String slug = p.length == 3 && GAME_AREAS.contains(p[0]) ? p[1] : "";
        String key = ex.getRequestMethod() + " " + (slug.isEmpty() ? path : "/" + p[0] + "/*/" + p[2]);
        switch (key) {
            case "POST /auth/register": return register(body);
            case "POST /auth/login": {
                String email = email(body);
                if (!users.containsKey(email)) throw new Fail(404, "No account for " + email);
                return sendCode(email);
            }
            case "POST /auth/verify": {
                String email = email(body), code = codes.get(email);
                if (code == null || !code.equals(body.optString("code").trim())) throw new Fail(400, "Wrong or expired code");
                codes.remove(email);
                return session(users.get(email));
            }
            case "POST /auth/refresh": {
                User u = refresh.remove(body.optString("refreshToken"));
                if (u == null) throw new Fail(401, "Invalid refresh token");
                return session(u).getJSONObject("tokens");
            }
            case "POST /auth/google": return googleLogin(body.optString("idToken"));
            case "GET /games/*/progress": return progress(auth(ex, true), slug);
            case "PUT /games/*/progress": return saveProgress(auth(ex, true), slug, body);
            case "GET /wallet": return new JSONObject().put("spendable", auth(ex, true).coins);
            case "POST /matches/*/start": {
                Match m = new Match();
                m.user = auth(ex, true); m.slug = slug; m.token = token();
                String id = "m" + (matches.size() + 1);
                matches.put(id, m);
                return new JSONObject().put("matchId", id).put("matchToken", m.token);
            }
            case "POST /matches/*/submit": return submit(auth(ex, true), slug, body);
            case "POST /rewards/*/ads": {
                User u = auth(ex, true);
                String ref = body.optString("providerRef");
                if (ref.isEmpty() || !adRefs.add(slug + "/" + ref)) throw new Fail(409, "This ad reward was already claimed");
                u.coins += AD_COINS;
                return new JSONObject().put("rewardCoins", AD_COINS).put("spendable", u.coins);
            }
            case "GET /leaderboards/*/spotlight": return spotlight(slug, q);
            case "POST /leaderboards/*/champion-message": return championMessage(auth(ex, true), slug, body);
            case "POST /leaderboards/*/report-message": {
                String period = period(body.optString("period"));
                List<Score> board = board(slug, period);
                if (board.isEmpty()) throw new Fail(404, "No champion message to report");
                String k = msgKey(slug, period, board.get(0).user);
                reports.merge(k, 1, Integer::sum);
                return new JSONObject().put("reported", true).put("reports", reports.get(k));
            }
            case "POST /telemetry/event":
                auth(ex, false);
                if (body.optString("eventType").isEmpty()) throw new Fail(400, "eventType is required");
                return new JSONObject().put("accepted", true).put("eventType", body.optString("eventType"));
            case "POST /telemetry/habits/sync": auth(ex, false); return recommendHours(body.optJSONArray("hourlyHistogram"));
            case "GET /users/me/referral": {
                User u = auth(ex, true);
                return new JSONObject().put("referralCode", inviteCode(u)).put("referralsCount", u.referrals)
                    .put("alreadyClaimed", u.claimedInvite).put("referrerBonusCoins", REFERRER_BONUS)
                    .put("refereeBonusCoins", REFEREE_BONUS);
            }
            case "POST /users/me/referral/claim": return claimInvite(auth(ex, true), body.optString("code"));
            default: throw new Fail(404, "No route for " + ex.getRequestMethod() + " " + path);
        }
    }

    // ── Accounts ──────────────────────────────────────────────────────────
    private JSONObject register(JSONObject body) throws Exception {
        String email = email(body);
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "Enter a valid email");
        if (users.containsKey(email)) throw new Fail(409, "This email is already registered");
        newUser(email, body.optString("username").trim());
        return sendCode(email);
    }

    private User newUser(String email, String name) {
        User u = new User();
        u.num = users.size() + 1; u.id = "u" + u.num; u.email = email;
        u.username = name.isEmpty() ? email.split("@")[0] : name;
        users.put(email, u);
        return u;
    }

    private JSONObject sendCode(String email) throws Exception {
        String code = String.format(Locale.ROOT, "%06d", rng.nextInt(1_000_000));
        codes.put(email, code);
        System.out.println("[ags-stub] sign-in code for " + email + ": " + code);
        return new JSONObject().put("sent", true).put("email", email);
    }

    private JSONObject session(User u) throws Exception {
        String at = "at_" + token(), rt = "rt_" + token();
        access.put(at, u); refresh.put(rt, u);
        return new JSONObject().put("tokens", new JSONObject().put("accessToken", at).put("refreshToken", rt))
            .put("user", new JSONObject().put("id", u.id).put("email", u.email).put("username", u.username));
    }

    private User auth(HttpExchange ex, boolean required) throws Exception {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.startsWith("Bearer ")) {
            if (required) throw new Fail(401, "Sign in required");
            return null;
        }
        User u = access.get(h.substring(7));
        if (u == null) throw new Fail(401, "Session expired");
        return u;
    }

    /** Google's token exchange: the id token is unsigned and names a user made from the code. */
    private JSONObject googleToken(Map<String, String> f) throws Exception {
        String code = f.getOrDefault("code", "");
        // The PKCE code_verifier only has to be non-empty here. Google checks it against the
        // code_challenge sent with the authorization request and refuses a mismatch.
        if (!"authorization_code".equals(f.get("grant_type")) || code.isEmpty() || f.getOrDefault("code_verifier", "").isEmpty())
            throw new Fail(400, "Missing code, code_verifier or grant_type");
        String name = code.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        JSONObject claims = new JSONObject().put("sub", "g-" + name).put("email", name + "@example.com").put("name", name);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // The header names alg none and the third segment is left empty, so the token is unsigned,
        // unlike Google's id tokens, which are RS256-signed JWTs.
        String idToken = b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
            + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".";
        // Only id_token is answered, whereas Google also returns access_token, expires_in,
        // token_type and scope.
        return new JSONObject().put("id_token", idToken);
    }

    private JSONObject googleLogin(String idToken) throws Exception {
        String[] parts = idToken.split("\\.");
        JSONObject claims;
        try {
            claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new Fail(401, "Invalid Google id token");
        }
        String email = claims.optString("email").trim().toLowerCase(Locale.ROOT);
        if (email.isEmpty() || claims.optString("sub").isEmpty()) throw new Fail(401, "Google id token names no user");
        User u = users.get(email);
        return session(u != null ? u : newUser(email, claims.optString("name").trim()));
    }

    // ── Cloud save, matches ───────────────────────────────────────────────
    private JSONObject progress(User u, String slug) throws Exception {
        JSONObject save = saves.get(u.id + "/" + slug);
        JSONObject out = save == null ? new JSONObject().put("saveVersion", 0).put("noAdsForever", false) : new JSONObject(save.toString());
        return out.put("gameCoins", u.coins);
    }

    private JSONObject saveProgress(User u, String slug, JSONObject body) throws Exception {
        JSONObject data = body.optJSONObject("saveData");
        if (data == null) throw new Fail(400, "saveData is required");
        JSONObject old = progress(u, slug);
        saves.put(u.id + "/" + slug, new JSONObject().put("saveData", data).put("saveVersion", old.getInt("saveVersion") + 1)
            .put("noAdsForever", old.getBoolean("noAdsForever") || body.optBoolean("noAdsForever")));
        return progress(u, slug);
    }

    private JSONObject submit(User u, String slug, JSONObject body) throws Exception {
        Match m = matches.get(body.optString("matchId"));
        if (m == null || m.user != u || !m.slug.equals(slug)) throw new Fail(404, "Unknown match");
        if (!m.token.equals(body.optString("matchToken"))) throw new Fail(403, "Wrong match token");
        if (m.submitted) throw new Fail(409, "This match was already submitted");
        m.submitted = true;
        JSONObject stats = body.optJSONObject("stats");
        int stars = Math.max(0, Math.min(3, stats == null ? 0 : stats.optInt("stars")));
        Score s = new Score();
        s.user = u; s.slug = slug; s.score = Math.max(0, body.optInt("score")); s.day = LocalDate.now();
        scores.add(s);
        u.coins += stars * COINS_PER_STAR;
        return new JSONObject().put("accepted", true).put("coinsAwarded", stars * COINS_PER_STAR);
    }

    // ── Leaderboards ──────────────────────────────────────────────────────
    private static String period(String p) {
        String up = p == null ? "" : p.trim().toUpperCase(Locale.ROOT);
        return up.equals("DAILY") || up.equals("MONTHLY") ? up : up.isEmpty() ? "DAILY" : "ALL_TIME";
    }

    /** Each player's best score of the period (today, this month or ever), highest first. */
    private List<Score> board(String slug, String period) {
        LocalDate today = LocalDate.now();
        Map<User, Score> best = new HashMap<>();
        for (Score s : scores) {
            boolean in = period.equals("DAILY") ? s.day.equals(today)
                : !period.equals("MONTHLY") || (s.day.getYear() == today.getYear() && s.day.getMonth() == today.getMonth());
            Score b = best.get(s.user);
            if (in && s.slug.equals(slug) && (b == null || s.score > b.score)) best.put(s.user, s);
        }
        List<Score> out = new ArrayList<>(best.values());
        out.sort((a, b) -> b.score != a.score ? Integer.compare(b.score, a.score) : Integer.compare(a.user.num, b.user.num));
        return out;
    }

    private static String msgKey(String slug, String period, User champ) {
        LocalDate d = LocalDate.now();
        String window = period.equals("DAILY") ? d.toString() : period.equals("MONTHLY") ? d.getYear() + "-" + d.getMonthValue() : "all";
        return slug + "/" + period + "/" + window + "/" + champ.id;
    }

    private JSONObject champion(String slug, String period, Score s, String me) throws Exception {
        JSONObject c = new JSONObject().put("username", s.user.username).put("score", s.score)
            .put("canEdit", s.user.id.equals(me)).put("isBot", false);
        String msg = messages.get(msgKey(slug, period, s.user));
        return msg == null ? c : c.put("message", msg);
    }

    private JSONObject spotlight(String slug, Map<String, String> q) throws Exception {
        String period = period(q.get("period")), me = q.getOrDefault("userId", "");
        List<Score> board = board(slug, period), daily = board(slug, "DAILY");
        JSONArray top = new JSONArray();
        int myIndex = -1;
        for (int i = 0; i < board.size(); i++) {
            Score s = board.get(i);
            if (s.user.id.equals(me)) myIndex = i;
            if (i < 10) top.put(new JSONObject().put("rank", i + 1).put("username", s.user.username).put("score", s.score)
                .put("isCurrentUser", s.user.id.equals(me)).put("isBot", false));
        }
        JSONObject out = new JSONObject().put("top10", top).put("totalPlayers", board.size());
        if (!board.isEmpty()) out.put("champion", champion(slug, period, board.get(0), me));
        JSONObject champs = new JSONObject();
        if (!daily.isEmpty()) champs.put("daily", champion(slug, "DAILY", daily.get(0), me));
        out.put("champions", champs);
        if (!me.isEmpty()) {
            // A player with no score on this board is placed by the local score the app sent.
            int score = myIndex >= 0 ? board.get(myIndex).score : Math.max(0, parseInt(q.get("localScore")));
            int rank = myIndex + 1;
            if (myIndex < 0) { rank = 1; for (Score s : board) if (s.score > score) rank++; }
            int cut = board.size() >= 10 ? board.get(9).score : 0;
            out.put("myRank", new JSONObject().put("rank", rank).put("score", score).put("inTop10", rank <= 10)
                .put("pointsToTop10", rank <= 10 ? 0 : cut - score + 1));
        }
        return out;
    }

    private JSONObject championMessage(User u, String slug, JSONObject body) throws Exception {
        String period = period(body.optString("period")), msg = body.optString("message").trim();
        List<Score> board = board(slug, period);
        if (board.isEmpty() || board.get(0).user != u) throw new Fail(403, "Only the reigning champion can set this message");
        if (msg.isEmpty()) throw new Fail(400, "The message is empty");
        messages.put(msgKey(slug, period, u), msg);
        return new JSONObject().put("period", period).put("message", msg);
    }

    // ── Telemetry, referrals ──────────────────────────────────────────────
    /** Up to three busiest hours of 7..21 with play in them, at least 3 hours apart, in order. */
    private static JSONObject recommendHours(JSONArray hist) throws Exception {
        if (hist == null || hist.length() != 24) throw new Fail(400, "hourlyHistogram needs 24 entries");
        List<Integer> picks = new ArrayList<>();
        for (int n = 0; n < 3; n++) {
            int best = -1;
            for (int h = 7; h <= 21; h++) {
                boolean near = false;
                for (int x : picks) near |= Math.abs(x - h) < 3;
                if (!near && hist.optInt(h) > 0 && (best < 0 || hist.optInt(h) > hist.optInt(best))) best = h;
            }
            if (best >= 0) picks.add(best);
        }
        picks.sort(null);
        return new JSONObject().put("recommendedNotifHours", new JSONArray(picks));
    }

    private static String inviteCode(User u) {
        // Up to 6 letters of the name (padded with X to 3), then the account number: "NOVA001".
        String s = u.username.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "") + "XXX";
        return s.substring(0, Math.max(3, Math.min(6, s.length() - 3))) + String.format(Locale.ROOT, "%03d", u.num);
    }

    private JSONObject claimInvite(User u, String code) throws Exception {
        String clean = code.trim().toUpperCase(Locale.ROOT);
        User inviter = null;
        for (User x : users.values()) if (inviteCode(x).equals(clean)) inviter = x;
        if (inviter == null) throw new Fail(404, "Unknown invite code");
        if (inviter == u) throw new Fail(400, "You cannot redeem your own invite code");
        if (u.claimedInvite) throw new Fail(409, "An invite code was already redeemed on this account");
        u.claimedInvite = true; u.coins += REFEREE_BONUS;
        inviter.referrals++; inviter.coins += REFERRER_BONUS;
        return new JSONObject().put("claimed", true).put("bonusCoins", REFEREE_BONUS).put("spendable", u.coins);
    }

    // ── Helpers ───────────────────────────────────────────────────────────
    private static String email(JSONObject body) { return body.optString("email").trim().toLowerCase(Locale.ROOT); }
    private String token() { return UUID.randomUUID().toString().replace("-", ""); }
    private static int parseInt(String s) { try { return Integer.parseInt(s); } catch (Exception e) { return 0; } }

    /** Parses a query string or form body (a=1&b=2) into its decoded fields. */
    private static Map<String, String> form(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    /** Runs the stand-in on the port given as the first argument (default 8787) until stopped. */
    public static void main(String[] args) throws IOException {
        AgsServerStub s = new AgsServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        System.out.println("[ags-stub] game server stand-in listening on " + s.url());
    }
}
