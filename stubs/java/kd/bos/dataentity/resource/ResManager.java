// Stand-in for the host's resource manager: returns the given text (one language).
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static String loadKDString(String text, String key, String project) {
        return text;
    }
}
