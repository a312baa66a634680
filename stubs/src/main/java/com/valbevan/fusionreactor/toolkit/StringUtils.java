// Stand-in for the host agent's API (the host agent cannot be had): written from the probi bundle's calls.
package com.valbevan.fusionreactor.toolkit;

/**
 * Text for log lines and series names.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Upper-cases the first letter of each word: "direct" gives "Direct".
     */
    public static String toTitleCase(String text) {
        StringBuilder out = new StringBuilder(text.length());
        boolean start = true;
        for (char c : text.toCharArray()) {
            out.append(start ? Character.toUpperCase(c) : c);
            start = Character.isWhitespace(c);
        }
        return out.toString();
    }

    /**
     * One log field in double quotes, inner quotes escaped; null gives "".
     */
    public static String toLogQuotedString(String text) {
        return '"' + (text == null ? "" : text.replace("\\", "\\\\").replace("\"", "\\\"")) + '"';
    }

    /**
     * One log field: spaces become underscores; null or empty gives "-".
     */
    public static String toLogString(String text) {
        return text == null || text.isEmpty() ? "-" : text.replaceAll("\\s", "_");
    }
}
