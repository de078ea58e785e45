/*
 * Drives MainActivity from JVM tests. The constructor builds and sets up the activity with
 * Robolectric and takes the YbNative object from the shadow WebView; call invokes its methods by
 * reflection. settle collects the scripts the app evaluates by waiting for the driveWork executor
 * and then draining the main looper. answer joins call and settle and parses the last script as a
 * reply, and waitFor repeats settle for work that runs elsewhere.
 */
package app.galterio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The page's side, for the tests and the start: MainActivity built as Android builds it, its
 *  YbNative called as the page calls it, and the scripts that the app sends back, in order. */
final class Page {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final Object yb;
    private final ShadowWebView web;

    Page(Intent intent) {
        // setup runs the activity through create, start and resume, so the bridge and its WebView
        // exist before the next lines.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        web = shadowOf(activity.getBridge().getWebView());
        yb = web.getJavascriptInterface("YbNative");
    }

    /** A YbNative call; text arguments are turned into the numbers a method takes. */
    Object call(String name, Object... args) throws Exception {
        // Matches on name and argument count only; the first method that fits is invoked.
        for (Method m : yb.getClass().getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            m.setAccessible(true);
            // Text for an int parameter is parsed in place: "2" becomes 2, and a non-number throws
            // NumberFormatException.
            for (int i = 0; i < args.length; i++)
                if (m.getParameterTypes()[i] == int.class && args[i] instanceof String) args[i] = Integer.valueOf((String) args[i]);
            return m.invoke(yb, args);
        }
        throw new NoSuchMethodException(name);
    }

    /** Waits for the work thread, then runs the main looper: the scripts sent meanwhile. */
    List<String> settle() throws Exception {
        // Reads the activity's private executor by reflection and waits up to 60 seconds for an
        // empty task queued after the work already submitted.
        Field work = MainActivity.class.getDeclaredField("driveWork");
        work.setAccessible(true);
        ((ExecutorService) work.get(activity)).submit(() -> {}).get(60, TimeUnit.SECONDS);
        List<String> out = new ArrayList<>();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Runs one looper task per turn and reads the last evaluated script after each. The turn
        // that finds the looper idle still reads once, then ends the loop.
        for (boolean more = true; more; ) {
            more = !main.isIdle();
            if (more) main.runOneTask();
            // Read, then cleared, so the same script sent twice is seen twice.
            String js = web.getLastEvaluatedJavascript();
            if (js != null) out.add(js);
            ReflectionHelpers.setField(web, "lastEvaluatedJavascript", null);
        }
        return out;
    }

    /** Settles until a script holding {@code text} comes, for work off the work thread. */
    List<String> waitFor(String text) throws Exception {
        List<String> out = new ArrayList<>();
        // At most 200 rounds with a 25 ms sleep each, so it gives up after at least 5 seconds of
        // sleep and returns what it collected without failing.
        for (int i = 0; i < 200 && !String.join("", out).contains(text); i++) {
            out.addAll(settle());
            Thread.sleep(25);
        }
        return out;
    }

    /** An async call, settled: the JSON of the last reply it got. */
    JSONObject answer(String name, Object... args) throws Exception {
        call(name, args);
        List<String> js = settle();
        // The last script is taken as the reply; if no script came, get throws
        // IndexOutOfBoundsException.
        return reply(js.get(js.size() - 1));
    }

    /** The JSON of a reply script: `ybFeedCb("token","{...}")`. */
    static JSONObject reply(String js) throws Exception {
        // The call's arguments are wrapped in brackets and parsed as a JSON array, and element 1
        // is the reply text. Example: ybFeedCb("t","{\"ok\":true}"); gives ["t","{\"ok\":true}"]
        // and then {"ok":true}.
        return new JSONObject(new JSONArray("[" + js.substring(js.indexOf("Cb(") + 3, js.lastIndexOf(");")) + "]").getString(1));
    }

    /** Starts a stand-in of stubs/servers on a free port, adding the first {@code count} lines
     *  that it prints to {@code lines}. */
    static Process stub(String name, File dir, int count, List<String> lines) throws Exception {
        // Runs the server's source file directly with the java launcher, passing the data folder
        // and port 0. Error output is merged in, so an early failure message counts as one of the
        // lines read.
        Process p = new ProcessBuilder("java", "stubs/servers/" + name + ".java", dir.getPath(), "0")
                .redirectErrorStream(true).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
        // readLine blocks until the process prints a line and gives null if the process ends
        // first.
        for (int i = 0; i < count; i++) lines.add(in.readLine());
        return p;
    }
}
