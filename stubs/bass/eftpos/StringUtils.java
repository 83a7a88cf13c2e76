package bass.eftpos;

/** Stand-in for the bass.eftpos EFTPOS library (terminal driver, not available here): its string helpers. */
public class StringUtils {
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
