/*
 * Stand-in of the application platform: multilingual texts. Only the default language is known, so
 * the text itself is given back.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
