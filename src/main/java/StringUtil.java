/**
 * Static method utility.
 */
class StringUtil {

/** Handle replacing null with empty string if needed. */
public static String nonNull(String val) {
	// Callers always get a non-null string back.
	if (val==null) return "";
	return val;
}

}
