package app.galterio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Drive door against the Drive stand-in, and the book server and packs against a
 *  static file server, through YbNative as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    private static final byte[] BIG = new byte[(1 << 20) + 5000];
    private static Process drive;
    private static String driveBase, rootId;
    private static HttpServer files;
    private static String filesBase;
    private Page page;

    @BeforeClass
    public static void servers() throws Exception {
        File driveDir = Files.createTempDirectory("drive").toFile();
        new File(driveDir, "sub").mkdir();
        Files.write(new File(driveDir, "Small.ybook").toPath(), new byte[] { 1, 2, 3 });
        new Random(1).nextBytes(BIG);
        Files.write(new File(driveDir, "sub/Big.YBPACK").toPath(), BIG);
        List<String> lines = new ArrayList<>();
        drive = Page.stub("DriveStub", driveDir, 1, lines);
        driveBase = lines.get(0).replaceAll(".* on (\\S+), .*", "$1");
        rootId = lines.get(0).replaceAll(".* folder id ", "");

        File root = Files.createTempDirectory("books").toFile();
        new File(root, "books").mkdir();
        new File(root, "packs").mkdir();
        Files.write(new File(root, "books/good.ybook").toPath(), new byte[] { 9, 9 });
        Files.write(new File(root, "books/bad.ybook").toPath(), new byte[] { 6 });
        Files.write(new File(root, "packs/one.zip").toPath(), new byte[] { 'P', 'K' });
        String good = sha(new byte[] { 9, 9 });
        Files.write(new File(root, "books/books.json").toPath(), ("{\"books\":["
                + "{\"id\":\"good\",\"title\":\"Good\",\"file\":\"good.ybook\",\"size\":2,\"sha256\":\"" + good.toUpperCase() + "\"},"
                + "{\"id\":\"bad\",\"file\":\"bad.ybook\",\"sha256\":\"" + good + "\"},"
                + "{\"id\":\"away\",\"file\":\"../away.ybook\",\"sha256\":\"" + good + "\"}]}").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(root, "packs/packs.json").toPath(), ("{\"packs\":[{\"id\":\"one\",\"file\":\"one.zip\",\"sha256\":\""
                + sha(new byte[] { 'P', 'K' }) + "\"}]}").getBytes(StandardCharsets.UTF_8));
        files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/", x -> {
            File f = new File(root, x.getRequestURI().getPath());
            byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
            x.sendResponseHeaders(x.getRequestURI().getPath().startsWith("/broken") ? 500 : f.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            try (OutputStream os = x.getResponseBody()) { os.write(body); }
        });
        files.start();
        filesBase = "http://127.0.0.1:" + files.getAddress().getPort();
    }

    @AfterClass
    public static void stop() {
        drive.destroy();
        files.stop(0);
    }

    @Before
    public void start() {
        YbDrive.setBaseForTest(driveBase);
        YbFeed.setBaseForTest(filesBase);
        page = new Page(new Intent(Intent.ACTION_MAIN));
    }

    private static String sha(byte[] b) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte v : MessageDigest.getInstance("SHA-256").digest(b)) hex.append(String.format("%02x", v & 0xff));
        return hex.toString();
    }

    private List<File> cached(String dir) {
        File[] all = new File(page.activity.getCacheDir(), dir).listFiles();
        return all == null ? new ArrayList<>() : List.of(all);
    }

    @Test
    public void driveFolderIdFindsTheIdInALinkOrABareId() throws Exception {
        String id = "1AbCdEfGhIjKlMnOpQrStUvWxYz0123-_";
        assertEquals(id, page.call("driveFolderId", "https://drive.google.com/drive/folders/" + id + "?usp=sharing"));
        assertEquals(id, page.call("driveFolderId", " " + id + " "));
        assertEquals("", page.call("driveFolderId", "no folder here"));
    }

    @Test
    public void driveListsFoldersAndGetsFilesWithProgress() throws Exception {
        JSONArray root = page.answer("driveList", "t", rootId).getJSONArray("entries");
        assertEquals(2, root.length());
        assertEquals("Small.ybook", root.getJSONObject(0).getString("name"));
        assertFalse(root.getJSONObject(0).getBoolean("folder"));
        assertEquals("sub", root.getJSONObject(1).getString("name"));
        assertTrue(root.getJSONObject(1).getBoolean("folder"));
        JSONObject big = page.answer("driveList", "t", root.getJSONObject(1).getString("id")).getJSONArray("entries").getJSONObject(0);

        // A file this large comes behind Drive's warning page.
        page.call("driveGet", "t", big.getString("id"), big.getString("name"));
        List<String> js = page.settle();
        assertEquals(1 << 20, Page.reply(js.get(0)).getLong("progress"));
        JSONObject got = Page.reply(js.get(js.size() - 1));
        assertTrue(got.getString("path").endsWith(".ybpack"));
        assertArrayEquals(BIG, Files.readAllBytes(new File(got.getString("path")).toPath()));
        JSONObject small = page.answer("driveGet", "t", root.getJSONObject(0).getString("id"), "Small.ybook");
        assertTrue(small.getString("path").endsWith(".ybook"));
        assertEquals(3, small.getLong("bytes"));

        page.call("driveClean");
        assertEquals(0, cached("drive").size());
        assertEquals("No such folder, or it is not shared publicly", page.answer("driveList", "t", "0000000000000000000000").getString("error"));
    }

    @Test
    public void driveStopCancelsAndLeavesNoFile() throws Exception {
        JSONObject sub = page.answer("driveList", "t", rootId).getJSONArray("entries").getJSONObject(1);
        String big = page.answer("driveList", "t", sub.getString("id")).getJSONArray("entries").getJSONObject(0).getString("id");
        page.call("driveGet", "t", big, "Big.ybook");
        page.call("driveStop");
        assertEquals("cancelled", Page.reply(page.settle().get(0)).getString("error"));
        assertEquals(0, cached("drive").size());

        // A stop reaches the running transfer only: not lost to a start right after it, nor
        // carried over to a transfer queued behind it.
        String small = page.answer("driveList", "t", rootId).getJSONArray("entries").getJSONObject(0).getString("id");
        for (String[] calls : new String[][] { { "driveGet", "driveStop", "small" }, { "driveGet", "small", "driveStop" } }) {
            for (String c : calls)
                if (c.equals("driveStop")) page.call(c); else page.call("driveGet", "t", c.equals("small") ? small : big, c);
            List<String> js = page.settle();
            assertEquals("cancelled", Page.reply(js.get(0)).getString("error"));
            assertEquals(3, Page.reply(js.get(js.size() - 1)).getLong("bytes"));
        }
    }

    @Test
    public void feedGetsOnlyBooksThatMatchTheirChecksum() throws Exception {
        assertTrue((Boolean) page.call("feedAvailable"));
        assertEquals("Look at the server first", page.answer("feedGet", "t", "good").getString("error"));
        JSONArray books = page.answer("feedList", "t").getJSONArray("books");
        assertEquals(2, books.length());
        assertEquals("Good", books.getJSONObject(0).getString("title"));
        JSONObject good = page.answer("feedGet", "t", "good");
        assertArrayEquals(new byte[] { 9, 9 }, Files.readAllBytes(new File(good.getString("path")).toPath()));
        assertEquals("The file does not match its checksum - not used", page.answer("feedGet", "t", "bad").getString("error"));
        assertEquals(1, cached("feed").size());
        page.call("feedClean");
        assertEquals(0, cached("feed").size());
    }

    @Test
    public void packsAreListedAndFetched() throws Exception {
        assertTrue((Boolean) page.call("packsAvailable"));
        assertEquals("one", page.answer("packsList", "t").getJSONArray("packs").getJSONObject(0).getString("id"));
        JSONObject pack = page.answer("packsGet", "t", "one");
        assertTrue(pack.getString("path").endsWith(".zip"));
        assertEquals(2, pack.getLong("bytes"));
    }

    @Test
    public void aMissingCatalogueListsNothingAndAServerErrorIsReported() throws Exception {
        YbFeed.setBaseForTest(filesBase + "/none");
        assertEquals(0, page.answer("feedList", "t").getJSONArray("books").length());
        YbFeed.setBaseForTest(filesBase + "/broken");
        assertEquals("The server answered 500", page.answer("packsList", "t").getString("error"));
    }
}
