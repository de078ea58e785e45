/*
 * Runs the drop box flows against a DropStub server started once for the class. The one app
 * switches between owner and member by accepting a different invitation, since it keeps only the
 * last one accepted. Async calls go through Page.answer, which returns the JSON of the last reply
 * script; failures come back as an "error" field rather than as an exception.
 */
package app.galterio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The drop box, member and owner side, against its server's stand-in, through YbNative as
 *  the page calls it. One app plays each side in turn, as the saved invitation decides. */
@RunWith(RobolectricTestRunner.class)
public class DropTest {
    /**
     * Shared by every test and destroyed after the last one, so data sent in one test can still be
     * on the server in the next.
     */
    private static Process drop;
    private static String ownerWeb, ownerDrive;
    private final Page page = new Page(new Intent(Intent.ACTION_MAIN));

    @BeforeClass
    public static void server() throws Exception {
        List<String> lines = new ArrayList<>();
        drop = Page.stub("DropStub", Files.createTempDirectory("drop").toFile(), 3, lines);
        // The label is stripped, leaving the bare owner link for the web door.
        ownerWeb = lines.get(1).replace("owner web invitation: ", "");
        // The label is swapped for other words, so accepting the Drive invitation also checks that
        // a link is found inside surrounding text.
        ownerDrive = lines.get(2).replace("owner drive invitation: ", "Here is the box: ");
    }

    @AfterClass
    public static void stop() { drop.destroy(); }

    /**
     * "t" is the token each async call takes; the reply script carries it back.
     */
    private JSONObject accept(String text) throws Exception { return page.answer("dropAccept", "t", text); }

    /**
     * dropSend sends the last book exported with "keep"; without one it answers with an error, as
     * the Drive test shows.
     */
    private String send(byte[] book) throws Exception {
        page.call("exportBegin", "Story.ybook");
        page.call("exportChunk", android.util.Base64.encodeToString(book, android.util.Base64.NO_WRAP));
        page.call("exportEnd", "keep");
        return page.answer("dropSend", "t").getString("id");
    }

    /**
     * Space-separated ids, so a test can check membership with contains.
     */
    private static String ids(JSONArray books) throws Exception {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < books.length(); i++) out.append(books.getJSONObject(i).getString("id")).append(' ');
        return out.toString();
    }

    private byte[] bytes(JSONObject got) throws Exception { return Files.readAllBytes(new File(got.getString("path")).toPath()); }

    /**
     * The owner makes two invitations, revokes one, and then becomes a member through the other.
     */
    @Test
    public void ownerInvitesAndRevokes() throws Exception {
        assertTrue(accept(ownerWeb).getBoolean("owner"));
        assertEquals("{\"web\":true,\"drive\":false}", page.call("dropOwnerDoors"));
        JSONObject ann = page.answer("dropOwnerInvite", "t", "web", "Ann", 2, 7);
        JSONObject bo = page.answer("dropOwnerInvite", "t", "web", "Bo", 1, 7);
        page.answer("dropOwnerRevoke", "t", "web", bo.getString("id"));
        String listed = page.answer("dropOwnerInvites", "t").getJSONArray("invites").toString();
        assertTrue(listed.contains(ann.getString("id")) && listed.contains(bo.getString("id")));
        // The listing names every invitation, revoked ones included, but never hands back a token.
        assertFalse(listed.contains(ann.getString("token")));

        // A revoked invitation is refused when accepted, with the server's text.
        assertEquals("This invitation was revoked", accept(bo.getString("text")).getString("error"));
        // Text around the link is fine, and the member sees all 2 uses still left.
        JSONObject member = accept("Join: " + ann.getString("text"));
        assertEquals("Ann", member.getString("name"));
        assertEquals(2, member.getInt("left"));
        assertEquals("{\"has\":true,\"name\":\"Ann\",\"kind\":\"web\",\"owner\":false}", page.call("dropMine"));
        // After the member invitation replaced the owner's, owner calls fail in this app.
        assertEquals("not in this app", page.answer("dropOwnerInvites", "t").getString("error"));
    }

    /**
     * A member with 2 uses sends twice, the owner approves the first book into the library and
     * deletes the second, and each side switches by accepting again.
     */
    @Test
    public void memberSendsAndOwnerApprovesIntoTheLibrary() throws Exception {
        accept(ownerWeb);
        String ann = page.answer("dropOwnerInvite", "t", "web", "Ann", 2, 7).getString("text");
        accept(ann);
        String first = send(new byte[] { 1, 2, 3 });
        // One send uses up one of the 2 uses.
        assertEquals(1, page.answer("dropCheck", "t").getInt("left"));

        accept(ownerWeb);
        JSONObject inbox = page.answer("dropOwnerInbox", "t");
        assertTrue(ids(inbox.getJSONArray("books")).contains(first));
        // A web-only owner has no Drive folder, so the folder comes back empty.
        assertEquals("", inbox.getString("folder"));
        assertArrayEquals(new byte[] { 1, 2, 3 }, bytes(page.answer("dropOwnerGet", "t", first)));
        // Approval takes the book out of the inbox and into the library at level "2".
        assertTrue(page.answer("dropOwnerApprove", "t", first, "2").getBoolean("ok"));
        assertFalse(ids(page.answer("dropOwnerInbox", "t").getJSONArray("books")).contains(first));
        // Changing the level afterwards is what the member sees: "3", not "2".
        page.answer("dropOwnerLevel", "t", first, "3");

        accept(ann);
        JSONObject book = page.answer("dropLibrary", "t").getJSONArray("books").getJSONObject(0);
        assertEquals(first, book.getString("id"));
        assertEquals("3", book.getString("level"));
        assertArrayEquals(new byte[] { 1, 2, 3 }, bytes(page.answer("dropLibGet", "t", first)));
        String second = send(new byte[] { 4 });
        // The second send spends the last use, so the next check reports the invitation as used
        // up.
        assertEquals("This invitation is used up", page.answer("dropCheck", "t").getString("error"));

        accept(ownerWeb);
        assertTrue(ids(page.answer("dropOwnerInbox", "t").getJSONArray("books")).contains(second));
        page.answer("dropOwnerDelete", "t", second);
        page.answer("dropOwnerLibDelete", "t", first);
        assertFalse(ids(page.answer("dropOwnerInbox", "t").getJSONArray("books")).contains(second));
        assertEquals("[]", page.answer("dropLibrary", "t").getJSONArray("books").toString());
        // Forgetting clears the saved invitation, so dropMine answers only has=false.
        page.call("dropForget");
        assertEquals("{\"has\":false}", page.call("dropMine"));
    }

    /**
     * A Drive-only owner invites a member whose book lands in the owner's folder, and the member
     * cannot read a library.
     */
    @Test
    public void driveDoorLandsBooksInTheOwnersFolder() throws Exception {
        accept(ownerDrive);
        assertEquals("{\"web\":false,\"drive\":true}", page.call("dropOwnerDoors"));
        // A fresh page has exported nothing, so there is no book to send.
        assertEquals("There is no book to send", page.answer("dropSend", "t").getString("error"));
        String cy = page.answer("dropOwnerInvite", "t", "drive", "Cy", 1, 1).getString("text");
        accept(cy);
        String sent = send(new byte[] { 5 });
        // A Drive member has no library to read and gets the error expected here.
        assertEquals("no invitation", page.answer("dropLibrary", "t").getString("error"));

        accept(ownerDrive);
        JSONObject inbox = page.answer("dropOwnerInbox", "t");
        assertTrue(ids(inbox.getJSONArray("books")).contains(sent));
        // From the stub, the Drive folder is a local directory.
        assertTrue(new File(inbox.getString("folder")).isDirectory());
        assertEquals("bad invitation text", accept("no invitation here").getString("error"));
    }
}
