// Stand-in part of the replacements for Twitter (TwitterServer) and Tumblr (stubs.tumblr.TumblrServer),
// whose real services can't be had: one parsed request as the OAuth 1.0a clients send it (the
// Authorization: OAuth header, query, x-www-form-urlencoded or multipart/form-data body) and the answer.
package stubs.twitter;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One request: OAuth header parameters, form/multipart parameters and uploaded files. */
public final class OAuthReq {
    public final String method, path;
    public final Map<String, String> oauth = new HashMap<>();
    public final Map<String, String> params = new HashMap<>();
    public final Map<String, byte[]> files = new HashMap<>();
    public final Map<String, String> fileNames = new HashMap<>();
    private final HttpExchange ex;

    public OAuthReq(HttpExchange ex) throws IOException {
        this.ex = ex;
        method = ex.getRequestMethod();
        path = ex.getRequestURI().getPath();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("OAuth ")) {
            Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(auth);
            while (m.find()) oauth.put(m.group(1), decode(m.group(2)));
        }
        form(ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher b = ct == null ? null : Pattern.compile("boundary=\"?([^\";,\\s]+)").matcher(ct);
        if (ct != null && ct.startsWith("multipart/") && b.find()) multipart(body, b.group(1));
        else form(new String(body, StandardCharsets.UTF_8));
    }

    /** An OAuth parameter from the header, else from the query or body. */
    public String oauth(String name) {
        return oauth.containsKey(name) ? oauth.get(name) : params.get(name);
    }

    public void send(int status, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    /** The browser's step: the user approved, so back to the callback with token and verifier. */
    public void redirect(String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        send(302, "text/plain", location);
    }

    public static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private void form(String s) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            String[] kv = pair.split("=", 2);
            if (!kv[0].isEmpty()) params.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
        }
    }

    /** Text parts become params, parts with a filename become files. Text before the first boundary is skipped. */
    private void multipart(byte[] body, String boundary) {
        String s = new String(body, StandardCharsets.ISO_8859_1);
        String delim = "--" + boundary;
        int pos = s.indexOf(delim);
        while (pos >= 0 && !s.startsWith("--", pos + delim.length())) {
            int start = s.indexOf("\r\n", pos) + 2;
            int next = s.indexOf(delim, start);
            int hdrEnd = s.indexOf("\r\n\r\n", start);
            if (next < 0 || hdrEnd < 0 || hdrEnd > next) break;
            String headers = s.substring(start, hdrEnd);
            byte[] content = Arrays.copyOfRange(body, hdrEnd + 4, Math.max(hdrEnd + 4, next - 2));
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                if (file.find()) {
                    files.put(name.group(1), content);
                    fileNames.put(name.group(1), file.group(1));
                } else {
                    params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }
}
