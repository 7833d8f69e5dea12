/*
 * Appends directories or archives to a running class loader's search path by reflectively calling
 * URLClassLoader's protected addURL. Each public addURL overload reduces its input to a
 * ClassLoader and a URL: a Class supplies its own loader, and a File is converted to a URL. The
 * loader chain is then walked to find a URLClassLoader ancestor, and the addURL Method is looked
 * up and made accessible. The URL is added only if that loader does not already list it, and
 * failures are logged and reported as a false return rather than thrown. classPathToURLs turns a
 * delimited class path string into URLs for these calls.
 */
package com.selnolia.classpathappender;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Adds entries to the class path at runtime through the protected
 * 'addURL' method of URLClassLoader.
 */
public class ClassPathAppender {

    private final static Logger log = LogManager.getLogger(ClassPathAppender.class);


    /**
     * Moves to the parent before each test, returning the first URLClassLoader met, or null once
     * the chain ends with a null parent.
     */
    private static URLClassLoader getURLClassLoader(ClassLoader classLoader) {
        URLClassLoader urlClassLoader = null;

        // Current ClassLoader may not be URLClassLoader. Search parents
        while (classLoader != null) {
            classLoader = classLoader.getParent();
            if (classLoader instanceof URLClassLoader) {
                urlClassLoader = (URLClassLoader) classLoader;
                break;
            }
        }
        return urlClassLoader;
    }

    /**
     * Looks only at methods declared on clz itself, not inherited ones, so clz must be the
     * declaring class; either lookup failure is logged and becomes a null return.
     */
    @SuppressWarnings("rawtypes")
    private static Method getAddURLMethod(Class clz) {
        Method method = null;

        try {
            method = clz.getDeclaredMethod("addURL", new Class[] { URL.class });
            // Needed because addURL is protected; without it the later invoke from this package
            // would throw IllegalAccessException.
            method.setAccessible(true);
        } catch (SecurityException e) {
            log.error(e);
            method = null;
        } catch (NoSuchMethodException e) {
            log.error(e);
            method = null;
        }

        return method;
    }


    /**
     * Linear scan comparing each current URL with equals; a null array counts as not present.
     */
    public static boolean classLoaderHasURL(URLClassLoader urlClassLoader, URL url) {
        URL[] urls = urlClassLoader.getURLs();
        if (urls == null) {
            return false;
        }
        for (int i = 0; i < urls.length; i++) {
            if (urls[i].equals(url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Guards run in order (missing loader, URL already listed, missing method), and each returns
     * false without invoking; any reflective exception is logged and also gives false, so true
     * means addURL returned normally.
     */
    private static boolean addURL(URLClassLoader urlClassLoader, Method method, URL url) {

        if (urlClassLoader == null) {
            return false;
        }
        if (classLoaderHasURL(urlClassLoader, url)) {
            // There's no point to add it more than once or more than
            // once for the same ClassLoader
            return false;
        }
        if (method == null) {
            // Be sure to call 'getAddURLMethod' before calling this
            // method
            return false;
        }

        boolean rv = false;

        try {
            method.invoke(urlClassLoader, new Object[] { url });
            rv = true;
        } catch (IllegalArgumentException e) {
            log.error(e);
        } catch (IllegalAccessException e) {
            log.error(e);
        } catch (InvocationTargetException e) {
            log.error(e);
        }

        return rv;
    }


    /**
     * Finds the URLClassLoader ancestor first and stops with a warning if there is none, then
     * fetches addURL from URLClassLoader, the class that declares it.
     */
    public static final boolean addURL(ClassLoader classLoader, URL url) {

        URLClassLoader urlClassLoader = getURLClassLoader(classLoader);
        if (urlClassLoader == null) {
            log.warn("Cannot find any instanceof URLClassLoader from " + classLoader.getClass());
            return false;
        }

        @SuppressWarnings("rawtypes")
        Class clz = URLClassLoader.class;
        Method method = getAddURLMethod(clz);
        if (method == null) {
            log.warn("Cannot get an 'addURL' method from clz=" + clz.getName());
            return false;
        }

        boolean rv = false;
        rv = addURL(urlClassLoader, method, url);
        return rv;
    }

    /**
     * @param clz   Pref. the class you're calling this from
     * @param url   The url to add to the class path
     * @return      true if url was added, else false
     */
    @SuppressWarnings("rawtypes")
    public static final boolean addURL(Class clz, URL url) {
        return addURL(clz.getClassLoader(), url);
    }

    public static final boolean addURL(ClassLoader classLoader, File file) {

        boolean rv = false;
        URL url = null;

        try {
            // The file is converted to a URL before delegating; a conversion failure is logged and
            // leaves the result false.
            url = file.toURL();
            rv = addURL(classLoader, url);
        } catch (MalformedURLException e) {
            log.error(e);
        }

        return rv;
    }

    @SuppressWarnings("rawtypes")
    public static final boolean addURL(Class clz, File file) {
        return addURL(clz.getClassLoader(), file);
    }


    /**
     * StringTokenizer drops empty tokens, so with ':' as separator "a.jar::lib" yields two
     * entries, a.jar and lib, each made into a file URL.
     */
    public static URL[] classPathToURLs(String cp) {

        // Convert the java classpath string of files to urls
        List<String> list = new ArrayList<String>();
        StringTokenizer st = new StringTokenizer(cp, File.pathSeparator);
        while (st.hasMoreTokens()) {
            list.add(st.nextToken());
        }
        int i = 0;
        File f = null;
        URL url = null;
        URL[] urls = new URL[list.size()];
        for (@SuppressWarnings("rawtypes") Iterator iter = list.iterator(); iter.hasNext();) {
            String fn = (String) iter.next();
            f = new File(fn);
            try {
                url = f.toURL();
                // i advances only when a conversion succeeds, so the URLs that were produced stay
                // packed at the front of the array in class path order.
                urls[i++] = url;
            } catch (MalformedURLException e) {
                log.warn(e);
            }
        }
        return urls;
    }


}
