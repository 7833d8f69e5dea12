package com.selnolia.classpathappender.test;

import java.net.URL;
import java.net.URLClassLoader;

import com.selnolia.classpathappender.ClassPathAppender;

/**
 * Starts Test1 under the loader chain of the servlet containers ClassPathAppender is made for:
 * Test1 is loaded by a loader whose parent is a URLClassLoader (on Java 17 the application class
 * loader is none). Arguments are those of Test1.
 */
public class Launcher {

    public static void main(String[] args) throws Exception {
        URL[] cp = ClassPathAppender.classPathToURLs(System.getProperty("java.class.path"));
        ClassLoader shared = new URLClassLoader(new URL[0], ClassLoader.getPlatformClassLoader());
        ClassLoader app = new URLClassLoader(cp, shared);
        Thread.currentThread().setContextClassLoader(app);
        app.loadClass(Test1.class.getName()).getMethod("main", String[].class).invoke(null, (Object) args);
    }
}
