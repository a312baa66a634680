// Stand-in for the host agent's API (the host agent cannot be had): written from the probi bundle's calls.
package com.valbevan.fusionreactor.toolkit;

/**
 * Facts about the running Java.
 */
public final class JavaUtils {

    private JavaUtils() {
    }

    /**
     * @return whether this Java is older than 7
     */
    public static boolean isPreJava7() {
        String version = System.getProperty("java.specification.version", "1.8");
        return version.startsWith("1.") && Integer.parseInt(version.substring(2)) < 7;
    }
}
