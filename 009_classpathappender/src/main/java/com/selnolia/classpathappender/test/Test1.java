/*
 * Command-line check that appends a class path at runtime and then tries to load named classes
 * through it. The first argument is split into URLs, each added via Test1's loader with success or
 * failure logged; every later argument is loaded with Class.forName, logging the name when found
 * and a warning when not.
 */
package com.selnolia.classpathappender.test;

import com.selnolia.classpathappender.ClassPathAppender;

import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Test1 {

    private final static Logger log = LogManager.getLogger(Test1.class);


    public static void main(String[] args) {
        // A class path argument plus at least one class name are required; otherwise usage is
        // printed and the process exits with status 1.
        if (args.length < 2) {
            @SuppressWarnings("rawtypes")
            Class clz = Test1.class;
            System.out.println("Usage: java " + clz.getName() + " classPath className1 ... classNameN");
            System.exit(1);
        }
        String cp = args[0];

        // An empty argument or "-" skips appending, so the names resolve against the startup class
        // path only.
        if (cp != null && cp.length() > 0 && !cp.equals("-")) {

            URL[] urls = ClassPathAppender.classPathToURLs(cp);

            @SuppressWarnings("rawtypes")
            Class clz = Test1.class;
            for (int i = 0; i < urls.length; i++) {
                if (ClassPathAppender.addURL(clz, urls[i])) {
                    log.info("Added to classpath, url=" + urls[i]);
                } else {
                    log.info("Could NOT add to classpath, url=" + urls[i]);
                }
            }
        }

        @SuppressWarnings("rawtypes")
        Class clz = null;
        for (int i = 1; i < args.length; i++) {
            try {
                // Class.forName uses Test1's defining loader, which delegates to the ancestor that
                // received the URLs above.
                clz = Class.forName(args[i]);
                log.info("#Found: " + clz.getName());
            } catch (ClassNotFoundException e) {
                log.warn(e);
            }
        }
    }
}
