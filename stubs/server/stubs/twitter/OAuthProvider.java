// Stand-in part of the replacements for Twitter (TwitterServer) and Tumblr (stubs.tumblr.TumblrServer),
// whose real services can't be had: the three OAuth 1.0a steps (request token, the user's approval
// in the browser, access token) for one account, the one that signs in at the "browser".
// Signatures are not checked; tokens, callbacks and verifiers are.
package stubs.twitter;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class OAuthProvider {
    private record Pending(String consumer, String callback, String[] verifier) {}

    private final String accessExtra;
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();
    private final Map<String, String> granted = new ConcurrentHashMap<>();   // access token -> consumer key

    /** accessExtra: more form fields of the access token answer (e.g. "&screen_name=x"), or "". */
    public OAuthProvider(String accessExtra) {
        this.accessExtra = accessExtra;
    }

    /** POST request_token: needs the consumer key and a callback. */
    public void requestToken(OAuthReq r) throws IOException {
        String consumer = r.oauth("oauth_consumer_key"), callback = r.oauth("oauth_callback");
        if (consumer == null || consumer.isEmpty()) {
            r.send(401, "text/plain", "Missing oauth_consumer_key");
        } else if (callback == null || callback.isEmpty()) {
            r.send(400, "text/plain", "Missing oauth_callback");
        } else {
            String token = "rt" + id();
            pending.put(token, new Pending(consumer, callback, new String[1]));
            r.send(200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=rs" + id() + "&oauth_callback_confirmed=true");
        }
    }

    /** GET authorize/authenticate?oauth_token=: the user approves; back to the callback with a verifier. */
    public void authorize(OAuthReq r) throws IOException {
        String token = r.params.get("oauth_token");
        Pending p = token == null ? null : pending.get(token);
        if (p == null) {
            r.send(404, "text/plain", "Unknown or expired oauth_token");
        } else {
            // No sign-in or approval page is shown here, unlike Twitter; the verifier is issued at
            // once and the browser is sent straight back to the callback.
            p.verifier[0] = "v" + id();
            r.redirect(p.callback + (p.callback.contains("?") ? "&" : "?") + "oauth_token=" + token + "&oauth_verifier=" + p.verifier[0]);
        }
    }

    /** POST access_token: the approved request token and its verifier become an access token. */
    public void accessToken(OAuthReq r) throws IOException {
        String token = r.oauth("oauth_token"), verifier = r.oauth("oauth_verifier");
        Pending p = token == null ? null : pending.get(token);
        if (p == null || p.verifier[0] == null || !p.verifier[0].equals(verifier)
                || !p.consumer.equals(r.oauth("oauth_consumer_key"))) {
            r.send(401, "text/plain", "Invalid request token or verifier");
        } else {
            pending.remove(token);
            String access = "at" + id();
            granted.put(access, p.consumer);
            r.send(200, "text/plain", "oauth_token=" + access + "&oauth_token_secret=as" + id() + accessExtra);
        }
    }

    /** Whether the request is signed with an access token this provider gave out. */
    public boolean signedIn(OAuthReq r) {
        String token = r.oauth("oauth_token");
        return token != null && r.oauth("oauth_consumer_key") != null && r.oauth("oauth_consumer_key").equals(granted.get(token));
    }

    private static String id() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }
}
