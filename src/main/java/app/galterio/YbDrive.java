/*
 * Lists a shared Drive folder by fetching its embedded view page and picking entries out of the
 * HTML with regular expressions. It downloads a file the same way, following Drive's large-file
 * warning form when that page comes back instead of the bytes. Every request goes through open,
 * which sets the timeouts, and every address starts from the static base unless it comes from a
 * warning form. save streams any answered connection into a file, and YbDrop reuses it, along with
 * readAll, open and enc, for its own transfers.
 */
package app.galterio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a public Google Drive folder and fetches its public files, with no key
 * and no sign-in: the folder's embedded view lists it, and the download
 * address serves a file.
 */
final class YbDrive {

    private YbDrive() {}

    /** One entry of a folder listing. */
    static final class Entry {
        final String id;
        final String name;
        /** When it was last changed, as Drive shows it. */
        final String mod;
        /** True for a sub-folder, which the page can open in turn. */
        final boolean folder;

        Entry(String id, String name, String mod, boolean folder) {
            this.id = id;
            this.name = name;
            this.mod = mod;
            this.folder = folder;
        }
    }

    /** A folder id in a Drive link: ".../folders/<id>" or "...?id=<id>". */
    private static final Pattern LINK_ID = Pattern.compile("(?:/folders/|[?&]id=)([A-Za-z0-9_-]{20,})");
    /**
     * Must match the whole trimmed text, so an id inside other words is found only through
     * LINK_ID; fewer than 20 allowed characters give no id.
     */
    private static final Pattern BARE_ID = Pattern.compile("^[A-Za-z0-9_-]{20,}$");
    /** One entry of the embedded folder view: its id, link, title and last change. */
    private static final Pattern ENTRY = Pattern.compile(
            "id=\"entry-([A-Za-z0-9_-]+)\".*?<a href=\"([^\"]*)\".*?class=\"flip-entry-title\">([^<]*)<"
            + ".*?class=\"flip-entry-last-modified\"><div>([^<]*)<", Pattern.DOTALL);
    /** The form of Drive's warning page for a file too large to scan, and its hidden fields. */
    private static final Pattern FORM = Pattern.compile("<form id=\"download-form\" action=\"([^\"]*)\"");
    private static final Pattern HIDDEN = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"");

    /**
     * Read by fetch and download on every call, so setBaseForTest redirects all callers at once.
     */
    private static String base = "https://drive.google.com";

    /** Test seam: send Drive's requests to a local server instead. */
    static void setBaseForTest(String b) { base = b; }

    /** The folder id in a pasted folder link or a bare id; null when the text holds none. */
    static String folderIdOf(String input) {
        if (input == null) return null;
        String s = input.trim();
        // LINK_ID is tried first and may match anywhere, so a full link with words around it still
        // yields its id.
        Matcher m = LINK_ID.matcher(s);
        if (m.find()) return m.group(1);
        return BARE_ID.matcher(s).matches() ? s : null;
    }

    /** The entries of a public folder. @throws Exception with a readable message on failure */
    static List<Entry> fetch(String folder) throws Exception {
        // The folder id is form-encoded into the query; nothing is sent until getResponseCode
        // below connects.
        HttpURLConnection c = open(base + "/embeddedfolderview?id=" + enc(folder));
        try {
            int code = c.getResponseCode();
            // 404 gets a message naming both causes; any other code outside 200-299, such as 500,
            // gives the generic one.
            if (code == 404) throw new IOException("No such folder, or it is not shared publicly");
            if (code / 100 != 2) throw new IOException("Drive answered " + code);
            String page = new String(readAll(c.getInputStream()), StandardCharsets.UTF_8);
            List<Entry> out = new ArrayList<>();
            // Each find resumes after the previous entry, and the reluctant gaps take the nearest
            // link, title and date after each entry id; a page with no entries gives an empty
            // list, not an error.
            Matcher m = ENTRY.matcher(page);
            while (m.find())
                out.add(new Entry(m.group(1), unescape(m.group(3)), unescape(m.group(4)),
                        m.group(2).contains("/folders/")));
            return out;
        } finally {
            c.disconnect();
        }
    }

    /** Download a public file into {@code out}, answering Drive's warning page for a large
     *  file. @throws java.io.IOException on failure or "cancelled" (polls {@code stop}) */
    static void download(String id, File out, YbFeed.Progress progress, AtomicBoolean stop) throws Exception {
        HttpURLConnection c = open(base + "/uc?export=download&id=" + enc(id));
        // Reading the content type opens the connection; an HTML body on a success code means
        // Drive sent a page rather than the file.
        String type = c.getContentType();
        if (c.getResponseCode() / 100 == 2 && type != null && type.startsWith("text/html")) {
            // Not the file but the warning page: its form names the address of the file itself.
            String page = new String(readAll(c.getInputStream()), StandardCharsets.UTF_8);
            c.disconnect();
            Matcher f = FORM.matcher(page);
            if (!f.find()) throw new IOException("Drive did not hand out the file - is it shared publicly?");
            // The form's action is entity-decoded and used as the page gives it, not joined to
            // base.
            StringBuilder url = new StringBuilder(unescape(f.group(1)));
            Matcher h = HIDDEN.matcher(page);
            // The first hidden field is joined with '?', each later one with '&': fields a=1 and
            // b=2 give action?a=1&b=2. Names and values are entity-decoded first, then
            // form-encoded.
            for (char sep = '?'; h.find(); sep = '&')
                url.append(sep).append(enc(unescape(h.group(1)))).append('=').append(enc(unescape(h.group(2))));
            c = open(url.toString());
        }
        int code = c.getResponseCode();
        if (code / 100 != 2) {
            c.disconnect();
            throw new IOException("Drive answered " + code);
        }
        save(c, out, progress, stop);
    }

    /** Stream an answered request into {@code out} through a temp file beside it, so a
     *  partial or cancelled transfer never lands. */
    static void save(HttpURLConnection c, File out, YbFeed.Progress progress, AtomicBoolean stop) throws Exception {
        // The part file sits beside the target, so the final rename stays within one directory.
        File part = new File(out.getPath() + ".part");
        try {
            long total = 0;
            long lastTick = 0;
            try (InputStream in = c.getInputStream();
                 FileOutputStream os = new FileOutputStream(part)) {
                byte[] buf = new byte[65536];
                int r;
                while ((r = in.read(buf)) > 0) {
                    // Checked after each read and before writing, so a cancel never touches out;
                    // the finally block deletes whatever reached the part file.
                    if (stop != null && stop.get()) throw new IOException("cancelled");
                    os.write(buf, 0, r);
                    total += r;
                    // At most one report per MiB; the call after the loop gives the final total.
                    if (progress != null && total - lastTick >= (1 << 20)) {
                        lastTick = total;
                        progress.bytes(total);
                    }
                }
            }
            // Sent once more at the end, so a file under 1 MiB still gets one report with its full
            // size; an empty body reports 0.
            if (progress != null) progress.bytes(total);
            if (out.exists() && !out.delete()) throw new IOException("Cannot replace " + out.getName());
            if (!part.renameTo(out)) throw new IOException("Cannot save " + out.getName());
        } finally {
            c.disconnect();
            part.delete(); // no-op once renamed away, cleans a partial otherwise
        }
    }

    /** All the bytes of a stream, which is closed after. */
    static byte[] readAll(InputStream in) throws IOException {
        // Reads until the end of the stream; the try-with-resources closes the given stream even
        // when a read throws.
        try (InputStream i = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            int r;
            while ((r = i.read(buf)) > 0) out.write(buf, 0, r);
            return out.toByteArray();
        }
    }

    static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // 15 s to connect and 30 s between reads; openConnection itself sends nothing.
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        return c;
    }

    static String enc(String s) {
        try {
            // Form encoding turns a space into '+', so "My Book" becomes "My+Book". Every Java
            // runtime must support UTF-8, so the catch is not expected to run.
            return URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * &amp; is replaced last so that each entity is decoded once: "&amp;lt;" becomes "&lt;", not
     * "<".
     */
    private static String unescape(String html) {
        return html.replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&amp;", "&");
    }
}
