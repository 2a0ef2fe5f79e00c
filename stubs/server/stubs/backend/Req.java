// Stand-in replacement for the Lookbook app's backend (its real HTTP JSON server can't be had).
// This file: one parsed HTTP request (query, x-www-form-urlencoded and multipart/form-data bodies,
// session cookie), the error type handlers throw, and an image-size reader for uploaded photos.
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One parsed request. Query and body parameters share one map (query first). */
final class Req {
    static final String COOKIE = "lb_session";

    final String method;
    final List<String> seg = new ArrayList<>();       // decoded path segments, empty ones dropped
    final Map<String, List<String>> params = new LinkedHashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final String session;                              // value of the session cookie, or null
    final String base;                                 // "http://host:port" as the client addressed us
    String[] args = new String[0];                     // path wildcards of the matched route
    int status = 200;
    String setCookie;

    Req(HttpExchange ex) throws IOException {
        method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        for (String s : ex.getRequestURI().getRawPath().split("/")) if (!s.isEmpty()) seg.add(decode(s));
        parseForm(ex.getRequestURI().getRawQuery(), params);
        byte[] body = ex.getRequestBody().readAllBytes();
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher bm = ct == null ? null : Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
        if (ct != null && ct.toLowerCase(Locale.ROOT).startsWith("multipart/") && bm.find()) {
            parseMultipart(body, bm.group(1));
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), params);
        }
        String sid = null;
        for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String c : h.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(COOKIE)) sid = kv[1].trim();
            }
        session = sid;
        String host = ex.getRequestHeaders().getFirst("Host");
        base = "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
    }

    /** First value of a parameter, or null. */
    String param(String k) {
        List<String> v = params.get(k);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    String param(String k, String def) {
        String v = param(k);
        return v == null ? def : v.trim();
    }

    int intParam(String k, int def) {
        try { return Integer.parseInt(param(k, "").trim()); } catch (NumberFormatException e) { return def; }
    }

    List<String> all(String k) { return params.getOrDefault(k, List.of()); }

    boolean has(String k) { return params.containsKey(k); }

    /** Page number from a path segment or "page" parameter; 1-based, defaults to 1. */
    int page(int argIndex) {
        String s = argIndex >= 0 && argIndex < args.length ? args[argIndex] : param("page");
        try { return Math.max(1, Integer.parseInt(s == null ? "1" : s.trim())); } catch (NumberFormatException e) { return 1; }
    }

    static String decode(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    static void parseForm(String s, Map<String, List<String>> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            into.computeIfAbsent(decode(kv[0]), k -> new ArrayList<>()).add(kv.length > 1 ? decode(kv[1]) : "");
        }
    }

    /** multipart/form-data: text parts become parameters, parts with a filename become files. */
    private void parseMultipart(byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;   // closing delimiter
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') start += 2;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = next >= 2 && body[next - 2] == '\r' && body[next - 1] == '\n' ? next - 2 : next;
            int hdrEnd = indexOf(body, crlf2, start);
            if (hdrEnd >= 0 && hdrEnd <= end) {
                String headers = new String(body, start, hdrEnd - start, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, hdrEnd + 4, Math.max(hdrEnd + 4, end));
                Matcher name = Pattern.compile("(?i)[; ]name=\"([^\"]*)\"").matcher(headers);
                if (name.find()) {
                    if (Pattern.compile("(?i)filename=").matcher(headers).find()) files.put(name.group(1), content);
                    else params.computeIfAbsent(name.group(1), k -> new ArrayList<>())
                            .add(new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** {width, height, type} of a JPEG, PNG or GIF read from its header, or null for anything else. */
    static Object[] imageInfo(byte[] b) {
        if (b == null || b.length < 24) return null;
        if ((b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G')
            return new Object[] {be32(b, 16), be32(b, 20), "image/png"};
        if (b[0] == 'G' && b[1] == 'I' && b[2] == 'F')
            return new Object[] {(b[6] & 0xff) | (b[7] & 0xff) << 8, (b[8] & 0xff) | (b[9] & 0xff) << 8, "image/gif"};
        if ((b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8) {
            int i = 2;
            while (i + 9 < b.length) {
                if ((b[i] & 0xff) != 0xFF) { i++; continue; }
                int m = b[i + 1] & 0xff;
                if (m == 0xFF) { i++; continue; }
                if (m == 0xD8 || m == 0x01 || (m >= 0xD0 && m <= 0xD7)) { i += 2; continue; }
                int len = (b[i + 2] & 0xff) << 8 | (b[i + 3] & 0xff);
                if (m >= 0xC0 && m <= 0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC) {
                    int h = (b[i + 5] & 0xff) << 8 | (b[i + 6] & 0xff), w = (b[i + 7] & 0xff) << 8 | (b[i + 8] & 0xff);
                    return w > 0 && h > 0 ? new Object[] {w, h, "image/jpeg"} : null;
                }
                i += 2 + len;
            }
        }
        return null;
    }

    private static int be32(byte[] b, int o) {
        return (b[o] & 0xff) << 24 | (b[o + 1] & 0xff) << 16 | (b[o + 2] & 0xff) << 8 | (b[o + 3] & 0xff);
    }

    /** Thrown by handlers: becomes HTTP status + {"status":"error","errors":[message]}. */
    static final class Err extends RuntimeException {
        final int status;

        private static final long serialVersionUID = 1L;

        Err(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
