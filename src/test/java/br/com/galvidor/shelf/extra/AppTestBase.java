package br.com.galvidor.shelf.extra;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import server.ContentServer;
import server.Start;

/**
 * Runs the app as its start does: the server replacement serves the sample publication on the port
 * that res/raw/application_settings.xml names, and each test gets a new application and database.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static ContentServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ContentServer(new File("stubs/server/content"), 18080).start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The app keeps DAOs and the publication in statics; a new database needs them cleared. */
    @Before
    public void resetStatics() throws Exception {
        Path classes = Paths.get(MainApplication.class.getResource("MainApplication.class").toURI()).getParent()
                .getParent().getParent().getParent().getParent().getParent();
        List<String> names;
        try (Stream<Path> files = Files.walk(classes.resolve("br/com/galvidor/shelf/extra/model"))) {
            names = files.map(p -> classes.relativize(p).toString()).filter(n -> n.endsWith(".class") && !n.contains("$"))
                    .map(n -> n.substring(0, n.length() - 6).replace(File.separatorChar, '.')).collect(Collectors.toList());
        }
        for (String name : names) {
            Class<?> type = Class.forName(name, false, getClass().getClassLoader());
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getName().equals("_dao")) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        setStatic(MainApplication.class, "_publication", null);
        setStatic(MainApplication.class, "_isFirstActivityLaunch", true);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        settle();
        return controller.get();
    }

    /** Runs the main looper while background threads work, until nothing changed for a second. */
    protected static void settle() {
        Start.waitFor(server, () -> false, 1000, 30000);
    }

    /** Runs the main looper and background work until the condition holds (30 s at most). */
    protected static boolean waitFor(Callable<Boolean> condition) {
        return Start.waitFor(server, condition, 0, 30000);
    }

    protected static String text(View view) {
        return Start.text(view);
    }
}
