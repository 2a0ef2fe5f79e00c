// Stand-in replacement for the Lookbook app's backend (its real HTTP JSON server can't be had).
// A small working HTTP JSON server for the api_* URLs of the app's strings, with all state in
// memory, computed from what the app sends. Starts empty.
// Run standalone: java -cp <android-all.jar or org.json>:<classes> stubs.backend.BackendServer [port] [host]
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import stubs.backend.Req.Err;

import static stubs.backend.Store.Coll;
import static stubs.backend.Store.Comment;
import static stubs.backend.Store.Look;
import static stubs.backend.Store.Msg;
import static stubs.backend.Store.Note;
import static stubs.backend.Store.User;
import static stubs.backend.Store.arr;
import static stubs.backend.Store.normGender;
import static stubs.backend.Store.obj;
import static stubs.backend.Store.page;
import static stubs.backend.Store.put;

public class BackendServer {
    public static final int DEFAULT_PORT = 18080;
    static final int LOOKS_PAGE = 12, PAGE = 20;
    static final long DAY = 86400000L;

    private interface Handler { Object handle(Req r) throws Exception; }

    private record Route(String methods, String[] pattern, Handler handler) {}

    private final List<Route> routes = new ArrayList<>();
    private final Store db = new Store();
    private final String host;
    private int port;
    private HttpServer server;
    private ExecutorService pool;

    public BackendServer() { this(DEFAULT_PORT); }

    public BackendServer(int port) { this("127.0.0.1", port); }

    public BackendServer(String host, int port) {
        this.host = host;
        this.port = port;
        defineRoutes();
    }

    public static void main(String[] args) throws IOException {
        BackendServer s = new BackendServer(args.length > 1 ? args[1] : "127.0.0.1",
                args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        s.start();
        System.out.println("Lookbook stand-in backend listening on http://" + s.host + ":" + s.port());
    }

    public synchronized void start() throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.createContext("/", this::exchange);
        server.start();
        port = server.getAddress().getPort();
    }

    public void start(int port) throws IOException {
        this.port = port;
        start();
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        pool.shutdownNow();
        server = null;
    }

    public int port() { return port; }

    // ---- dispatch ---------------------------------------------------------------------------

    private void on(String methods, String pattern, Handler h) {
        routes.add(new Route(methods, pattern.split("/"), h));
    }

    /** "*" matches one segment, a final "*?" zero or one; wildcards become Req.args. */
    private static String[] match(String[] pat, List<String> seg) {
        boolean optLast = pat[pat.length - 1].equals("*?");
        if (seg.size() != pat.length && !(optLast && seg.size() == pat.length - 1)) return null;
        List<String> args = new ArrayList<>();
        for (int i = 0; i < pat.length; i++) {
            if (i == seg.size()) break;
            if (pat[i].startsWith("*")) args.add(seg.get(i));
            else if (!pat[i].equals(seg.get(i))) return null;
        }
        return args.toArray(new String[0]);
    }

    private void exchange(HttpExchange ex) throws IOException {
        int status;
        byte[] out;
        String type = "application/json; charset=utf-8";
        Req r = null;
        try {
            r = new Req(ex);
            Object body = null;
            boolean pathFound = false;
            synchronized (db) {
                db.base = r.base;
                for (Route rt : routes) {
                    String[] args = match(rt.pattern, r.seg);
                    if (args == null) continue;
                    pathFound = true;
                    if (!Arrays.asList(rt.methods.split(",")).contains(r.method)) continue;
                    r.args = args;
                    body = rt.handler.handle(r);
                    break;
                }
            }
            if (body == null) throw new Err(pathFound ? 405 : 404, pathFound ? "Method not allowed" : "Not found");
            status = r.status;
            if (body instanceof Object[] blob) {   // photo: {bytes, content type}
                out = (byte[]) blob[0];
                type = (String) blob[1];
            } else {
                out = body.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Err e) {
            status = e.status;
            out = error(e.getMessage()).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = error("Server error: " + e).toString().getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        if (r != null && r.setCookie != null)
            ex.getResponseHeaders().add("Set-Cookie", Req.COOKIE + "=" + r.setCookie + "; Path=/");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    static JSONObject error(String msg) {
        return obj("status", "error", "success", false, "msg", msg, "errors", arr(List.of(msg)));
    }

    static JSONObject success(Object... kv) {
        return put(obj("status", "success", "success", true, "msg", "success"), kv);
    }

    // ---- helpers ----------------------------------------------------------------------------

    private User viewer(Req r) { return r.session == null ? null : db.users.get(db.sessions.get(r.session)); }

    private User need(Req r) {
        User u = viewer(r);
        if (u == null) throw new Err(401, "Please log in");
        return u;
    }

    private static int id(String s) {
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { throw new Err(404, "Not found"); }
    }

    private User userArg(String s) {
        User u = db.users.get(id(s));
        if (u == null) throw new Err(404, "User not found");
        return u;
    }

    private Look lookArg(String s) {
        Look l = db.looks.get(id(s));
        if (l == null) throw new Err(404, "Look not found");
        return l;
    }

    private static String required(Req r, String key, String msg) {
        String v = r.param(key, "");
        if (v.isEmpty()) throw new Err(422, msg);
        return v;
    }

    private JSONObject login(Req r, User u) {
        r.setCookie = UUID.randomUUID().toString().replace("-", "");
        db.sessions.put(r.setCookie, u.id);
        return success("user", db.user(u, u, false));
    }

    private JSONArray wrapLooks(List<Look> ls) {
        return arr(ls.stream().map(l -> obj("look", db.look(l))).collect(Collectors.toList()));
    }

    private JSONObject looksPage(Req r, List<Look> ls, int pageArg) {
        return obj("looks", wrapLooks(page(ls, r.page(pageArg), LOOKS_PAGE)));
    }

    private JSONObject usersPage(Req r, List<User> us, int page) {
        User v = viewer(r);
        boolean previews = r.has("previews");
        return obj("users", arr(page(us, page, PAGE).stream().map(u -> obj("user", db.user(u, v, previews)))
                .collect(Collectors.toList())));
    }

    /** Gender filter from "gender=girls|guys|both" (or a bare "girls"/"guys" key): "girl", "guy" or null. */
    private static Predicate<Look> genderFilter(Req r) {
        String g = r.has("gender") ? normGender(r.param("gender")) : r.has("girls") ? "girl" : r.has("guys") ? "guy" : "";
        return g.equals("girl") || g.equals("guy") ? l -> normGender(l.user.gender).equals(g) : l -> true;
    }

    private static long since(String period) {
        long now = Store.now();
        switch (period == null ? "" : period) {
            case "today": return now - DAY;
            case "this_week": case "week": return now - 7 * DAY;
            case "this_month": case "month": return now - 30 * DAY;
            case "this_year": case "year": return now - 365 * DAY;
            default: return 0;
        }
    }

    private static String timeParam(Req r) {
        if (r.has("time")) return r.param("time");
        for (String t : new String[] {"today", "this_week", "this_month", "this_year"}) if (r.has(t)) return t;
        return null;
    }

    private List<Look> allLooks(Predicate<Look> p) {
        return db.looks.values().stream().filter(p).sorted(Store.NEWEST).collect(Collectors.toList());
    }

    private static boolean textMatch(Look l, String q) {
        StringBuilder sb = new StringBuilder(l.title + " " + l.desc + " " + l.user.name() + " " + l.user.username);
        for (int i = 0; i < l.items.length(); i++) {
            JSONObject it = l.items.optJSONObject(i);
            if (it != null) sb.append(' ').append(it.optString("name")).append(' ').append(it.optString("brand_name"));
        }
        String text = sb.toString().toLowerCase(Locale.ROOT);
        for (String w : q.toLowerCase(Locale.ROOT).split("\\s+")) if (!text.contains(w)) return false;
        return true;
    }

    private static String stream(String name) {
        for (String s : Store.STREAMS) if (s.equalsIgnoreCase(name)) return s;
        return null;
    }

    private Object photoBlob(String name) {
        String key = name.replaceFirst("(_(small|medium|large))?\\.[a-z]+$", "");
        if (key.equals("default")) return new Object[] {DEFAULT_AVATAR, "image/png"};
        byte[] b = db.photos.get(key);
        if (b == null) throw new Err(404, "Photo not found");
        return new Object[] {b, db.photoTypes.get(key)};
    }

    /** A 1x1 grey PNG for users without a photo. */
    private static final byte[] DEFAULT_AVATAR = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNoAAAAggCBd81ytgAAAABJRU5ErkJggg==");

    // ---- routes; literal segments before numeric ids ----------------------------------------

    private void defineRoutes() {
        on("GET", "photos/*", r -> photoBlob(r.args[0]));

        // account
        on("POST", "login", r -> {
            String key = r.param("user", "").toLowerCase(Locale.ROOT);
            User u = db.users.values().stream().filter(x -> !key.isEmpty()
                    && (x.email.equalsIgnoreCase(key) || x.username.equalsIgnoreCase(key))).findFirst().orElse(null);
            if (u == null || u.pass == null || !u.pass.equals(r.param("pass"))) throw new Err(422, "Invalid e-mail or password");
            return login(r, u);
        });
        on("POST", "login_with_facebook", r -> {
            Integer id = db.fbUser(r.param("facebook_token", ""));
            if (id == null) throw new Err(404, "no_user");
            return login(r, db.users.get(id));
        });
        on("POST", "register", r -> {
            String fb = r.param("facebook_token", "");
            String email = r.param("email", r.param("user", "")).toLowerCase(Locale.ROOT);
            String first = required(r, "first_name", "Please enter your name");
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Err(422, "Please enter a valid e-mail address");
            if (fb.isEmpty() && r.param("pass", "").isEmpty()) throw new Err(422, "Please enter a password");
            if (db.users.values().stream().anyMatch(x -> x.email.equals(email))) throw new Err(422, "E-mail already taken");
            if (!fb.isEmpty() && db.fbUser(fb) != null) throw new Err(422, "This Facebook account is already registered");
            User u = new User(db.nextId());
            u.email = email;
            u.pass = fb.isEmpty() ? r.param("pass") : null;
            String[] names = first.split("\\s+", 2);
            u.first = names[0];
            u.last = names.length > 1 ? names[1] : r.param("last_name", "");
            u.gender = Store.userGender(r.param("gender", ""));
            u.username = uniqueUsername(email.substring(0, email.indexOf('@')));
            if (!fb.isEmpty()) u.links.put("facebook", fb);
            db.users.put(u.id, u);
            return login(r, u);
        });

        // users: literal paths first
        on("GET,POST", "users/spotlight", r -> {
            List<User> us = db.users.values().stream()
                    .sorted(Comparator.comparingInt((User u) -> -db.karma(u, 0))
                            .thenComparingInt(u -> -db.looksOf(u).size()).thenComparingInt(u -> u.id))
                    .collect(Collectors.toList());
            String key = r.session == null ? "" : r.session;
            int from = r.method.equals("GET") ? 0 : db.spotlight.getOrDefault(key, 0);
            List<User> batch = from >= us.size() ? List.of() : us.subList(from, Math.min(us.size(), from + 10));
            db.spotlight.put(key, from + batch.size());
            User v = viewer(r);
            return obj("users", arr(batch.stream().map(u -> obj("user", db.user(u, v, false))).collect(Collectors.toList())));
        });
        on("GET", "users/search", r -> {
            String q = r.param("q", "").toLowerCase(Locale.ROOT);
            String g = r.has("gender") ? normGender(r.param("gender")) : r.has("girls") ? "girl" : r.has("guys") ? "guy" : "";
            List<User> us = db.users.values().stream()
                    .filter(u -> (u.name() + " " + u.username).toLowerCase(Locale.ROOT).contains(q))
                    .filter(u -> !(g.equals("girl") || g.equals("guy")) || normGender(u.gender).equals(g))
                    .collect(Collectors.toList());
            return usersPage(r, us, r.page(-1));
        });
        on("PUT,POST", "users/edit", this::editUser);
        on("GET,POST", "users/*", r -> {
            User u = userArg(r.args[0]), v = viewer(r);
            JSONObject o = db.user(u, v, r.has("previews"));
            put(o, "comments", arr(db.commentsWhere(c -> c.profile == u).stream().limit(5).map(db::comment)
                    .collect(Collectors.toList())));
            return put(obj("user", o), "status", "success");
        });
        on("GET", "users/*/looks/*?", r -> {
            User u = userArg(r.args[0]);
            return looksPage(r, allLooks(l -> l.user == u).stream().filter(genderFilter(r)).collect(Collectors.toList()), 1);
        });
        on("GET", "users/*/hyped_looks/*?", r -> {
            List<Look> ls = new ArrayList<>();
            for (int id : userArg(r.args[0]).hyped) if (db.looks.containsKey(id)) ls.add(db.looks.get(id));
            Collections.reverse(ls);
            return looksPage(r, ls, 1);
        });
        on("GET", "users/*/fans", r -> {
            List<User> us = userArg(r.args[0]).fans.keySet().stream().map(db.users::get).collect(Collectors.toList());
            Collections.reverse(us);
            return usersPage(r, us, r.page(-1));
        });
        on("GET", "users/*/fanned", r -> {
            List<User> us = userArg(r.args[0]).fanned.stream().map(db.users::get).collect(Collectors.toList());
            Collections.reverse(us);
            return usersPage(r, us, r.page(-1));
        });
        on("GET", "users/*/collections", r -> {
            User u = userArg(r.args[0]);
            List<Coll> cs = db.colls.values().stream().filter(c -> c.owner == u).collect(Collectors.toList());
            Collections.reverse(cs);
            return arr(page(cs, r.page(-1), PAGE).stream().map(db::coll).collect(Collectors.toList()));
        });
        on("GET", "users/*/comments", r -> {
            User u = userArg(r.args[0]);
            return commentsPage(r, db.commentsWhere(c -> c.profile == u));
        });
        on("POST,DELETE", "users/*/fan", r -> {
            User me = need(r), u = userArg(r.args[0]);
            if (u == me) throw new Err(422, "You can't fan yourself");
            if (r.method.equals("POST")) {
                if (me.fanned.add(u.id)) {
                    u.fans.put(me.id, Store.now());
                    db.notify(u, me, "fan", null, "is now your fan");
                }
                return success("status", "fanned", "fans_count", u.fans.size());
            }
            if (me.fanned.remove(u.id)) {
                u.fans.remove(me.id);
                db.unnotify(u, me, "fan", null);
            }
            return success("status", "unfanned", "fans_count", u.fans.size());
        });

        // look lists
        on("GET", "looks/search", r -> {
            String q = r.param("q", "").trim();
            if (!q.isEmpty() && r.page(-1) == 1) db.searches.merge(q.toLowerCase(Locale.ROOT), 1, Integer::sum);
            long since = since(timeParam(r));
            List<Look> ls = allLooks(l -> l.created >= since && (q.isEmpty() || textMatch(l, q)))
                    .stream().filter(genderFilter(r)).collect(Collectors.toList());
            if (!("latest".equals(r.param("sort")) || r.has("latest")))
                ls.sort(Comparator.comparingInt((Look l) -> -l.hypes.size()).thenComparing(Store.NEWEST));
            return looksPage(r, ls, -1);
        });
        on("GET", "looks/hot/*?", r -> {
            long now = Store.now();
            List<Look> ls = allLooks(genderFilter(r));
            ls.sort(Comparator.comparingDouble((Look l) ->
                    -(l.hypes.size() + 1) / Math.pow((now - l.created) / 3600000.0 + 2, 1.5)).thenComparing(Store.NEWEST));
            return looksPage(r, ls, 0);
        });
        on("GET", "looks/new/*?", r -> looksPage(r, allLooks(genderFilter(r)), 0));
        on("GET", "looks/top/*?", r -> {
            List<Look> ls = allLooks(genderFilter(r));
            ls.sort(Comparator.comparingInt((Look l) -> -l.hypes.size()).thenComparing(Store.NEWEST));
            return looksPage(r, ls, 0);
        });
        on("GET", "looks/feed/*?", r -> {
            User me = need(r);
            JSONObject o = looksPage(r, allLooks(l -> me.fanned.contains(l.user.id)), 0);
            if (r.page(0) == 1) me.feedSeenAt = Store.now();
            return o;
        });

        // looks
        on("POST", "looks", this::createLook);
        on("GET", "looks/*", r -> obj("look", db.look(lookArg(r.args[0]))));
        on("POST,DELETE", "looks/*/delete", r -> {
            User me = need(r);
            Look l = lookArg(r.args[0]);
            if (l.user != me) throw new Err(403, "You can only delete your own looks");
            db.looks.remove(l.id);
            db.users.values().forEach(u -> u.hyped.remove(l.id));
            db.colls.values().forEach(c -> c.looks.remove(l));
            db.comments.values().removeIf(c -> c.look == l);
            db.notes.removeIf(n -> n.look == l);
            return success();
        });
        on("POST", "looks/*/hype", r -> {
            User me = need(r);
            Look l = lookArg(r.args[0]);
            if (l.hypes.remove(me.id) != null) {
                me.hyped.remove(l.id);
                db.unnotify(l.user, me, "hype", l);
                return obj("status", "unhyped", "success", true, "hypes_count", l.hypes.size());
            }
            l.hypes.put(me.id, Store.now());
            me.hyped.add(l.id);
            db.notify(l.user, me, "hype", l, "hyped your look " + l.title);
            return obj("status", "hyped", "success", true, "hypes_count", l.hypes.size());
        });
        on("POST", "looks/*/flag", r -> {
            lookArg(r.args[0]).flags.add(r.all("reasons[]"));
            return success();
        });
        on("GET", "looks/*/comments", r -> {
            Look l = lookArg(r.args[0]);
            return commentsPage(r, db.commentsWhere(c -> c.look == l));
        });

        // comments
        on("POST", "comments", r -> {
            User me = need(r);
            String body = required(r, "body", "Please write a comment");
            boolean love = r.param("love", "").matches("1|true");
            Comment c;
            if ("look".equals(r.param("type")) || (r.param("user_id") == null && r.param("id") != null)) {
                Look l = lookArg(r.param("id", ""));
                c = new Comment(db.nextId(), me, l, null, body, love);
                db.notify(l.user, me, "comment", l, (love ? "loved your look " : "commented on your look ") + l.title);
            } else {
                User u = userArg(r.param("user_id", ""));
                c = new Comment(db.nextId(), me, null, u, body, false);
                db.notify(u, me, "profile_comment", null, "commented on your profile");
            }
            db.comments.put(c.id, c);
            r.status = 201;
            return success("comment", db.comment(c));
        });
        on("POST", "comments/*/flag", r -> {
            Comment c = db.comments.get(id(r.args[0]));
            if (c == null) throw new Err(404, "Comment not found");
            c.flags.addAll(r.all("reasons[]"));
            if (r.param("comment_flag[note]") != null) c.flags.add("note: " + r.param("comment_flag[note]"));
            return success();
        });

        // collections
        on("POST", "collections", r -> {
            User me = need(r);
            Coll c = new Coll(db.nextId(), me, required(r, "name", "Please name the collection"));
            db.colls.put(c.id, c);
            r.status = 201;
            return db.coll(c);
        });
        on("POST,DELETE", "collections/*/looks/*", r -> {
            User me = need(r);
            Coll c = collArg(r.args[0]);
            if (c.owner != me) throw new Err(403, "This is not your collection");
            Look l = lookArg(r.args[1]);
            c.looks.remove(l);
            if (r.method.equals("POST")) c.looks.add(0, l);
            return success("collection", db.coll(c));
        });
        on("GET", "collections/*/looks", r -> wrapLooks(page(collArg(r.args[0]).looks, r.page(-1), LOOKS_PAGE)));

        // streams
        on("GET", "streams", r -> {
            List<JSONObject> streams = new ArrayList<>();
            for (String s : Store.STREAMS)
                streams.add(obj("name", s, "backgrounds", arr(allLooks(l -> textMatch(l, s)).stream().limit(3)
                        .map(l -> db.photoUrl(l.photo, "large")).collect(Collectors.toList()))));
            List<String> top = db.searches.entrySet().stream()
                    .sorted(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()))
                    .limit(10).map(Map.Entry::getKey).collect(Collectors.toList());
            return obj("streams", arr(streams), "top_search_queries", arr(top));
        });
        on("GET", "streams/*", r -> {
            String s = stream(r.args[0]);
            if (s == null) throw new Err(404, "Stream not found");
            return looksPage(r, allLooks(l -> textMatch(l, s)).stream().filter(genderFilter(r)).collect(Collectors.toList()), -1);
        });

        // leaders
        on("GET", "leaders", r -> {
            long since = since(r.param("period", "this_week"));
            User v = viewer(r);
            JSONObject o = obj();
            for (String g : new String[] {"girl", "guy"}) {
                List<JSONObject> list = db.users.values().stream()
                        .filter(u -> normGender(u.gender).equals(g))
                        .filter(u -> db.karma(u, since) > 0 || db.looksOf(u).stream().anyMatch(l -> l.created >= since))
                        .sorted(Comparator.comparingInt((User u) -> -db.karma(u, since)).thenComparingInt(u -> u.id))
                        .limit(20)
                        .map(u -> obj("user", put(db.user(u, v, false), "karma_gain", db.karma(u, since))))
                        .collect(Collectors.toList());
                put(o, g + "s", arr(list));
            }
            return o;
        });

        // notifications (bare array)
        on("GET", "notifications", r -> {
            User me = need(r);
            List<Note> ns = db.notes.stream().filter(n -> n.to == me)
                    .sorted(Comparator.comparingInt((Note n) -> -n.order)).collect(Collectors.toList());
            JSONArray a = arr(page(ns, r.page(-1), PAGE).stream().map(db::note).collect(Collectors.toList()));
            if (r.page(-1) == 1) ns.forEach(n -> n.seen = true);
            return a;
        });

        // messages
        on("GET", "messages", r -> threadList(r, false));
        on("POST", "messages", r -> {
            User me = need(r);
            User to = userArg(r.param("to_user_id", ""));
            if (to == me) throw new Err(422, "You can't message yourself");
            Msg m = new Msg(db.nextId(), me, to, required(r, "body", "Please add a body to your message"));
            db.threadId(me, to);
            db.messages.add(m);
            r.status = 201;
            return success("message", db.msg(m));
        });
        on("GET", "messages/other", r -> threadList(r, true));
        on("GET", "messages/*", r -> {
            User me = need(r), u = userArg(r.args[0]);
            List<Msg> all = db.threads(me).getOrDefault(u.id, List.of());
            List<Msg> newestFirst = new ArrayList<>(all);
            Collections.reverse(newestFirst);
            List<Msg> pg = new ArrayList<>(page(newestFirst, r.page(-1), PAGE));
            Collections.reverse(pg);   // each page chronological, page 1 = newest
            JSONObject o = obj("message_thread", obj("id", db.threadId(me, u), "seen", !Store.unseenFor(me, all),
                    "messages", arr(pg.stream().map(db::msg).collect(Collectors.toList()))));
            if (r.page(-1) == 1) all.stream().filter(m -> m.to == me).forEach(m -> m.seen = true);
            return o;
        });

        // feedback, social connections
        on("POST", "feedback", r -> {
            db.feedback.add(obj("category", r.param("category", ""), "message", required(r, "message", "Please write a message"),
                    "user_id", viewer(r) == null ? null : viewer(r).id, "at", Store.date(Store.now())));
            return success();
        });
        on("POST", "connect/*", r -> {
            User me = need(r);
            String net = r.args[0];
            String token;
            switch (net) {
                case "facebook":
                    token = required(r, "facebook_access_token", "Missing Facebook access token");
                    Integer other = db.fbUser(token);
                    if (other != null && other != me.id) throw new Err(422, "This Facebook account is linked to another user");
                    break;
                case "twitter":
                    token = required(r, "twitter_token", "Missing Twitter token") + ":"
                            + required(r, "twitter_secret", "Missing Twitter secret");
                    break;
                case "tumblr":
                    token = required(r, "tumblr_token", "Missing Tumblr token") + ":"
                            + required(r, "tumblr_secret", "Missing Tumblr secret") + ":" + r.param("tumblr_name", "");
                    break;
                default:
                    throw new Err(404, "Unknown network");
            }
            me.links.put(net, token);
            return success("connected", true, "user", db.user(me, me, false));
        });
    }

    private Coll collArg(String s) {
        Coll c = db.colls.get(id(s));
        if (c == null) throw new Err(404, "Collection not found");
        return c;
    }

    private JSONObject commentsPage(Req r, List<Comment> cs) {
        return obj("comments", arr(page(cs, r.page(-1), PAGE).stream().map(c -> obj("comment", db.comment(c)))
                .collect(Collectors.toList())));
    }

    private JSONObject threadList(Req r, boolean other) {
        User me = need(r);
        Map<Integer, List<Msg>> th = db.threads(me);
        int inbox = 0, others = 0;
        List<Map.Entry<Integer, List<Msg>>> box = new ArrayList<>();
        for (Map.Entry<Integer, List<Msg>> e : th.entrySet()) {
            boolean isOther = Store.isOther(me, e.getKey(), e.getValue());
            if (Store.unseenFor(me, e.getValue())) { if (isOther) others++; else inbox++; }
            if (isOther == other) box.add(e);
        }
        box.sort(Comparator.comparingInt(e -> -e.getValue().get(e.getValue().size() - 1).id));
        List<JSONObject> list = page(box, r.page(-1), PAGE).stream().map(e -> obj(
                "id", db.threadId(me, db.users.get(e.getKey())), "seen", !Store.unseenFor(me, e.getValue()),
                "last_message", db.msg(e.getValue().get(e.getValue().size() - 1)))).collect(Collectors.toList());
        return obj("unread_counts", obj("inbox", inbox, "other", others), "message_threads", arr(list));
    }

    private String uniqueUsername(String wanted) {
        String base = wanted.replaceAll("[^A-Za-z0-9_]", "");
        if (base.isEmpty()) base = "user";
        String name = base;
        for (int n = 2; usernameTaken(name, null); n++) name = base + n;
        return name;
    }

    private boolean usernameTaken(String name, User except) {
        return db.users.values().stream().anyMatch(u -> u != except && u.username.equalsIgnoreCase(name));
    }

    private Object editUser(Req r) {
        User me = need(r);
        String username = r.param("username", "");
        if (!username.isEmpty() && !username.equals(me.username)) {
            if (!username.matches("[A-Za-z0-9_.]{2,30}")) throw new Err(422, "Usernames may only use letters, digits, _ and .");
            if (usernameTaken(username, me)) throw new Err(422, "Username already taken");
        }
        String email = r.param("email", "").toLowerCase(Locale.ROOT);
        if (!email.isEmpty() && !email.equals(me.email)) {
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Err(422, "Please enter a valid e-mail address");
            if (db.users.values().stream().anyMatch(u -> u != me && u.email.equals(email))) throw new Err(422, "E-mail already taken");
        }
        byte[] photo = r.files.get("photo");
        String photoKey = null;
        if (photo != null && photo.length > 0 && (photoKey = db.addPhoto("u" + me.id + "v", photo)) == null)
            throw new Err(422, "The photo must be a JPEG, PNG or GIF image");
        String d = r.param("birthday_day", ""), m = r.param("birthday_month", ""), y = r.param("birthday_year", "");
        if (!d.isEmpty() || !m.isEmpty() || !y.isEmpty()) {
            try {
                me.birthday = String.format(Locale.ROOT, "%04d-%02d-%02d", Integer.parseInt(y), Integer.parseInt(m), Integer.parseInt(d));
            } catch (NumberFormatException e) {
                throw new Err(422, "Please enter a valid birthday");
            }
        }
        if (!username.isEmpty()) me.username = username;
        if (!email.isEmpty()) me.email = email;
        if (photoKey != null) me.photo = photoKey;
        if (!r.param("first_name", "").isEmpty()) {
            me.first = r.param("first_name", "");
            me.last = r.param("last_name", "");
        }
        if (r.has("gender")) me.gender = Store.userGender(r.param("gender"));
        if (r.has("country_id")) me.countryId = Math.max(0, r.intParam("country_id", 0));
        if (r.has("location")) me.location = r.param("location", "");
        if (r.has("occupation")) me.occupation = r.param("occupation", "");
        if (r.has("instagram")) me.instagram = r.param("instagram", "");
        if (r.has("about")) me.about = r.param("about", "");
        if (r.has("blog")) me.blog = r.param("blog", "").matches("https?://") ? "" : r.param("blog", "");
        if (r.has("website")) me.website = r.param("website", "").matches("https?://") ? "" : r.param("website", "");
        return success("user", db.user(me, me, false));
    }

    private Object createLook(Req r) throws JSONException {
        User me = need(r);
        // posting on to a network needs the account connected through connect/{network}
        for (String net : new String[] {"facebook", "twitter", "tumblr"})
            if (r.param("post_to_" + net, "").equals("true") && !me.links.containsKey(net)) throw new Err(422, "Please connect your " + net + " account first");
        String title = required(r, "title", "Please add a title");
        byte[] photo = r.files.get("photo");
        if (photo == null || photo.length == 0) throw new Err(422, "Please add a photo");
        Object[] info = Req.imageInfo(photo);
        if (info == null) throw new Err(422, "The photo must be a JPEG, PNG or GIF image");
        JSONArray items = new JSONArray();
        String tags = r.param("item_tags", "");
        if (!tags.isEmpty()) {
            JSONArray in;
            try { in = new JSONArray(tags); } catch (JSONException e) { throw new Err(422, "Invalid item tags"); }
            for (int i = 0; i < in.length(); i++) {
                JSONObject t = in.optJSONObject(i);
                if (t == null) continue;
                items.put(obj("x", t.optInt("x"), "y", t.optInt("y"), "name", t.optString("name", ""),
                        "brand_name", t.optString("brand_name", ""), "url", t.optString("url", ""), "skimlinks_url", "",
                        "category_id", t.has("category_id") ? t.optInt("category_id") : null));
            }
        }
        Look l = new Look(db.nextId(), me);
        l.title = title;
        l.desc = r.param("description", "");
        l.photo = db.addPhoto("l", photo);
        l.w = (Integer) info[0];
        l.h = (Integer) info[1];
        l.items = items;
        db.looks.put(l.id, l);
        r.status = 201;
        return success("look", db.look(l));
    }
}
