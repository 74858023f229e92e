// Stand-in for the host platform API (kd.bos): resource texts; this one has a single language.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String description, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? description : String.format(description, args);
    }
}
