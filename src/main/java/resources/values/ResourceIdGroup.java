/*
 * Holds four int constants whose values differ from those of the same names in ResourceIds.
 */
package resources.values;

@SuppressWarnings({"unused"})
public final class ResourceIdGroup {
    public static final int resIdA = 2131820549;
    public static final int resIdB = 2131820991;
    public static final int resIdC = 2131821003;
    public static final int resIdD = 2131821004;
}
