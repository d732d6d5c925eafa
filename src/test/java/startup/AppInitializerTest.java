/*
 * Tests how AppInitializer discovers initializers from meta-data. Only keys whose value is
 * androidx.startup are loaded, dependencies are created first, each class is created once and its
 * result is kept in initialized. A cycle, a create that throws or a class that cannot be found
 * surfaces as a StartupException. The test initializers form small chains through inheritance and
 * dependencies(), and all record their runs in the shared created list.
 */
package startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Bundle;

import androidx.startup.Initializer;
import androidx.startup.StartupException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppInitializerTest {
    /**
     * Static, so every initializer instance appends to the same list; a test must clear it before
     * counting.
     */
    static final List<String> created = new ArrayList<>();

    public static class Base implements Initializer<String> {
        @Override
        public String create(Context context) {
            created.add("Base");
            return "base";
        }

        @Override
        public List<Class<? extends Initializer<?>>> dependencies() {
            return Collections.emptyList();
        }
    }

    /**
     * Records its own simple class name, so Top and its subclasses are told apart, and depends on
     * Base.
     */
    public static class Top extends Base {
        @Override
        public String create(Context context) {
            created.add(getClass().getSimpleName());
            return "top";
        }

        @Override
        public List<Class<? extends Initializer<?>>> dependencies() {
            return Collections.singletonList(Base.class);
        }
    }

    /**
     * Same create and dependency as Top but a separate class, so it runs separately while sharing
     * Base.
     */
    public static class Other extends Top {}

    /**
     * Loop and Back name each other as their dependency, forming a two-class cycle.
     */
    public static class Loop extends Top {
        @Override
        public List<Class<? extends Initializer<?>>> dependencies() {
            return Collections.singletonList(Back.class);
        }
    }

    public static class Back extends Top {
        @Override
        public List<Class<? extends Initializer<?>>> dependencies() {
            return Collections.singletonList(Loop.class);
        }
    }

    /**
     * Its create always throws, so discovery must stop with an error.
     */
    public static class Broken extends Base {
        @Override
        public String create(Context context) {
            throw new IllegalStateException("broken");
        }
    }

    /**
     * Lists each name with the value that marks an initializer, plus one entry with another value
     * that must be skipped; each call uses a fresh AppInitializer, not the shared instance.
     */
    private static AppInitializer discover(String... listed) {
        Bundle metadata = new Bundle();
        for (String name : listed) metadata.putString(name, "androidx.startup");
        metadata.putString("not.an.Initializer", "something else");
        AppInitializer initializer = new AppInitializer(RuntimeEnvironment.getApplication());
        initializer.discover(metadata);
        return initializer;
    }

    @Test
    public void listedInitializersRunDependenciesFirstAndOnce() {
        // Cleared first because the list is static and would keep entries from an earlier test.
        created.clear();
        AppInitializer initializer = discover(Top.class.getName(), Other.class.getName());
        // Three creates in all: Base once, although both Top and Other depend on it, then Top and
        // Other in either order.
        assertEquals(3, created.size());
        assertEquals("Base", created.get(0));
        assertTrue(created.containsAll(List.of("Top", "Other")));
        // Each result is kept under its own class, so Top maps to top and Base to base.
        assertEquals("top", initializer.initialized.get(Top.class));
        assertEquals("base", initializer.initialized.get(Base.class));
    }

    /**
     * Walks to the innermost cause, since the StartupException may wrap other exceptions.
     */
    private static Throwable rootCause(String... listed) {
        try {
            discover(listed);
            fail("no StartupException");
        } catch (StartupException exception) {
            Throwable cause = exception;
            while (cause.getCause() != null) cause = cause.getCause();
            return cause;
        }
        return null;
    }

    @Test
    public void cyclesFailuresAndMissingClassesFailTheStart() {
        // The message names the class where the cycle was found, here Loop, the one listed.
        assertEquals("Cannot initialize " + Loop.class.getName() + ". Cycle detected.",
                rootCause(Loop.class.getName()).getMessage());
        // The failure from create reaches the caller with its own message as the root cause.
        assertEquals("broken", rootCause(Broken.class.getName()).getMessage());
        // A listed class that does not exist fails with ClassNotFoundException at the root.
        assertTrue(rootCause("startup.Missing") instanceof ClassNotFoundException);
    }
}
