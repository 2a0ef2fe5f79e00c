// Stand-in replacement for Tumblr (www.tumblr.com and api.tumblr.com can't be had): what the app's
// Signpost and Jumblr calls use (ShareWithTumblrActivity, UploadLookActivity). On http 127.0.0.1:18082
// the OAuth 1.0a sign-in (request token, the browser's authorize page, access token; the app's
// tumblr_*_url strings point here); on https 127.0.0.1:443 the API v2 that Jumblr always calls as
// https://api.tumblr.com/v2: user/info (the signed-in user's name and blogs) and blog/<blog>/post
// (photo posts, recorded). The test JVM maps api.tumblr.com to 127.0.0.1 with
// -Djdk.net.hosts.file=stubs/server/tumblr/hosts and trusts this server's certificate
// (stubs/server/tumblr/keystore.p12) through -Djavax.net.ssl.trustStore=stubs/server/tumblr/truststore.p12
// (pom.xml, surefire argLine). The key store is read from the working directory (the project's), or
// from -Dstubs.tumblr.keystore=<file>. Port 443 needs root.
// Run standalone: java -cp <classes> stubs.tumblr.TumblrServer [oauthPort] [apiPort]
package stubs.tumblr;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import stubs.twitter.OAuthProvider;
import stubs.twitter.OAuthReq;

public class TumblrServer {
    public static final int DEFAULT_OAUTH_PORT = 18082, DEFAULT_API_PORT = 443;
    /** The account that signs in at the authorize page, and its blogs. */
    public static final String USER_NAME = "lookbook-tester";
    public static final List<String> BLOGS = List.of("lookbook-tester", "lookbook-tester-looks");
    static final String KEY_STORE = "stubs/server/tumblr/keystore.p12", KEY_STORE_PASSWORD = "lookbook";

    /** A created post. */
    public record Post(long id, String blog, String type, String caption, String link, String photoName, byte[] photo) {}

    private final int oauthPort, apiPort;
    private final OAuthProvider oauth = new OAuthProvider("");
    private final List<Post> posts = Collections.synchronizedList(new ArrayList<>());
    private HttpServer oauthServer;
    private HttpsServer apiServer;

    public TumblrServer() { this(DEFAULT_OAUTH_PORT, DEFAULT_API_PORT); }

    public TumblrServer(int oauthPort, int apiPort) {
        this.oauthPort = oauthPort;
        this.apiPort = apiPort;
    }

    public static void main(String[] args) throws Exception {
        TumblrServer s = new TumblrServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_OAUTH_PORT,
                args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_API_PORT);
        s.start();
        System.out.println("Tumblr stand-in listening on http://127.0.0.1:" + s.oauthPort + " and https://127.0.0.1:" + s.apiPort);
    }

    public synchronized void start() throws IOException {
        SSLContext ssl;
        try (InputStream in = new FileInputStream(System.getProperty("stubs.tumblr.keystore", KEY_STORE))) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, KEY_STORE_PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, KEY_STORE_PASSWORD.toCharArray());
            ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
        oauthServer = HttpServer.create(new InetSocketAddress("127.0.0.1", oauthPort), 0);
        oauthServer.createContext("/", this::handle);
        apiServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", apiPort), 0);
        apiServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        apiServer.createContext("/", this::handle);
        oauthServer.start();
        apiServer.start();
    }

    public synchronized void stop() {
        if (oauthServer != null) oauthServer.stop(0);
        if (apiServer != null) apiServer.stop(0);
        oauthServer = null;
        apiServer = null;
    }

    /** The posts created so far, oldest first. */
    public List<Post> posts() {
        synchronized (posts) { return new ArrayList<>(posts); }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            OAuthReq r = new OAuthReq(ex);
            boolean api = ex instanceof com.sun.net.httpserver.HttpsExchange;
            String key = r.method + " " + r.path;
            if (!api && key.equals("POST /oauth/request_token")) oauth.requestToken(r);
            else if (!api && key.equals("GET /oauth/authorize")) oauth.authorize(r);
            else if (!api && key.equals("POST /oauth/access_token")) oauth.accessToken(r);
            else if (api && !oauth.signedIn(r)) send(r, 401, "Not Authorized", new JSONArray());
            else if (api && key.equals("GET /v2/user/info")) userInfo(r);
            else if (api && r.method.equals("POST") && r.path.matches("/v2/blog/[^/]+/post")) post(r, r.path.split("/")[3]);
            else send(r, 404, "Not Found", new JSONArray());
        } catch (RuntimeException | JSONException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private void userInfo(OAuthReq r) throws IOException, JSONException {
        JSONArray blogs = new JSONArray();
        for (String b : BLOGS) {
            blogs.put(new JSONObject().put("name", b).put("title", b).put("url", "http://" + b + ".tumblr.com/")
                    .put("primary", b.equals(BLOGS.get(0))).put("followers", 0).put("type", "public"));
        }
        JSONObject user = new JSONObject().put("name", USER_NAME).put("likes", 0).put("following", 0)
                .put("default_post_format", "html").put("blogs", blogs);
        send(r, 200, "OK", new JSONObject().put("user", user));
    }

    /** blog/<name or name.tumblr.com>/post: a photo post needs its photo (data[0] or source). */
    private void post(OAuthReq r, String host) throws IOException, JSONException {
        String blog = host.endsWith(".tumblr.com") ? host.substring(0, host.length() - ".tumblr.com".length()) : host;
        String type = r.params.getOrDefault("type", "text");
        byte[] photo = r.files.get("data[0]");
        if (!BLOGS.contains(blog)) {
            send(r, 403, "Forbidden", new JSONArray());
        } else if (!type.equals("photo")) {
            send(r, 400, "Bad Request", new JSONObject().put("errors", new JSONArray().put("This stand-in takes photo posts only.")));
        } else if ((photo == null || photo.length == 0) && r.params.get("source") == null) {
            send(r, 400, "Bad Request", new JSONObject().put("errors", new JSONArray().put("Error uploading photo.")));
        } else {
            Post p;
            synchronized (posts) {
                p = new Post(5000 + posts.size(), blog, type, r.params.get("caption"), r.params.get("link"),
                        r.fileNames.get("data[0]"), photo);
                posts.add(p);
            }
            send(r, 201, "Created", new JSONObject().put("id", p.id));
        }
    }

    private static void send(OAuthReq r, int status, String msg, Object response) throws IOException, JSONException {
        JSONObject body = new JSONObject().put("meta", new JSONObject().put("status", status).put("msg", msg)).put("response", response);
        r.send(status, "application/json; charset=utf-8", body.toString());
    }
}
