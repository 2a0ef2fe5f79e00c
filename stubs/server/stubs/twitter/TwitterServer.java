// Stand-in replacement for Twitter (api.twitter.com can't be had): a small HTTP server for what the
// app's Twitter4J calls use (ShareWithTwitterActivity, UploadLookActivity): OAuth 1.0a sign-in
// (request token, the browser's authenticate page, access token) and the status update with a photo
// (1.1/statuses/update_with_media.json), which it records. Twitter4J is pointed here by
// src/test/resources/twitter4j.properties. Default port 18081.
// Run standalone: java -cp <classes> stubs.twitter.TwitterServer [port]
package stubs.twitter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class TwitterServer {
    public static final int DEFAULT_PORT = 18081;
    /** The account that signs in at the authenticate page. */
    public static final String SCREEN_NAME = "lookbook_tester";

    /** A posted status: its text and the attached photo. */
    public record Tweet(long id, String status, String mediaName, byte[] media) {}

    private final int port;
    private final OAuthProvider oauth = new OAuthProvider("&user_id=1&screen_name=" + SCREEN_NAME);
    private final List<Tweet> tweets = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;

    public TwitterServer() { this(DEFAULT_PORT); }

    public TwitterServer(int port) { this.port = port; }

    public static void main(String[] args) throws IOException {
        TwitterServer s = new TwitterServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        s.start();
        System.out.println("Twitter stand-in listening on http://127.0.0.1:" + s.port);
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** The statuses posted so far, oldest first. */
    public List<Tweet> tweets() {
        synchronized (tweets) { return new ArrayList<>(tweets); }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            OAuthReq r = new OAuthReq(ex);
            String key = r.method + " " + r.path;
            switch (key) {
                case "POST /oauth/request_token": oauth.requestToken(r); break;
                case "GET /oauth/authenticate": case "GET /oauth/authorize": oauth.authorize(r); break;
                case "POST /oauth/access_token": oauth.accessToken(r); break;
                case "POST /1.1/statuses/update_with_media.json": update(r); break;
                default: error(r, 404, 34, "Sorry, that page does not exist");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private void update(OAuthReq r) throws IOException {
        String status = r.params.get("status");
        byte[] media = r.files.get("media[]");
        // Only checks that the access token was issued to the same consumer key; the OAuth
        // signature is never verified, unlike Twitter, which rejects badly signed requests.
        if (!oauth.signedIn(r)) {
            error(r, 401, 89, "Invalid or expired token");
        } else if (status == null || status.trim().isEmpty()) {
            error(r, 403, 170, "Missing required parameter: status");
        } else if (media == null || media.length == 0) {
            error(r, 403, 324, "Missing or invalid media");
        } else {
            Tweet t;
            synchronized (tweets) {
                for (Tweet old : tweets) {
                    if (old.status.equals(status)) {
                        error(r, 403, 187, "Status is a duplicate.");
                        return;
                    }
                }
                // Ids run in sequence from 1000 by the count of stored tweets, unlike Twitter's
                // large snowflake ids.
                t = new Tweet(1000 + tweets.size(), status, r.fileNames.get("media[]"), media);
                tweets.add(t);
            }
            SimpleDateFormat fmt = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The answer holds only id, id_str, text and created_at, whereas Twitter returns a
            // full tweet object with user, entities and more.
            JSONObject json = new JSONObject();
            try {
                json.put("id", t.id).put("id_str", String.valueOf(t.id)).put("text", status)
                        .put("created_at", fmt.format(new Date()));
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
            r.send(200, "application/json;charset=utf-8", json.toString());
        }
    }

    private static void error(OAuthReq r, int status, int code, String message) throws IOException {
        r.send(status, "application/json;charset=utf-8",
                "{\"errors\":[{\"code\":" + code + ",\"message\":" + JSONObject.quote(message) + "}]}");
    }
}
