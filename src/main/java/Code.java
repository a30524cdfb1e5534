/**
 * Logging hooks; all of them currently do nothing.
 */
class Code {

	private static final boolean _debugFlag = false;

/** Debug log hook; does nothing. */
public static void debug(String msg) {
}

/** Debug log hook; does nothing. */
public static void debug(String msg,String msg2) {
}

/** Warning log hook; does nothing. */
public static void warning(String msg) {
}

/** Hook for an exception that was ignored; does nothing. */
public static void ignore(Exception e) {
}

}
