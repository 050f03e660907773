// Stand-in for FreeWheel AdManager's StringUtils.
package tv.freewheel.utils;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
