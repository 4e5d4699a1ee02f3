package br.com.galvidor.shelf.extra;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.Engine;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import dagger.ObjectGraph;

import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import br.com.galvidor.shelf.extra.browseview.view.ImageCardView;
import br.com.galvidor.shelf.extra.downloadmanager.DpsDownloadManager;
import br.com.galvidor.shelf.extra.glide.DpsDiskLruCacheWrapper;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;
import br.com.galvidor.shelf.extra.utils.concurrent.NetworkExecutor;
import br.com.galvidor.shelf.extra.persistence.ApplicationOpenHelper;
import br.com.galvidor.shelf.extra.collectionview.view.ArticleView;
import br.com.galvidor.shelf.extra.collectionview.view.SplashScreenView;
import server.ContentServer;
import server.Start;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as its start does: the server replacement serves the sample publication on the port
 * that res/raw/application_settings.xml names, and each test gets a new application and database.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * The server is static, so it lives across the tests of a class. serveContentCopy and tests
     * that stop the server replace it.
     */
    protected static ContentServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The port has to match the one the app's settings file names, or the app reaches no
        // server.
        server = new ContentServer(new File("stubs/server/content"), 18080).start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** From now on serves a copy of the sample content, whose folder it returns for a test class to change. */
    protected static Path serveContentCopy() throws Exception {
        Path source = Paths.get("stubs/server/content");
        Path copy = Files.createTempDirectory("content");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // The copy's root already exists as the temp folder. Copying the source root onto
                // it would fail.
                if (!file.equals(source)) {
                    // Files.walk lists a folder before its contents, so each folder is created
                    // before its files are copied into it.
                    Files.copy(file, copy.resolve(source.relativize(file).toString()));
                }
            }
        }
        // The old server is stopped first to free the port for the new one. The copy stays served
        // until something calls startServer again.
        server.stop();
        server = new ContentServer(copy.toFile(), 18080).start();
        return copy;
    }

    /** Changes a file of the article and gives both manifests its new MD5 (their lengths are left as they are). */
    protected static void replaceAndRehash(Path folder, String file, String from, String to) throws Exception {
        // Both old hashes are taken before anything changes, since each replace below looks for
        // them.
        String oldMd5 = md5(folder.resolve(file));
        String oldJsonMd5 = md5(folder.resolve("manifest.json"));
        Path path = folder.resolve(file);
        replace(path, from, to);
        // Every occurrence of the old hash is replaced. A file with identical content elsewhere in
        // a manifest would be rehashed too.
        replace(folder.resolve("manifest.json"), oldMd5, md5(path));
        replace(folder.resolve("manifest.xml"), oldMd5, md5(path));
        // This runs after manifest.json got its new file hash, because manifest.xml records
        // manifest.json's own MD5.
        replace(folder.resolve("manifest.xml"), oldJsonMd5, md5(folder.resolve("manifest.json")));
    }

    protected static void replace(Path path, String from, String to) throws Exception {
        // This is a plain text replacement of every occurrence, not a regex, and it reads and
        // writes UTF-8.
        Files.write(path, new String(Files.readAllBytes(path), StandardCharsets.UTF_8).replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    protected static String md5(Path path) throws Exception {
        // The signum 1 keeps the digest positive, and %032x pads leading zeros. A digest starting
        // with byte 0x0f gives "0f…", always 32 characters.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(path))));
    }

    /** The app keeps DAOs and the publication in statics; a new database needs them cleared. */
    @Before
    public void resetStatics() throws Exception {
        // The six parents climb from extra, shelf, galvidor, com and br to the classes root. This
        // needs the classes as files in a folder, not in a jar.
        Path classes = Paths.get(MainApplication.class.getResource("MainApplication.class").toURI()).getParent()
                .getParent().getParent().getParent().getParent().getParent();
        List<String> names;
        try (Stream<Path> files = Files.walk(classes.resolve("br/com/galvidor/shelf/extra/model"))) {
            // Names with "$" are nested or anonymous classes. Cutting 6 characters removes
            // ".class".
            names = files.map(p -> classes.relativize(p).toString()).filter(n -> n.endsWith(".class") && !n.contains("$"))
                    .map(n -> n.substring(0, n.length() - 6).replace(File.separatorChar, '.')).collect(Collectors.toList());
        }
        for (String name : names) {
            // The class is loaded without running its static initializer, just to list its fields.
            Class<?> type = Class.forName(name, false, getClass().getClassLoader());
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getName().equals("_dao")) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // Entitlement lies outside the model package, so the walk above misses it.
        setStatic(br.com.galvidor.shelf.extra.entitlement.Entitlement.class, "_dao", null);
        setStatic(MainApplication.class, "_publication", null);
        setStatic(MainApplication.class, "_isFirstActivityLaunch", true);
    }

    /**
     * The app's thread pools outlive a test, and the model reaches its database through statics:
     * the test's background work is stopped first, or an operation still running would write into
     * the next test's database. Glide's loads are stopped too, or one finishing later would call a
     * card of this test back on the next test's main looper. Then the database helper and Glide are
     * dropped.
     */
    @After
    public void stopTheApp() throws Exception {
        ObjectGraph graph = MainApplication.getApplication().getApplicationGraph();
        // All these pools are stopped in every test, whether or not the test used them.
        List<ExecutorService> pools = new ArrayList<>(Arrays.asList(pool(graph.get(BackgroundExecutor.class), "_instance"),
                pool(graph.get(NetworkExecutor.class), "_instance"), pool(graph.get(DpsDownloadManager.class), "_downloadThreadPool")));
        // Glide is null when no test has loaded an image yet. Its pools then don't exist.
        Glide glide = (Glide) value(Glide.class, "glide", null);
        if (glide != null) {
            // This reaches into Glide's private fields, so it depends on the field names of the
            // Glide in use.
            Object jobs = value(Engine.class, "engineJobFactory", value(Glide.class, "engine", glide));
            pools.addAll(Arrays.asList(pool(jobs, "diskCacheService"), pool(jobs, "sourceService")));
        }
        for (ExecutorService pool : pools) {
            // All pools are interrupted first, then awaited below. They stop side by side, and
            // each wait lasts 10 s at most.
            pool.shutdownNow();
        }
        for (ExecutorService pool : pools) {
            pool.awaitTermination(10, TimeUnit.SECONDS);
        }
        // This happens only after the pools have stopped, so no running operation reaches the
        // helper being dropped.
        dropDatabaseHelper();
        forgetGlide();
    }

    /** The thread pool the object keeps in the given field. */
    private static ExecutorService pool(Object owner, String field) throws Exception {
        return (ExecutorService) value(owner.getClass(), field, owner);
    }

    private static Object value(Class<?> type, String name, Object owner) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * ORMLite keeps the open database helper in a static, and ApplicationOpenHelper counts its one
     * instance in another: clear both, so the next test's application opens its own database.
     */
    private static void dropDatabaseHelper() throws Exception {
        OpenHelperManager.setHelper(null);
        Field count = ApplicationOpenHelper.class.getDeclaredField("_instanceCount");
        // The count is reset to 0, so the next application's helper counts as the first one again.
        count.setAccessible(true);
        ((AtomicInteger) count.get(null)).set(0);
    }

    /**
     * Glide and the app's disk cache keep their instances in statics, like the app's other
     * singletons: forget them, as a new start would.
     */
    protected static void forgetGlide() throws Exception {
        setStatic(Glide.class, "glide", null);
        setStatic(DpsDiskLruCacheWrapper.class, "_wrapper", null);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() creates, starts, resumes and shows the activity. settle then lets the startup
        // work finish.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        settle();
        // Focus is set after settling, once the views that take focus exist.
        focus(controller.get());
        return controller.get();
    }

    /** Whether a text view with exactly this text is shown within the window (not scrolled or paged away). */
    protected static boolean onScreen(View root, String text) {
        // getGlobalVisibleRect is false for a view clipped out of the window entirely.
        return views(root, android.widget.TextView.class).stream().anyMatch(view -> text.contentEquals(view.getText())
                && view.isShown() && view.getGlobalVisibleRect(new android.graphics.Rect()));
    }

    /** Robolectric's Activity.getCurrentFocus answers only what a test set: give it the window's focused view. */
    protected static void focus(Activity activity) {
        shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView().findFocus());
    }

    /** Runs the main looper while background threads work, until nothing changed for a second. */
    protected static void settle() {
        // The condition never holds, so this returns only after 1 s without change, or after 30 s.
        Start.waitFor(server, () -> false, 1000, 30000);
    }

    /** Runs the main looper and background work until the condition holds (30 s at most). */
    protected static boolean waitFor(Callable<Boolean> condition) {
        // With no quiet time, this returns as soon as the condition holds. Callers assert the
        // result.
        return Start.waitFor(server, condition, 0, 30000);
    }

    protected static String text(View view) {
        return Start.text(view);
    }

    /** The views of a type under a view, the view itself included, whatever their visibility. */
    protected static <T> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The first text view under a view with exactly this text, whatever its visibility, or null. */
    protected static android.widget.TextView withText(View view, String text) {
        return views(view, android.widget.TextView.class).stream().filter(found -> text.contentEquals(found.getText()))
                .findFirst().orElse(null);
    }

    /** Like waitFor, but the clock moves on 100 ms a step, so delayed work and animations run. */
    protected static boolean waitForTime(Callable<Boolean> condition) {
        return waitFor(() -> {
            // The clock moves before each check, so work delayed by up to 100 ms runs before the
            // condition is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }

    /** A finger's tap on the middle of the view, through the activity; then the tap is confirmed. */
    protected static void tap(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        tap(activity, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
    }

    /** A finger's tap at this place of the screen, through the activity; then the tap is confirmed. */
    protected static void tap(Activity activity, float x, float y) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The down event can move focus, and Robolectric learns of it only through this call. The
        // up event then sees the right focused view.
        focus(activity);
        // The finger lifts 50 ms after the down event, well short of a long press.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling past the double-tap timeout lets a single tap count as confirmed, with 50 ms to
        // spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
    }

    /**
     * Taps the card and waits until the article it opens shows a view of the type, its splash
     * screen gone (a fixed-layout page renders only under @GraphicsMode(NATIVE)).
     */
    protected static <T extends View> T showArticle(View root, String title, Class<T> type) {
        if (!waitFor(() -> cardOf(root, title) != null)) {
            throw new AssertionError("No card " + title);
        }
        // The card is looked up again, because the waiting lambda keeps no result.
        cardOf(root, title).performClick();
        Callable<T> shown = () -> {
            for (T view : views(root, type)) {
                View article = view;
                // The climb finds the ArticleView that holds the view. Views outside any article
                // are skipped.
                while (article != null && !(article instanceof ArticleView)) {
                    article = (View) article.getParent();
                }
                // Only the splash screens of this view's own article count, not those of other
                // articles.
                if (view.isShown() && article != null && views(article, SplashScreenView.class).stream().noneMatch(View::isShown)) {
                    return view;
                }
            }
            return null;
        };
        if (!waitForTime(() -> shown.call() != null)) {
            throw new AssertionError("The article " + title + " shows no " + type.getSimpleName());
        }
        try {
            return shown.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The browse page card whose text holds the title, or null. */
    protected static View cardOf(View root, String title) {
        for (ImageCardView card : views(root, ImageCardView.class)) {
            // contains() matches part of the text, so the first card holding the title wins.
            if (text(card).contains(title)) {
                return card;
            }
        }
        return null;
    }

    /**
     * The app as a build with a flag of res/values/config.xml on, for @Config(application = ...):
     * MainApplication reads R.bool.isPreflight / isPerformance through the application's resources,
     * so only those answer true here; the shipped resources stay as they are.
     */
    public abstract static class FlagApplication extends MainApplication {
        private Resources _resources;

        protected abstract int flag();

        @Override
        public Resources getResources() {
            // The wrapper is built once per application instance.
            if (_resources == null) {
                Resources base = super.getResources();
                _resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public boolean getBoolean(int id) {
                        // The flag answers true. Any other id keeps its shipped value.
                        return id == flag() || super.getBoolean(id);
                    }
                };
            }
            return _resources;
        }
    }

    public static class PreflightApplication extends FlagApplication {
        @Override
        protected int flag() {
            return R.bool.isPreflight;
        }
    }

    public static class PerformanceApplication extends FlagApplication {
        @Override
        protected int flag() {
            return R.bool.isPerformance;
        }
    }
}
