/*
 * Robolectric tests that start MainActivity through Page and call its YbNative methods the way the
 * page does. Each test then checks what Android saw: view padding after insets, pending arrivals,
 * chooser intents, Downloads inserts through the content resolver, and the network type.
 */
package app.galterio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Start, arrivals, export, sharing and saving, through YbNative as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets a freshly set-up
     * activity.
     */
    private final Page page = new Page(new Intent(Intent.ACTION_MAIN));

    @Test
    public void startAddsYbNativeAndPadsByTheInsets() {
        assertNotNull(page.yb);
        View content = page.activity.findViewById(android.R.id.content);
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 40, 0, 20))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300)).build();
        // Bars give 40 at the top and 20 at the bottom, while the keyboard gives 300 at the
        // bottom.
        content.dispatchApplyWindowInsets(insets.toWindowInsets());
        assertEquals(40, content.getPaddingTop());
        // The keyboard's 300 is expected, not the bars' 20 and not their sum of 320.
        assertEquals(300, content.getPaddingBottom());
    }

    @Test
    public void openedAndSentBooksArriveOnce() throws Exception {
        File book = new File(page.activity.getFilesDir(), "Opened.ybook");
        Files.write(book.toPath(), new byte[] { 1, 2, 3 });
        Page opened = new Page(new Intent(Intent.ACTION_VIEW, Uri.fromFile(book)));
        // Copying an opened file happens off the test thread, so the test waits for the script
        // that tells the page to check for arrivals.
        assertTrue(String.join("", opened.waitFor("ybCheckIncoming")).contains("ybCheckIncoming"));
        // The copy gets the original file name, and its path points at a file with the same bytes.
        JSONArray first = new JSONArray((String) opened.call("takePending"));
        assertEquals(1, first.length());
        assertEquals("Opened.ybook", first.getJSONObject(0).getString("name"));
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(first.getJSONObject(0).getString("path")).toPath()));
        // Taking drains the pending list, so a second take right after gives "[]".
        assertEquals("[]", opened.call("takePending"));

        // newIntent hands a share to the already running activity, as a second arrival would.
        opened.controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(book)));
        assertTrue(String.join("", opened.waitFor("ybCheckIncoming")).contains("ybCheckIncoming"));
        JSONArray sent = new JSONArray((String) opened.call("takePending"));
        assertEquals(1, sent.length());
        // The shared stream is copied like the opened file and arrives as one new entry.
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(sent.getJSONObject(0).getString("path")).toPath()));
    }

    @Test
    public void exportIsSharedThroughTheFileProvider() throws Exception {
        // A chunk before exportBegin is refused with false.
        assertFalse((Boolean) page.call("exportChunk", "AQID"));
        assertTrue((Boolean) page.call("exportBegin", "My Book/1.ybook"));
        assertTrue((Boolean) page.call("exportChunk", Base64.encodeToString(new byte[] { 7, 8, 9 }, Base64.NO_WRAP)));
        // "share" returns an empty string and starts a chooser that wraps the ACTION_SEND intent.
        assertEquals("", page.call("exportEnd", "share"));
        Intent chooser = shadowOf(page.activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The space and the slash in "My Book/1.ybook" both become '_', and the file is served
        // through the app's file provider, not as a file Uri.
        assertEquals("content://app.yourbook.fileprovider/export/My_Book_1.ybook", uri.toString());
        // Reading through the content resolver proves the provider serves the written chunk.
        assertArrayEquals(new byte[] { 7, 8, 9 }, YbDrive.readAll(page.activity.getContentResolver().openInputStream(uri)));
    }

    @Test
    public void exportAndCopiesAreSavedToDownloads() throws Exception {
        page.call("exportBegin", "saved.ybook");
        page.call("exportChunk", "AQID");
        // "save" answers with a display path under Downloads rather than a file path.
        assertEquals("Downloads/saved.ybook", page.call("exportEnd", "save"));
        // A copy is accepted only from the cache's feed folder, so the test plants one there
        // first.
        File cached = new File(page.activity.getCacheDir(), "feed/lib-1.ybook");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[] { 4 });
        // The copy's given name is cleaned the same way, with the space turned into '_'.
        assertEquals("Downloads/My_copy.ybook", page.call("dropSaveCopy", cached.getPath(), "My copy.ybook"));
        ShadowContentResolver resolver = shadowOf(page.activity.getContentResolver());
        // Each save is one MediaStore insert, checked in the order the saves were made.
        assertEquals("saved.ybook", resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("My_copy.ybook", resolver.getInsertStatements().get(1).getContentValues().getAsString(MediaStore.Downloads.DISPLAY_NAME));

        File outside = new File(page.activity.getFilesDir(), "other.ybook");
        Files.write(outside.toPath(), new byte[] { 5 });
        // A file outside the feed folder is refused with text that starts with "!".
        assertEquals("!not a book of this app", page.call("dropSaveCopy", outside.getPath(), "x"));
        // This path starts with the feed folder but climbs out with "..", and it is refused too,
        // so a prefix test on the text alone would not pass it.
        assertEquals("!not a book of this app", page.call("dropSaveCopy", cached.getParent() + "/../../files/other.ybook", "x"));
    }

    @Test
    public void invitationTextIsSharedThroughTheChooser() throws Exception {
        page.call("dropShareText", "join my box");
        Intent send = shadowOf(page.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The text travels as EXTRA_TEXT inside the chooser's wrapped intent.
        assertEquals("join my box", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void feedUnmeteredFollowsTheNetwork() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) page.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // An active Wi-Fi network counts as unmetered.
        assertTrue((Boolean) page.call("feedUnmetered"));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // An active mobile network does not.
        assertFalse((Boolean) page.call("feedUnmetered"));
    }
}
