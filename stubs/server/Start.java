// The app's start under Robolectric, its host here: starts the server replacement on the content
// folder, launches the launcher activity (or the intent given in start.* properties), runs the main
// looper and background work until the screen settles, prints its text and saves a screenshot.
// Not part of the app and no test: `mvn test -Dtest=Start` (README says how to pass an intent).

package server;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    static ContentServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ContentServer(new File(System.getProperty("start.content", "stubs/server/content")),
                Integer.getInteger("start.port", 18080)).start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void start() throws Exception {
        Intent intent = intent();
        Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        settle(Long.getLong("start.seconds", 30) * 1000);

        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + activityClass.getName() + " shows:\n" + text(root) + "=== requests: " + server.requests.size());

        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        File png = new File(System.getProperty("start.png", "target/start.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== screenshot: " + png.getAbsolutePath());
    }

    /** start.activity (a class name, ".x" relative to the package), start.action, start.uri, start.extras "k=v;k=v". */
    static Intent intent() {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = new Intent(System.getProperty("start.action", Intent.ACTION_MAIN));
        String uri = System.getProperty("start.uri");
        if (uri != null) {
            intent.setData(Uri.parse(uri));
        }
        String extras = System.getProperty("start.extras");
        if (extras != null) {
            for (String pair : extras.split(";")) {
                int equals = pair.indexOf('=');
                intent.putExtra(pair.substring(0, equals), pair.substring(equals + 1));
            }
        }
        String activity = System.getProperty("start.activity");
        if (activity == null) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
            activity = found.get(0).activityInfo.name;
        } else if (activity.startsWith(".")) {
            activity = packageName + activity;
        }
        intent.setClassName(packageName, activity);
        return intent;
    }

    /** Runs the main looper while background threads work, until nothing has changed for two seconds. */
    static void settle(long timeoutMillis) {
        waitFor(server, () -> false, 2000, timeoutMillis);
    }

    /**
     * Runs the main looper while background threads work until the condition holds, or (quiet > 0)
     * until neither the looper nor the server has had anything to do for that long.
     */
    public static boolean waitFor(ContentServer server, Callable<Boolean> condition, long quiet, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        long quietSince = System.currentTimeMillis();
        int seen = -1;
        try {
            while (System.currentTimeMillis() < end) {
                boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
                shadowOf(Looper.getMainLooper()).idle();
                try {
                    if (condition.call()) {
                        return true;
                    }
                } catch (ConcurrentModificationException e) {
                    // a list Robolectric keeps (services, notifications) changed on another thread while read: ask again
                }
                if (busy || server.requests.size() != seen) {
                    seen = server.requests.size();
                    quietSince = System.currentTimeMillis();
                } else if (quiet > 0 && System.currentTimeMillis() - quietSince > quiet) {
                    return false;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return false;
    }

    /** The text of the visible text views under a view, a line each. */
    public static String text(View view) {
        StringBuilder out = new StringBuilder();
        collectText(view, out);
        return out.toString();
    }

    private static void collectText(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), out);
            }
        }
    }
}
