package net.ixlanor.quickchat;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** The stand-in server with the plug-in from target/classes, driven by console lines. */
final class StandIn implements AutoCloseable {
    /**
     * Everything the server prints collects here, and run and await slice it from length marks, so
     * the buffer is only ever appended to.
     */
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final Object host;
    private final Method handle;

    /** isolated: in a class loader of its own, so that two servers can run in one test. */
    StandIn(Path folder, boolean isolated) throws Exception {
        ClassLoader loader = getClass().getClassLoader();
        if (isolated) {
            // The isolated loader reads the whole test class path again and has the platform
            // loader as its parent, so it shares none of the classes that the test's own loader
            // has loaded.
            String[] paths = System.getProperty("java.class.path").split(File.pathSeparator);
            URL[] urls = new URL[paths.length];
            for (int i = 0; i < paths.length; i++) urls[i] = new File(paths[i]).toURI().toURL();
            loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader());
        }
        Class<?> main = loader.loadClass("standin.Main");
        host = main.getConstructor(File.class, PrintStream.class)
            .newInstance(folder.toFile(), new PrintStream(bytes, true, StandardCharsets.UTF_8));
        handle = main.getMethod("handle", String.class);
        // The plug-in is loaded before it is enabled, from target/classes resolved against the
        // working directory.
        main.getMethod("load", File.class).invoke(host, new File("target/classes"));
        main.getMethod("enable").invoke(host);
    }

    StandIn(Path folder) throws Exception {
        this(folder, false);
    }

    static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    synchronized String output() {
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /** Runs the lines and returns what they printed. */
    String run(String... lines) throws Exception {
        // The mark counts characters of the decoded text, so the substring taken from it holds
        // only what these lines added.
        int start = output().length();
        for (String line : lines) handle.invoke(host, line);
        return output().substring(start);
    }

    /** Lets ticks pass until the text is printed, for what comes from another thread. */
    String await(String text) throws Exception {
        int start = output().length();
        // Waits for up to 200 passes, and each pass runs a 'wait 1' console line before looking
        // again.
        for (int tick = 0; tick < 200; tick++) {
            if (output().indexOf(text, start) >= 0) return output().substring(start);
            run("wait 1");
        }
        // fail always throws, and its generic return type lets it stand in a return statement.
        return fail("not printed: " + text + "\n" + output().substring(start));
    }

    @Override
    public void close() throws Exception {
        try {
            host.getClass().getMethod("stop").invoke(host);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so that the server's own exception reaches the test.
            throw (Exception) e.getCause();
        }
        // This check runs after stop, so an error printed while shutting down also fails the test.
        if (output().contains("[error]")) fail("the server printed an error:\n" + output());
    }
}
