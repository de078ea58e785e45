package app.galterio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a book feed: a `<kind>.json` catalogue and the files it names,
 * fetched over HTTP and checked against their SHA-256.
 *
 * Deliberately simple: JSON + URL + SHA-256.
 */
final class YbFeed {

    private YbFeed() {}

    /** One catalogued book, parsed from `books.json`. */
    static final class Book {
        final String id;
        final String title;
        /** File name, e.g. "snipp-snapp.ybook". Deliberately the ONLY path
         *  we take from the catalogue - no URLs are ever read from it, so a
         *  tampered catalogue cannot redirect a download outside the feed. */
        final String file;
        final long size;
        /** Lower-case hex SHA-256 from the catalogue. Verified against the
         *  downloaded bytes - a file that does not match is not used. */
        final String sha256;
        final String modified;
        /** Declared page count, 0 when unknown. */
        final int pages;

        Book(String id, String title, String file, long size, String sha256, String modified, int pages) {
            this.id = id;
            this.title = title;
            this.file = file;
            this.size = size;
            this.sha256 = sha256;
            this.modified = modified;
            this.pages = pages;
        }
    }

    /** Progress callback for a download: total bytes fetched so far. */
    interface Progress {
        void bytes(long done);
    }

    /** Only plain `name.ybook` / `name.zip` file names - the whole of what
     *  a catalogue may name (no slashes, no traversal, no URL tricks). */
    private static final Pattern SAFE_FILE =
            Pattern.compile("^[A-Za-z0-9][A-Za-z0-9._-]*\\.(ybook|zip)$");
    /**
     * 64 lower-case hex characters, one SHA-256 digest of 32 bytes.
     */
    private static final Pattern HEX64 = Pattern.compile("^[0-9a-f]{64}$");

    /** Base URL (NO trailing slash) of the `books` feed. Empty when no
     *  feed is baked. */
    static String baseUrl() {
        return baseUrl("books");
    }

    /** Endpoint for a kind: the test base when set, otherwise the folder of
     *  the baked feed URL, followed by the `<kind>` path segment. */
    static String baseUrl(String kind) {
        String t = testBase;
        if (t != null) return t + "/" + kind;
        String feed = Cfg.feed();
        int slash = feed.lastIndexOf('/');
        // The folder is everything before the last slash: a feed ending in "/x/feed.json" gives
        // ".../x/books". Empty, slash-less or non-http feeds yield "" and callers treat that as no
        // server.
        if (feed.isEmpty() || slash < 0 || !feed.startsWith("http")) return "";
        return feed.substring(0, slash) + "/" + kind;
    }

    private static String testBase = null;

    /** Test seam: serve the feed from a local HTTP endpoint instead of the
     *  baked one. */
    static void setBaseForTest(String base) { testBase = base; }

    /**
     * True only while a test base is set; a baked feed alone never makes this true.
     */
    static boolean available() { return testBase != null && !baseUrl().isEmpty(); }

    /** True when a `packs/` catalogue can be reached. */
    static boolean packsAvailable() { return testBase != null && !baseUrl("packs").isEmpty(); }

    /** Parse a catalogue body into book entries, dropping (not crashing
     *  on) anything without a usable id, file name and SHA-256. */
    static List<Book> parse(String json) throws Exception {
        List<Book> out = new ArrayList<>();
        JSONObject root = new JSONObject(json);
        // A catalogue lists either "books" or "packs"; the fields read are
        // the same, so one parse serves both.
        JSONArray books = root.optJSONArray("books");
        if (books == null) books = root.optJSONArray("packs");
        if (books == null) return out;
        for (int i = 0; i < books.length(); i++) {
            JSONObject b = books.getJSONObject(i);
            String file = b.optString("file", "");
            // Lower-cased so an upper-case hash still passes HEX64 and equals the lower-case
            // digest built below.
            String sha = b.optString("sha256", "").toLowerCase(Locale.ROOT);
            String id = b.optString("id", "");
            if (id.isEmpty() || !SAFE_FILE.matcher(file).matches()
                    || !HEX64.matcher(sha).matches()) continue;
            // Title falls back to the id; missing size and pages become 0.
            out.add(new Book(id, b.optString("title", id), file, b.optLong("size", 0),
                    sha, b.optString("modified", ""), b.optInt("pages", 0)));
        }
        return out;
    }

    /** Fetch the `books/` catalogue. @throws Exception on any network or
     *  parse failure - the caller shows it; nothing is written locally. */
    static List<Book> list() throws Exception { return list("books"); }

    /** Fetch a kind's catalogue - `books` or `packs`. Same parse; the
     *  caller names where to look. */
    static List<Book> list(String kind) throws Exception {
        String base = baseUrl(kind);
        if (base.isEmpty()) throw new java.io.IOException("no server set for the " + kind);
        // The catalogue lives inside its own folder, e.g. ".../books/books.json".
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/" + kind + ".json").openConnection();
        try {
            // Timeouts are in milliseconds.
            c.setConnectTimeout(15000);
            c.setReadTimeout(25000);
            c.setRequestProperty("Cache-Control", "no-cache");
            int code = c.getResponseCode();
            // A missing catalogue is not an error, just nothing to show.
            if (code == 404) return new ArrayList<>();
            // Any status outside 200-299 other than 404 is a failure.
            if (code / 100 != 2) throw new java.io.IOException("The server answered " + code);
            return parse(new String(YbDrive.readAll(c.getInputStream()), StandardCharsets.UTF_8));
        } finally {
            c.disconnect();
        }
    }

    /** Download one book to {@code dest}, verifying SHA-256 against the
     *  catalogue. Writes to a temp file and renames only on a full match,
     *  so a partial or tampered download never lands as a usable book.
     *  @throws java.io.IOException on transport failure, checksum mismatch
     *  or cancellation (polls {@code stop}) */
    static void download(Book book, File dest, Progress progress, AtomicBoolean stop) throws Exception {
        download("books", book, dest, progress, stop);
    }

    /** Download one entry of the given {@code kind} (`books` or `packs`),
     *  under the host's layout - same SHA-verified, temp-then-rename write. */
    static void download(String kind, Book book, File dest, Progress progress, AtomicBoolean stop) throws Exception {
        // The file name already passed SAFE_FILE in parse, so this URL cannot leave the kind's
        // folder.
        HttpURLConnection c = (HttpURLConnection) new URL(baseUrl(kind) + "/" + book.file).openConnection();
        // The temp file sits beside dest, so the final rename stays within one directory.
        File part = new File(dest.getPath() + ".part");
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            int code = c.getResponseCode();
            if (code / 100 != 2) throw new java.io.IOException("The server answered " + code + " for " + book.file);
            File parent = dest.getParentFile();
            // A failed mkdirs is not checked here; it surfaces when the temp file is opened.
            if (parent != null && !parent.isDirectory()) parent.mkdirs();

            MessageDigest md = MessageDigest.getInstance("SHA-256");
            long total = 0;
            long lastTick = 0;
            try (InputStream in = c.getInputStream();
                 FileOutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[65536];
                int r;
                while ((r = in.read(buf)) > 0) {
                    // Stop is polled only after a read returns, so a stalled connection is
                    // cancelled no sooner than the 30 s read timeout.
                    if (stop != null && stop.get()) throw new java.io.IOException("cancelled");
                    md.update(buf, 0, r);
                    out.write(buf, 0, r);
                    total += r;
                    // Reports at most once per MiB (1 << 20 = 1,048,576 bytes); the call after the
                    // loop always reports the exact final total.
                    if (progress != null && total - lastTick >= (1 << 20)) {
                        lastTick = total;
                        progress.bytes(total);
                    }
                }
            }
            if (progress != null) progress.bytes(total);
            // A size of 0 from the catalogue skips this check; the hash still decides.
            if (book.size > 0 && total != book.size)
                throw new java.io.IOException("The file is incomplete (" + total + " of " + book.size + " bytes)");
            StringBuilder hex = new StringBuilder();
            // Masking with 0xff keeps negative bytes from formatting as ffffff.., and %02x pads so
            // 0x0a becomes "0a", giving exactly 64 lower-case characters to compare.
            for (byte b : md.digest()) hex.append(String.format("%02x", b & 0xff));
            if (!hex.toString().equals(book.sha256))
                throw new java.io.IOException("The file does not match its checksum - not used");

            // Verified - promote the temp file to the real name.
            if (dest.exists() && !dest.delete())
                throw new java.io.IOException("Cannot replace " + dest.getName());
            if (!part.renameTo(dest))
                throw new java.io.IOException("Cannot save " + dest.getName());
        } finally {
            c.disconnect();
            part.delete(); // no-op once renamed away, cleans a partial otherwise
        }
    }
}
