/*
 * Maps null to "" and returns any other string unchanged.
 */
package common.utils;

public class Utils {

	/** null转为空串 */
	public static String nullToSpace(String s) {
		return s == null ? "" : s;
	}
}
