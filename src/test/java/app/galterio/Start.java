package app.galterio;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, run by name (see the README), not as a test. It builds
 * MainActivity from the launcher, or from ACTION_VIEW of the file in -Dyb.open; makes the page
 * calls in -Dyb.calls ("method|arg|arg;method|arg..."), one after another; and prints each
 * value a call returns and each script the app sends to the page, in order. -Dyb.feed and
 * -Dyb.drive point the book server and Drive at servers on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        if (System.getProperty("yb.feed") != null) YbFeed.setBaseForTest(System.getProperty("yb.feed"));
        if (System.getProperty("yb.drive") != null) YbDrive.setBaseForTest(System.getProperty("yb.drive"));
        String open = System.getProperty("yb.open");
        Page page = new Page(open == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(open).getAbsoluteFile())));
        System.out.println("started");
        print(open == null ? page.settle() : page.waitFor("ybCheckIncoming"));
        for (String call : System.getProperty("yb.calls", "").split(";")) {
            if (call.isBlank()) continue;
            String[] parts = call.trim().split("\\|", -1);
            Object[] args = java.util.Arrays.copyOfRange(parts, 1, parts.length, Object[].class);
            Object value = page.call(parts[0], args);
            System.out.println(parts[0] + (value == null ? "" : " -> " + value));
            print(page.settle());
        }
    }

    private static void print(Iterable<String> scripts) {
        for (String js : scripts) System.out.println("  script: " + js);
    }
}
