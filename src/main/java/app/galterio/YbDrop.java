/*
 * Talks to a drop box server with JSON over HTTP. An invitation link is parsed into an Invite, and
 * an owner's invitation also becomes an Owner that holds a url and key for each door. Every JSON
 * request is built by call as <door url>/<path>?t=<key> plus extra query, and answer turns the
 * reply into a JSONObject or throws the server's error text. inbox, fetch and delete use the web
 * door when the owner has one; approve, level and library deletes need the web door. File
 * transfers reuse YbDrive's connection setup, encoding and save.
 */
package app.galterio;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The drop box: members send books to its owner through an invitation, and read
 * the owner's library. JSON over HTTP, with the invitation's token as the key.
 *
 * Two doors: "web", the drop box's own server, which also holds the library, and
 * "drive", where sent books land in the owner's Drive folder. An invitation
 * carries its door's address, so no address is baked in here.
 */
final class YbDrop {

    private YbDrop() {}

    /** An invitation, as parsed from its text. */
    static final class Invite {
        /** The door it opens: "web" or "drive". */
        final String kind;
        final String url;
        final String token;
        final String name;
        /** True for the owner's own invitation, whose token is the owner's key. */
        final boolean owner;

        Invite(String kind, String url, String token, String name, boolean owner) {
            this.kind = kind;
            this.url = url;
            this.token = token;
            this.name = name;
            this.owner = owner;
        }

        boolean web() { return "web".equals(kind); }
    }

    /** The owner's keys for each door; an empty pair means no such door. */
    static final class Owner {
        final String webUrl;
        final String webKey;
        final String driveUrl;
        final String driveKey;

        Owner(String webUrl, String webKey, String driveUrl, String driveKey) {
            this.webUrl = webUrl;
            this.webKey = webKey;
            this.driveUrl = driveUrl;
            this.driveKey = driveKey;
        }

        /**
         * A door counts only when both its url and its key are non-empty.
         */
        boolean hasWeb() { return !webUrl.isEmpty() && !webKey.isEmpty(); }

        boolean hasDrive() { return !driveUrl.isEmpty() && !driveKey.isEmpty(); }
    }

    /** An invitation is a link: "<door address>/join?kind=..&t=..&name=..[&owner=1]". */
    private static final Pattern LINK = Pattern.compile("(https?://\\S+?)/join\\?(\\S+)");

    /** The invitation in pasted or shared text; null when there is none. */
    static Invite parse(String text) {
        // A null text is matched as empty and gives null. find lets the link sit inside other
        // text, and the reluctant address part stops at the first "/join?".
        Matcher m = LINK.matcher(text == null ? "" : text);
        if (!m.find()) return null;
        String kind = "", token = "", name = "";
        boolean owner = false;
        try {
            for (String pair : m.group(2).split("&")) {
                int eq = pair.indexOf('=');
                // Pairs without '=' are skipped and unknown keys are ignored; a repeated key keeps
                // its last value.
                if (eq < 0) continue;
                // URLDecoder throws on a malformed percent escape, and the catch turns that into
                // null.
                String v = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                switch (pair.substring(0, eq)) {
                    case "kind": kind = v; break;
                    case "t": token = v; break;
                    case "name": name = v; break;
                    // Only the exact value "1" marks an owner.
                    case "owner": owner = "1".equals(v); break;
                    default: break;
                }
            }
        } catch (Exception e) {
            return null;
        }
        // Example: kind=drive&t=k gives a drive Invite with an empty name, while kind=ftp or a
        // missing t gives null.
        if (!("web".equals(kind) || "drive".equals(kind)) || token.isEmpty()) return null;
        return new Invite(kind, m.group(1), token, name, owner);
    }

    /** The text of an invitation, as it is saved and shared; {@link #parse} reads it back. */
    static String encode(String kind, String url, String token, String name, boolean owner) {
        // Only the query values are encoded; the url goes in as given. URLEncoder here and
        // URLDecoder in parse undo each other, so "Ann B" travels as "Ann+B" and comes back as
        // "Ann B".
        return url + "/join?kind=" + YbDrive.enc(kind) + "&t=" + YbDrive.enc(token)
                + "&name=" + YbDrive.enc(name == null ? "" : name) + (owner ? "&owner=1" : "");
    }

    /** What the server knows of an invitation: its name and what it still allows.
     *  @throws Exception for a wrong, revoked, used-up or expired invitation */
    static JSONObject me(Invite inv) throws Exception {
        return call("GET", inv.url, inv.token, "me", "");
    }

    /** Upload a book through the invitation. @return the id the server gave it */
    static String send(Invite inv, File file, String name, YbFeed.Progress progress, AtomicBoolean stop) throws Exception {
        // The name goes in the query and the file is the raw request body.
        HttpURLConnection c = YbDrive.open(inv.url + "/send?t=" + YbDrive.enc(inv.token) + "&name=" + YbDrive.enc(name));
        try {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            // Fixed-length mode sends the size up front and streams the body without holding it
            // all in memory, so exactly file.length() bytes must be written.
            c.setFixedLengthStreamingMode(file.length());
            long total = 0;
            try (InputStream in = new FileInputStream(file); OutputStream os = c.getOutputStream()) {
                byte[] buf = new byte[65536];
                int r;
                while ((r = in.read(buf)) > 0) {
                    if (stop != null && stop.get()) throw new IOException("cancelled");
                    os.write(buf, 0, r);
                    total += r;
                    // Unlike YbDrive.save, every chunk of up to 65536 bytes is reported.
                    if (progress != null) progress.bytes(total);
                }
            }
            // The status is read only after the body is sent. A non-2xx reply throws the server's
            // error text, and a success reply without "id" throws JSONException.
            return answer(c).getString("id");
        } finally {
            c.disconnect();
        }
    }

    /** The owner's keys when the invitation is the owner's own; null for a member's. */
    static Owner ownerFrom(Invite inv) {
        if (inv == null || !inv.owner) return null;
        // The other door's pair is left empty, so hasWeb or hasDrive is false for it and ownerCall
        // refuses it.
        return inv.web() ? new Owner(inv.url, inv.token, "", "") : new Owner("", "", inv.url, inv.token);
    }

    /** A member invitation for the door {@code kind}, usable {@code uses} times for
     *  {@code days} days; the reply carries its "text". */
    static JSONObject invite(Owner o, String kind, String name, int uses, int days) throws Exception {
        // Example: name "Ann", 2 uses and 7 days send &name=Ann&uses=2&days=7.
        JSONObject r = ownerCall(o, kind, "POST", "invite",
                "&name=" + YbDrive.enc(name) + "&uses=" + uses + "&days=" + days);
        // The server's token is wrapped into shareable text for the same door's url, with owner
        // false. put returns the same reply object, so the caller gets the server's fields plus
        // "text".
        return r.put("text", encode(kind, url(o, kind), r.getString("token"), name, false));
    }

    /** The invitations of every door the owner has, each with its "kind". */
    static JSONObject invites(Owner o) throws Exception {
        JSONArray all = new JSONArray();
        // Web is listed before drive. A door whose url is empty is skipped rather than failing, so
        // an owner with one door still gets a list.
        for (String kind : new String[] { "web", "drive" }) {
            if (url(o, kind).isEmpty()) continue;
            JSONArray l = ownerCall(o, kind, "GET", "invites", "").getJSONArray("invites");
            // Each entry is tagged in place with the door it came from.
            for (int i = 0; i < l.length(); i++) all.put(l.getJSONObject(i).put("kind", kind));
        }
        return new JSONObject().put("invites", all);
    }

    static void revoke(Owner o, String kind, String id) throws Exception {
        ownerCall(o, kind, "POST", "revoke", "&id=" + YbDrive.enc(id));
    }

    /** The books sent and not yet approved, each with an "id". */
    static JSONArray inbox(Owner o) throws Exception {
        // door picks web when the owner has it, so an owner with both doors never sees the Drive
        // inbox here.
        return ownerCall(o, door(o), "GET", "inbox", "").getJSONArray("books");
    }

    /** The Drive folder that books sent through the Drive door land in. */
    static String driveFolder(Owner o) throws Exception {
        return ownerCall(o, "drive", "GET", "folder", "").getString("folder");
    }

    static void fetch(Owner o, JSONObject book, File out, YbFeed.Progress progress, AtomicBoolean stop) throws Exception {
        // The same door choice as inbox, so a book is fetched from the door that listed it.
        String kind = door(o);
        get(url(o, kind) + "/get?t=" + YbDrive.enc(key(o, kind)) + "&id=" + YbDrive.enc(book.getString("id")),
                out, progress, stop);
    }

    static void delete(Owner o, String id) throws Exception {
        ownerCall(o, door(o), "POST", "delete", "&id=" + YbDrive.enc(id));
    }

    /** The library, read through a web invitation. */
    static JSONArray library(Invite inv) throws Exception {
        return call("GET", inv.url, inv.token, "library", "").getJSONArray("books");
    }

    static void libFetch(Invite inv, JSONObject book, File out, YbFeed.Progress progress, AtomicBoolean stop) throws Exception {
        get(inv.url + "/library/get?t=" + YbDrive.enc(inv.token) + "&id=" + YbDrive.enc(book.getString("id")),
                out, progress, stop);
    }

    /** Move an inbox book into the library at {@code level}. */
    static void approve(Owner o, String id, String level) throws Exception {
        // Always the web door, as are setLevel and libDelete: an owner with only a Drive door gets
        // "no web door".
        ownerCall(o, "web", "POST", "approve", "&id=" + YbDrive.enc(id) + "&level=" + YbDrive.enc(level));
    }

    static void setLevel(Owner o, String id, String level) throws Exception {
        ownerCall(o, "web", "POST", "level", "&id=" + YbDrive.enc(id) + "&level=" + YbDrive.enc(level));
    }

    static void libDelete(Owner o, String bookId) throws Exception {
        ownerCall(o, "web", "POST", "libdelete", "&id=" + YbDrive.enc(bookId));
    }

    /** The door that holds the inbox for this owner: the web door when there is one. */
    private static String door(Owner o) { return o.hasWeb() ? "web" : "drive"; }

    private static String url(Owner o, String kind) { return "drive".equals(kind) ? o.driveUrl : o.webUrl; }

    private static String key(Owner o, String kind) { return "drive".equals(kind) ? o.driveKey : o.webKey; }

    private static JSONObject ownerCall(Owner o, String kind, String method, String path, String query) throws Exception {
        // Only the url is checked; the key is sent as stored.
        if (url(o, kind).isEmpty()) throw new IOException("no " + kind + " door");
        return call(method, url(o, kind), key(o, kind), path, query);
    }

    private static JSONObject call(String method, String url, String key, String path, String query) throws Exception {
        // query starts with '&' or is empty: path "revoke" with query "&id=7" gives
        // <url>/revoke?t=<key>&id=7.
        HttpURLConnection c = YbDrive.open(url + "/" + path + "?t=" + YbDrive.enc(key) + query);
        try {
            // The method must be set before answer, because its getResponseCode sends the request.
            c.setRequestMethod(method);
            return answer(c);
        } finally {
            c.disconnect();
        }
    }

    private static void get(String url, File out, YbFeed.Progress progress, AtomicBoolean stop) throws Exception {
        HttpURLConnection c = YbDrive.open(url);
        // answer always throws for a status outside 200-299, with the server's error text, and the
        // finally disconnects. save is therefore reached only on success, and it disconnects the
        // connection itself.
        if (c.getResponseCode() / 100 != 2) {
            try { answer(c); } finally { c.disconnect(); }
        }
        YbDrive.save(c, out, progress, stop);
    }

    /** The reply's JSON; a failure throws the server's "error" text. */
    private static JSONObject answer(HttpURLConnection c) throws Exception {
        int code = c.getResponseCode();
        // On failure the body comes from the error stream, which may be null; a null stream gives
        // an empty body.
        InputStream in = code / 100 == 2 ? c.getInputStream() : c.getErrorStream();
        String body = in == null ? "" : new String(YbDrive.readAll(in), StandardCharsets.UTF_8);
        // A body that does not start with "{" becomes an empty object, so a failure without JSON
        // falls back to a message such as "The drop box answered 502".
        JSONObject o = body.startsWith("{") ? new JSONObject(body) : new JSONObject();
        if (code / 100 != 2) throw new IOException(o.optString("error", "The drop box answered " + code));
        return o;
    }
}
