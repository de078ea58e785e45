/*
 * Hosts the app's web page in a Capacitor bridge and gives it a JavaScript object, YbNative, for
 * native work. That work covers streaming book exports to a cache file and then sharing or saving
 * them, listing and downloading from Drive folders, a book server and its packs list, and
 * invitation-based drop box calls. Slow calls return at once: they queue a job on one background
 * thread, which answers later through a page callback (ybDriveCb or ybFeedCb) carrying the
 * caller's token and a JSON string. Lists are kept in id-keyed maps, so each get call needs its
 * list call first.
 */
package app.galterio;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity owns the bridge's WebView. Its fields are shared between page calls, the single
 * worker thread and the incoming-copy thread, which is why the maps are concurrent and pending is
 * locked.
 */
public class MainActivity extends BridgeActivity {
    /**
     * Incoming-file records waiting for the page, each {path, name}. handleIncoming's thread adds
     * to it and takePending empties it, both while holding this array's lock, so each record is
     * handed over once.
     */
    private final JSONArray pending = new JSONArray();
    // Background work for the drive, feed and drop calls, one job at a
    // time; driveCancel is the shared stop flag for downloads and sends.
    private final ExecutorService driveWork = Executors.newSingleThreadExecutor();
    /**
     * The stop flag that the lambdas and the download calls share. Every start call (driveGet,
     * feedGet, packsGet, dropSend, dropOwnerGet, dropLibGet) queues its job through transfer(),
     * which counts it in driveTransfers and clears the flag only when no other transfer is queued
     * or running; each transfer job clears it when it ends. driveStop and feedStop both set it, so
     * either one stops whatever transfer is running, or the next one to run.
     */
    private final AtomicBoolean driveCancel = new AtomicBoolean();
    /**
     * Count of transfer jobs queued or running. transfer() raises it before queuing and each job
     * lowers it in its finally block, so only a move from 0 to 1 clears a stale stop request.
     */
    private final AtomicInteger driveTransfers = new AtomicInteger();
    /**
     * Holds the last result of feedList or packsList by id. Both calls replace the whole map, so
     * after packsList a feedGet for a book id fails with "Look at the server first" until feedList
     * runs again, and the other way round.
     */
    private final java.util.Map<String, YbFeed.Book> feedBooks = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * The owner's inbox entries keyed by their "id" field. dropOwnerInbox refills it,
     * dropOwnerDelete and dropOwnerApprove prune it, and dropOwnerGet reads it.
     */
    private final java.util.Map<String, JSONObject> dropBooks = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Library entries from dropLibrary keyed by "id". dropLibGet reads it and dropOwnerLibDelete
     * prunes it.
     */
    private final java.util.Map<String, JSONObject> dropLibBooks = new java.util.concurrent.ConcurrentHashMap<>();

    // streamed export target, written chunk by chunk from the page
    private java.io.OutputStream exportOut;
    /**
     * The latest export's file. It stays after exportEnd, so dropSend can still send it, until the
     * next exportBegin empties the export folder.
     */
    private java.io.File exportFile;
    /**
     * The cleaned name from the last exportBegin. It is used as the saved name, the shared subject
     * and the sent file name.
     */
    private String exportName = "book.ybook";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge that loads them.
        registerPlugin(AppTemplatePlugin.class);
        super.onCreate(savedInstanceState);
        // Edge-to-edge handling only when both the device and the
        // target SDK are 35 or newer: pad the content by the system bars,
        // cutout and keyboard.
        if (Build.VERSION.SDK_INT >= 35 && getApplicationInfo().targetSdkVersion >= 35) {
            // The content is padded inside the bars, so this background is what shows behind the
            // status bar, navigation bar, cutout and keyboard areas.
            getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.window_bg));
            // Passing false asks for light-coloured bar icons, for both the status bar here and
            // the navigation bar on the next line.
            androidx.core.view.WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);
            androidx.core.view.WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightNavigationBars(false);
            androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(
                findViewById(android.R.id.content),
                (v, insets) -> {
                    // Asking for the union of the three types gives the largest inset on each
                    // side. While the keyboard is open, the bottom value is the keyboard height
                    // rather than the navigation bar height.
                    androidx.core.graphics.Insets b = insets.getInsets(
                        androidx.core.view.WindowInsetsCompat.Type.systemBars()
                        | androidx.core.view.WindowInsetsCompat.Type.displayCutout()
                        | androidx.core.view.WindowInsetsCompat.Type.ime()
                    );
                    v.setPadding(b.left, b.top, b.right, b.bottom);
                    // Returning CONSUMED stops child views from applying the same insets again on
                    // top of this padding.
                    return androidx.core.view.WindowInsetsCompat.CONSUMED;
                }
            );
        }

        // The page sees this object as window.YbNative. WebView calls these methods on its own
        // background thread, so UI work goes through runOnUiThread and slow network or file work
        // goes to driveWork.
        getBridge().getWebView().addJavascriptInterface(new Object() {
            @android.webkit.JavascriptInterface
            public String takePending() {
                synchronized (pending) {
                    // Returns the queued records as a JSON array string and then empties the
                    // queue. Removing from the last index down avoids index shifts: with three
                    // records it removes 2, 1, then 0. An empty queue gives "[]".
                    String out = pending.toString();
                    for (int i = pending.length() - 1; i >= 0; i--) pending.remove(i);
                    return out;
                }
            }
            // streaming export: base64 chunks appended to a file in our
            // cache (handed to the chooser by a content provider)
            @android.webkit.JavascriptInterface
            public boolean exportBegin(String name) {
                // Any unfinished export is closed first and the export folder is emptied, so at
                // most one export file is ever kept. A null name throws, and the call returns
                // false after the folder is already emptied.
                try {
                    closeExport();
                    File dir = new File(getCacheDir(), "export");
                    File[] old = dir.listFiles(); if (old != null) for (File f : old) f.delete();
                    dir.mkdirs();
                    // Every character other than a letter, digit, dot, underscore or hyphen
                    // becomes an underscore, so no path separator can reach the file name. For
                    // example, "my book?.ybook" becomes "my_book_.ybook".
                    exportName = name.replaceAll("[^A-Za-z0-9._-]", "_");
                    exportFile = new File(dir, exportName);
                    exportOut = new java.io.FileOutputStream(exportFile);
                    return true;
                } catch (Exception e) { return false; }
            }
            @android.webkit.JavascriptInterface
            public boolean exportChunk(String b64) {
                try {
                    // Each chunk is decoded on its own, so every chunk must be complete base64.
                    // The call returns false when no export is open (exportOut is null) or the
                    // text does not decode.
                    exportOut.write(android.util.Base64.decode(b64, android.util.Base64.DEFAULT));
                    return true;
                } catch (Exception e) { return false; }
            }
            // Sending a book back to the owner is switched off.
            @android.webkit.JavascriptInterface public boolean canSendBack() { return false; }
            // Saving to Downloads needs Android 10 (API 29) or newer.
            @android.webkit.JavascriptInterface public boolean canSave() { return Build.VERSION.SDK_INT >= 29; }
            // Closes the export: "keep" leaves the file as it is, "save"
            // copies it to Downloads, anything else shares it.
            @android.webkit.JavascriptInterface
            public String exportEnd(String mode) {
                try {
                    // The stream is closed before any mode is handled, so the file is complete.
                    // After "keep", the file remains for dropSend.
                    closeExport();
                    if ("keep".equals(mode)) return "";
                    if ("save".equals(mode)) return saveToDownloads(exportFile, exportName);
                    // sending to the owner is off (see canSendBack)
                    boolean toOwner = false;
                    // The authority must name a FileProvider that covers the cache export folder.
                    // If it does not, getUriForFile throws and the page gets "!" plus the message.
                    Uri uri = androidx.core.content.FileProvider.getUriForFile(
                        MainActivity.this, getPackageName() + ".fileprovider", exportFile);
                    Intent send = new Intent(Intent.ACTION_SEND);
                    // A .ybook name has no listed extension, so it is shared as
                    // application/octet-stream.
                    send.setType(mimeFor(exportName));
                    send.putExtra(Intent.EXTRA_STREAM, uri);
                    send.putExtra(Intent.EXTRA_SUBJECT, toOwner
                        ? "Book from the kids app: " + exportName : exportName);
                    if (toOwner) {
                        send.putExtra(Intent.EXTRA_EMAIL,
                            new String[] { getString(R.string.contact_email) });
                        send.putExtra(Intent.EXTRA_TEXT,
                            "A book made in the kids app, sent for checking before it may be shared."
                            + " A grown-up agreed to the sending.\n\n(Write who made it, if you like.)");
                    }
                    // let the receiving app read the shared file
                    send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The chooser is started on the UI thread because this method runs on the
                    // WebView's background thread.
                    runOnUiThread(() -> startActivity(Intent.createChooser(send, exportName)));
                    return "";
                } catch (Exception e) {
                    // A reply starting with "!" marks an error. An empty string means success.
                    return "!" + e.getMessage();
                }
            }

            // ---- Drive: list a folder, download a file ----
            @android.webkit.JavascriptInterface
            public boolean driveAvailable() { return true; }

            @android.webkit.JavascriptInterface
            public String driveFolderId(String input) {
                // A null from folderIdOf becomes an empty string, which the page can test for.
                String id = YbDrive.folderIdOf(input);
                return id == null ? "" : id;
            }

            @android.webkit.JavascriptInterface
            public void driveList(String token, String folder) {
                // The list job is queued straight on driveWork rather than through transfer(). It
                // waits behind any running download but neither counts toward nor resets the stop
                // flag.
                driveWork.execute(() -> {
                    try {
                        JSONArray out = new JSONArray();
                        // Each Drive entry becomes {id, name, mod, folder} in the "entries" array.
                        for (YbDrive.Entry e : YbDrive.fetch(folder)) {
                            JSONObject o = new JSONObject();
                            o.put("id", e.id); o.put("name", e.name);
                            o.put("mod", e.mod); o.put("folder", e.folder);
                            out.put(o);
                        }
                        driveReply(token, new JSONObject().put("ok", true).put("entries", out));
                    } catch (Exception e) { driveFail(token, e); }
                });
            }

            @android.webkit.JavascriptInterface
            public void driveGet(String token, String id, String name) {
                transfer(() -> {
                    try {
                        File dir = new File(getCacheDir(), "drive");
                        dir.mkdirs();
                        // The file name is a millisecond timestamp plus an extension. ".ybpack" is
                        // kept when the given name ends with it in any case, so "Stories.YBPACK"
                        // becomes file-<ms>.ybpack. Every other name, including null, gets
                        // ".ybook".
                        File out = new File(dir, "file-" + System.currentTimeMillis()
                            + (name != null && name.toLowerCase().endsWith(".ybpack") ? ".ybpack" : ".ybook"));
                        // Each progress value n reaches the page as {"progress": n}. A failure
                        // while building that reply is swallowed, so progress reporting cannot
                        // abort the download.
                        YbDrive.download(id, out, n -> {
                            try { driveReply(token, new JSONObject().put("progress", n)); } catch (Exception ig) {}
                        }, driveCancel);
                        // The reported bytes value is the downloaded file's length on disk.
                        driveReply(token, new JSONObject().put("ok", true)
                            .put("path", out.getAbsolutePath()).put("bytes", out.length()));
                    } catch (Exception e) { driveFail(token, e); }
                });
            }

            // Setting the shared flag stops the running transfer. If none is running, it stops the
            // next one that starts while another is still queued.
            @android.webkit.JavascriptInterface
            public void driveStop() { driveCancel.set(true); }

            // drop the files downloaded from Drive
            @android.webkit.JavascriptInterface
            public void driveClean() {
                // Deletes the files in cache/drive but not the folder itself. listFiles gives null
                // when the folder does not exist.
                File[] old = new File(getCacheDir(), "drive").listFiles();
                if (old != null) for (File f : old) f.delete();
            }

            // ---- the book server ----
            @android.webkit.JavascriptInterface
            public boolean feedAvailable() { return YbFeed.available(); }

            // true when connected to a network that isn't metered
            @android.webkit.JavascriptInterface
            public boolean feedUnmetered() {
                try {
                    // The result is false when there is no connectivity service, no active
                    // network, the network is not connected, the network is metered, or any call
                    // throws.
                    ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                    NetworkInfo a = cm == null ? null : cm.getActiveNetworkInfo();
                    return a != null && a.isConnected() && !cm.isActiveNetworkMetered();
                } catch (Exception e) { return false; }
            }

            @android.webkit.JavascriptInterface
            public void feedList(String token) {
                driveWork.execute(() -> {
                    try {
                        // The list is fetched before the map is cleared, so a failed fetch leaves
                        // the previous entries usable for feedGet.
                        List<YbFeed.Book> books = YbFeed.list();
                        feedBooks.clear();
                        JSONArray out = new JSONArray();
                        for (YbFeed.Book b : books) {
                            feedBooks.put(b.id, b);
                            // Each book is sent to the page as {id, title, size, sha256, modified,
                            // pages} in the "books" array.
                            out.put(new JSONObject().put("id", b.id).put("title", b.title)
                                .put("size", b.size).put("sha256", b.sha256).put("modified", b.modified)
                                .put("pages", b.pages));
                        }
                        feedReply(token, new JSONObject().put("ok", true).put("books", out));
                    } catch (Exception e) { feedFail(token, e); }
                });
            }

            @android.webkit.JavascriptInterface
            public void feedGet(String token, String id) {
                transfer(() -> {
                    try {
                        // Downloads need the id from the most recent list. An unknown id becomes
                        // an error reply through feedFail.
                        YbFeed.Book b = feedBooks.get(id);
                        if (b == null) throw new Exception("Look at the server first");
                        File dir = new File(getCacheDir(), "feed");
                        dir.mkdirs();
                        File out = new File(dir, "book-" + System.currentTimeMillis() + ".ybook");
                        YbFeed.download(b, out, n -> {
                            try { feedReply(token, new JSONObject().put("progress", n)); } catch (Exception ig) {}
                        }, driveCancel);
                        feedReply(token, new JSONObject().put("ok", true)
                            .put("path", out.getAbsolutePath()).put("bytes", out.length()));
                    } catch (Exception e) { feedFail(token, e); }
                });
            }

            // ---- the pack door: zips from the server's packs list ----
            @android.webkit.JavascriptInterface
            public boolean packsAvailable() { return YbFeed.packsAvailable(); }

            @android.webkit.JavascriptInterface
            public void packsList(String token) {
                driveWork.execute(() -> {
                    try {
                        // Uses the server's "packs" list. Entries carry no page count, and the
                        // reply's array is named "packs".
                        List<YbFeed.Book> packs = YbFeed.list("packs");
                        feedBooks.clear();
                        JSONArray out = new JSONArray();
                        for (YbFeed.Book b : packs) {
                            feedBooks.put(b.id, b);
                            out.put(new JSONObject().put("id", b.id).put("title", b.title)
                                .put("size", b.size).put("sha256", b.sha256).put("modified", b.modified));
                        }
                        feedReply(token, new JSONObject().put("ok", true).put("packs", out));
                    } catch (Exception e) { feedFail(token, e); }
                });
            }

            @android.webkit.JavascriptInterface
            public void packsGet(String token, String id) {
                transfer(() -> {
                    try {
                        YbFeed.Book b = feedBooks.get(id);
                        if (b == null) throw new Exception("Look at the server first");
                        File dir = new File(getCacheDir(), "feed");
                        dir.mkdirs();
                        File out = new File(dir, "pack-" + System.currentTimeMillis() + ".zip");
                        // Pack downloads pass "packs" so YbFeed fetches from the packs list, and
                        // they are saved with a .zip name.
                        YbFeed.download("packs", b, out, n -> {
                            try { feedReply(token, new JSONObject().put("progress", n)); } catch (Exception ig) {}
                        }, driveCancel);
                        feedReply(token, new JSONObject().put("ok", true)
                            .put("path", out.getAbsolutePath()).put("bytes", out.length()));
                    } catch (Exception e) { feedFail(token, e); }
                });
            }

            // Sets the same flag as driveStop, so it also stops Drive downloads and drop sends.
            @android.webkit.JavascriptInterface
            public void feedStop() { driveCancel.set(true); }

            @android.webkit.JavascriptInterface
            public void feedClean() {
                // cache/feed also holds the pack, drop- and lib- downloads, so this clears all of
                // them.
                File[] old = new File(getCacheDir(), "feed").listFiles();
                if (old != null) for (File f : old) f.delete();
            }

            // ---- the drop box: invitations, sending, inbox, library ----
            @android.webkit.JavascriptInterface
            public boolean dropAvailable() { return true; }

            @android.webkit.JavascriptInterface
            public String dropMine() {
                // Reports only name, kind and owner of the stored invitation. When building the
                // JSON fails, the reply is the same as when there is no invitation.
                YbDrop.Invite inv = savedInvite();
                if (inv == null) return "{\"has\":false}";
                try {
                    return new JSONObject().put("has", true).put("name", inv.name)
                        .put("kind", inv.kind).put("owner", inv.owner).toString();
                } catch (Exception e) { return "{\"has\":false}"; }
            }
            @android.webkit.JavascriptInterface
            public void dropForget() {
                // Removing the one stored invitation also changes dropOwner and needOwner, which
                // derive the owner keys from it.
                getSharedPreferences("ybdrop", MODE_PRIVATE).edit().remove("invite").apply();
            }
            @android.webkit.JavascriptInterface
            public void dropAccept(String token, String text) {
                driveWork.execute(() -> {
                    try {
                        // YbDrop.me runs before anything is saved, so an invitation is stored only
                        // when that call returns without throwing.
                        YbDrop.Invite inv = YbDrop.parse(text);
                        if (inv == null) throw new Exception("bad invitation text");
                        JSONObject me = YbDrop.me(inv);
                        // The invitation is stored re-encoded from its parsed fields and replaces
                        // any earlier one. apply() writes in the background.
                        getSharedPreferences("ybdrop", MODE_PRIVATE).edit()
                            .putString("invite", YbDrop.encode(inv.kind, inv.url, inv.token, inv.name, inv.owner))
                            .apply();
                        // The reply is the object from YbDrop.me with ok, kind and owner added to
                        // it.
                        feedReply(token, me.put("ok", true).put("kind", inv.kind).put("owner", inv.owner));
                    } catch (Exception e) { feedFail(token, e); }
                });
            }
            @android.webkit.JavascriptInterface
            public void dropCheck(String token) {
                driveWork.execute(() -> {
                    try {
                        YbDrop.Invite inv = savedInvite();
                        if (inv == null) throw new Exception("no invitation");
                        // Re-runs YbDrop.me for the stored invitation without storing anything.
                        feedReply(token, YbDrop.me(inv).put("ok", true).put("kind", inv.kind));
                    } catch (Exception e) { feedFail(token, e); }
                });
            }
            @android.webkit.JavascriptInterface
            public void dropSend(String token) {
                transfer(() -> {
                    try {
                        YbDrop.Invite inv = savedInvite();
                        if (inv == null) throw new Exception("no invitation");
                        // Sending needs a finished export from exportBegin, exportChunk and
                        // exportEnd. The exportFile field is read on the worker thread when the
                        // job runs, not when dropSend is called.
                        if (exportFile == null || !exportFile.isFile())
                            throw new Exception("There is no book to send");
                        // The returned id is passed to the page with the invitation's kind.
                        // Progress uses the same {"progress": p} form as downloads.
                        String id = YbDrop.send(inv, exportFile, exportName, p -> {
                            try { feedReply(token, new JSONObject().put("progress", p)); } catch (Exception ig) {}
                        }, driveCancel);
                        feedReply(token, new JSONObject().put("ok", true).put("id", id).put("kind", inv.kind));
                    } catch (Exception e) { feedFail(token, e); }
                });
            }

            // ---- owner-only calls ----
            @android.webkit.JavascriptInterface
            public String dropOwnerDoors() {
                // This call never throws to the page. If anything fails, it reports both doors as
                // false.
                try { YbDrop.Owner o = dropOwner(); return new JSONObject()
                        .put("web", o.hasWeb()).put("drive", o.hasDrive()).toString(); }
                catch (Exception e) { return "{\"web\":false,\"drive\":false}"; }
            }
            @android.webkit.JavascriptInterface
            public void dropOwnerInvite(String token, String kind, String name, int uses, int days) {
                driveWork.execute(() -> {
                    // Every owner call checks needOwner first, so its failure message arrives
                    // through feedFail like any other error.
                    try { needOwner();
                        feedReply(token, YbDrop.invite(dropOwner(), kind, name, uses, days).put("ok", true)); }
                    catch (Exception e) { feedFail(token, e); }
                });
            }
            @android.webkit.JavascriptInterface
            public void dropOwnerInvites(String token) {
                driveWork.execute(() -> {
                    try { needOwner(); feedReply(token, YbDrop.invites(dropOwner()).put("ok", true)); }
                    catch (Exception e) { feedFail(token, e); }
                });
            }
            @android.webkit.JavascriptInterface
            public void dropOwnerRevoke(String token, String kind, String id) {
                driveWork.execute(() -> {
                    // Revokes the invitation of the given kind and id. The reply carries only ok.
                    try { needOwner(); YbDrop.revoke(dropOwner(), kind, id); feedReply(token, new JSONObject().put("ok", true)); }
                    catch (Exception e) { feedFail(token, e); }
                });
            }
            @android.webkit.JavascriptInterface
            public void dropOwnerInbox(String token) {
                driveWork.execute(() -> {
                    try {
                        needOwner();
                        YbDrop.Owner o = dropOwner();
                        // The inbox is fetched before the map is cleared. An entry without a
                        // string "id" makes getString throw, and the page gets an error reply.
                        JSONArray books = YbDrop.inbox(o);
                        dropBooks.clear();
                        for (int i = 0; i < books.length(); i++)
                            dropBooks.put(books.getJSONObject(i).getString("id"), books.getJSONObject(i));
                        String folder = "";
                        // The Drive folder is optional in the reply. If YbDrop.driveFolder fails,
                        // the reply still succeeds with folder set to "".
                        try { folder = YbDrop.driveFolder(o); } catch (Exception ig) {}
                        feedReply(token, new JSONObject().put("ok", true).put("books", books).put("folder", folder));
                    } catch (Exception e) { feedFail(token, e); }
                });
            }
            @android.webkit.JavascriptInterface
            public void dropOwnerGet(String token, String id) {
                transfer(() -> {
                    try {
                        needOwner();
                        // Needs the entry from the latest dropOwnerInbox. The whole JSON entry,
                        // not just its id, is passed to YbDrop.fetch.
                        JSONObject b = dropBooks.get(id);
                        if (b == null) throw new Exception("Look at the inbox first");
                        File dir = new File(getCacheDir(), "feed"); dir.mkdirs();
                        File out = new File(dir, "drop-" + System.currentTimeMillis() + ".ybook");
                        YbDrop.fetch(dropOwner(), b, out, p -> {
                            try { feedReply(token, new JSONObject().put("progress", p)); } catch (Exception ig) {}
                        }, driveCancel);
                        feedReply(token, new JSONObject().put("ok", true).put("path", out.getAbsolutePath()).put("bytes", out.length()));
                    } catch (Exception e) { feedFail(token, e); }
                });
            }
            @android.webkit.JavascriptInterface
            public void dropOwnerDelete(String token, String id) {
                driveWork.execute(() -> {
                    // The entry leaves the map only after the server delete returns, so a failed
                    // delete keeps it fetchable.
                    try { needOwner(); YbDrop.delete(dropOwner(), id); dropBooks.remove(id);
                        feedReply(token, new JSONObject().put("ok", true)); }
                    catch (Exception e) { feedFail(token, e); }
                });
            }
            // the library list, through the saved web invitation
            @android.webkit.JavascriptInterface
            public void dropLibrary(String token) {
                driveWork.execute(() -> {
                    try {
                        YbDrop.Invite inv = savedInvite();
                        // The library is reached only through a web-kind invitation.
                        if (inv == null || !inv.web()) throw new Exception("no invitation");
                        JSONArray books = YbDrop.library(inv);
                        dropLibBooks.clear();
                        for (int i = 0; i < books.length(); i++)
                            dropLibBooks.put(books.getJSONObject(i).getString("id"), books.getJSONObject(i));
                        feedReply(token, new JSONObject().put("ok", true).put("books", books));
                    } catch (Exception e) { feedFail(token, e); }
                });
            }
            @android.webkit.JavascriptInterface
            public void dropLibGet(String token, String id) {
                transfer(() -> {
                    try {
                        YbDrop.Invite inv = savedInvite();
                        JSONObject b = dropLibBooks.get(id);
                        // Needs both a stored invitation and an entry from the latest dropLibrary.
                        // Either one missing gives the same message.
                        if (inv == null || b == null) throw new Exception("Look at the library first");
                        File dir = new File(getCacheDir(), "feed"); dir.mkdirs();
                        File out = new File(dir, "lib-" + System.currentTimeMillis() + ".ybook");
                        YbDrop.libFetch(inv, b, out, p -> {
                            try { feedReply(token, new JSONObject().put("progress", p)); } catch (Exception ig) {}
                        }, driveCancel);
                        feedReply(token, new JSONObject().put("ok", true).put("path", out.getAbsolutePath()).put("bytes", out.length()));
                    } catch (Exception e) { feedFail(token, e); }
                });
            }
            @android.webkit.JavascriptInterface
            public void dropOwnerApprove(String token, String id, String level) {
                driveWork.execute(() -> {
                    try { needOwner();
                        // After approval the book leaves dropBooks, so fetching it again needs a
                        // new inbox listing.
                        YbDrop.approve(dropOwner(), id, level);
                        dropBooks.remove(id);
                        feedReply(token, new JSONObject().put("ok", true)); }
                    catch (Exception e) { feedFail(token, e); }
                });
            }
            @android.webkit.JavascriptInterface
            public void dropOwnerLevel(String token, String id, String level) {
                driveWork.execute(() -> {
                    try { needOwner();
                        // Changes the level of a library book. No local map is touched.
                        YbDrop.setLevel(dropOwner(), id, level);
                        feedReply(token, new JSONObject().put("ok", true)); }
                    catch (Exception e) { feedFail(token, e); }
                });
            }
            @android.webkit.JavascriptInterface
            public void dropOwnerLibDelete(String token, String bookId) {
                driveWork.execute(() -> {
                    // The book is dropped from dropLibBooks only after the server call succeeds.
                    try { needOwner(); YbDrop.libDelete(dropOwner(), bookId); dropLibBooks.remove(bookId);
                        feedReply(token, new JSONObject().put("ok", true)); }
                    catch (Exception e) { feedFail(token, e); }
                });
            }
            // the invitation link, through the system's own share sheet
            @android.webkit.JavascriptInterface
            public void dropShareText(String text) {
                // Plain text goes to the system chooser. Nothing is returned, and failures are not
                // reported to the page.
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, text);
                runOnUiThread(() -> startActivity(Intent.createChooser(send, "YourBook")));
            }
            // copy a file from this app's cache to Downloads
            @android.webkit.JavascriptInterface
            public String dropSaveCopy(String path, String displayName) {
                try {
                    // Making the path canonical resolves ".." and links before the prefix check.
                    // The appended separator keeps a sibling folder whose name merely starts with
                    // the cache path from matching.
                    File p = new File(path).getCanonicalFile();
                    // only our own cache, never anything outside
                    if (!p.getPath().startsWith(getCacheDir().getCanonicalPath() + File.separator)
                        || !p.isFile()) return "!not a book of this app";
                    // The display name is cleaned by the same rule as exportBegin. A null name
                    // throws and comes back as "!" plus the message.
                    return saveToDownloads(p, displayName.replaceAll("[^A-Za-z0-9._-]", "_"));
                } catch (Exception e) { return "!" + e.getMessage(); }
            }
        }, "YbNative");

        // Handles a file the app was started with. Later arrivals come through onNewIntent.
        handleIncoming(getIntent());
    }

    // Queues a transfer job on driveWork and keeps driveCancel's bookkeeping for it.
    private void transfer(Runnable job) {
        // getAndIncrement returns the earlier count. Only when no transfer is queued or running
        // (0) is an old stop request cleared, so a stop aimed at a running transfer is not undone
        // by queuing another one.
        if (driveTransfers.getAndIncrement() == 0) driveCancel.set(false);
        // The finally block runs even when the job throws, lowering the count and clearing the
        // flag, so a stop does not outlive the job that saw it.
        driveWork.execute(() -> {
            try { job.run(); }
            finally { driveTransfers.decrementAndGet(); driveCancel.set(false); }
        });
    }

    /**
     * Sends {ok:false, error} to ybDriveCb. An exception without a message falls back to its
     * toString, for example "java.lang.NullPointerException".
     */
    private void driveFail(String token, Exception e) {
        try {
            driveReply(token, new JSONObject().put("ok", false)
                .put("error", e.getMessage() == null ? e.toString() : e.getMessage()));
        } catch (Exception ig) {}
    }

    // the one remembered invitation code, or null when there is none
    private YbDrop.Invite savedInvite() {
        // Reads the single stored invitation text from the "ybdrop" preferences and parses it on
        // every call, so changes from dropAccept or dropForget show up at once.
        return YbDrop.parse(getSharedPreferences("ybdrop", MODE_PRIVATE)
            .getString("invite", ""));
    }

    // Owner keys from the saved invitation, else an owner with no doors.
    private YbDrop.Owner dropOwner() {
        YbDrop.Owner o = YbDrop.ownerFrom(savedInvite());
        // The result is never null, so callers can ask hasWeb and hasDrive without a check.
        return o != null ? o : new YbDrop.Owner("", "", "", "");
    }

    // Owner-only page calls refuse when no owner door is set up.
    private void needOwner() throws Exception {
        YbDrop.Owner o = dropOwner();
        // Throws when neither door is present. The calling job turns this into a feedFail reply.
        if (!o.hasWeb() && !o.hasDrive()) throw new Exception("not in this app");
    }

    /**
     * Same error form as driveFail, but sent to the feed callback used by the server and drop box
     * calls.
     */
    private void feedFail(String token, Exception e) {
        try {
            feedReply(token, new JSONObject().put("ok", false)
                .put("error", e.getMessage() == null ? e.toString() : e.getMessage()));
        } catch (Exception ig) {}
    }

    private void feedReply(String token, JSONObject o) {
        // Token and payload are both quoted as JavaScript string literals, so the page receives
        // the JSON as text it must parse. A token "t1" with {"ok":true} becomes
        // ybFeedCb("t1","{\"ok\":true}"). The window check skips the call when the page has no
        // callback.
        String js = "if (window.ybFeedCb) ybFeedCb(" + JSONObject.quote(token)
            + "," + JSONObject.quote(o.toString()) + ");";
        // evaluateJavascript has to be called on the UI thread, and replies come from worker
        // threads.
        runOnUiThread(() -> getBridge().getWebView().evaluateJavascript(js, null));
    }

    private void driveReply(String token, JSONObject o) {
        // Same form as feedReply, but for the Drive calls' callback, ybDriveCb.
        String js = "if (window.ybDriveCb) ybDriveCb(" + JSONObject.quote(token)
            + "," + JSONObject.quote(o.toString()) + ");";
        runOnUiThread(() -> getBridge().getWebView().evaluateJavascript(js, null));
    }

    // a MIME type Android's share targets and players will recognise
    private static String mimeFor(String name) {
        // The check ignores case, so "Clip.MP4" gives video/mp4. A null name and any other
        // extension give application/octet-stream.
        String n = name == null ? "" : name.toLowerCase();
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".webm")) return "video/webm";
        return "application/octet-stream";
    }

    private void closeExport() {
        // Close errors are ignored. The field is set to null either way, so exportChunk returns
        // false until the next exportBegin.
        try { if (exportOut != null) exportOut.close(); } catch (Exception e) {}
        exportOut = null;
    }

    // File -> Downloads via MediaStore, no storage permission needed
    // (API 29+). Returns "Downloads/<name>".
    private String saveToDownloads(File src, String name) throws Exception {
        // Below API 29 the answer is an error text rather than an exception, starting with "!"
        // like other failures.
        if (Build.VERSION.SDK_INT < 29)
            return "!saving to Downloads needs Android 10 or newer (use Share instead)";
        ContentValues v = new ContentValues();
        v.put(MediaStore.Downloads.DISPLAY_NAME, name);
        v.put(MediaStore.Downloads.MIME_TYPE, mimeFor(name));
        v.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
        // A null Uri means MediaStore created no entry, and the page gets an error text.
        Uri u = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
        if (u == null) return "!no place to save";
        try (java.io.FileInputStream in = new java.io.FileInputStream(src);
             java.io.OutputStream os = getContentResolver().openOutputStream(u)) {
            // Copies in 64 KB blocks. read returns -1 at end of file, which ends the loop, and
            // both streams close through try-with-resources.
            byte[] buf = new byte[65536]; int n;
            while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
        }
        // On success, returns "Downloads/" plus the name, matching the "!"-prefixed error
        // convention used by the page.
        return "Downloads/" + name;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest intent, so a later onCreate sees it with
        // its action already reset.
        setIntent(intent);
        handleIncoming(intent);
    }

    // An opened or shared file is copied into our own cache, then the
    // page is told its path through the pending list.
    private void handleIncoming(Intent intent) {
        if (intent == null) return;
        Uri u = null;
        // Only ACTION_VIEW (the intent's data) and ACTION_SEND (the EXTRA_STREAM extra) carry a
        // file. Any other action leaves u null and nothing happens.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            u = intent.getData();
        } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
            u = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }
        if (u == null) return;
        // Changing the action makes a second handleIncoming on the same intent, such as onCreate
        // re-reading getIntent, return early.
        intent.setAction(Intent.ACTION_MAIN);   // handle once
        final Uri uri = u;
        // copy off the UI thread
        new Thread(() -> {
            try {
                File dir = new File(getCacheDir(), "incoming");
                File[] old = dir.listFiles(); if (old != null) for (File f : old) f.delete();
                dir.mkdirs();
                // The name the provider reports is sent to the page. The copy itself always gets a
                // timestamped .ybook file name.
                String name = displayName(uri);
                File out = new File(dir, "book-" + System.currentTimeMillis() + ".ybook");
                try (InputStream in = getContentResolver().openInputStream(uri);
                     java.io.OutputStream os = new java.io.FileOutputStream(out)) {
                    // A null stream ends the thread with nothing queued and the page is not told,
                    // though the empty output file is left in place.
                    if (in == null) return;
                    byte[] buf = new byte[65536]; int n;
                    while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
                }
                JSONObject o = new JSONObject();
                o.put("path", out.getAbsolutePath());
                o.put("name", name);
                // The record is added under the same lock that takePending uses.
                synchronized (pending) { pending.put(o); }
                // The page is only told to check; it fetches the records itself through
                // takePending.
                runOnUiThread(() -> getBridge().getWebView()
                    .evaluateJavascript("if (window.ybCheckIncoming) ybCheckIncoming();", null));
            } catch (Exception e) { /* unreadable arrival: silently none */ }
        }).start();
    }

    // the provider's display name, else the URI's last segment
    private String displayName(Uri u) {
        // Asks the provider for the display name column and takes the first row. A failed query or
        // empty result falls through to the URI's last segment.
        try (Cursor c = getContentResolver().query(u,
                new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (c != null && c.moveToFirst()) return c.getString(0);
        } catch (Exception e) {}
        String p = u.getLastPathSegment();
        // When the URI has no path segment either, the name falls back to "book.ybook".
        return p == null ? "book.ybook" : p;
    }
}
