/*
 * Prints the current timestamp, then level, IP, user, class.method and message, space-separated,
 * to standard error.
 */
package common.log;

import java.sql.Timestamp;

/** Writes one log line to standard error. */
public class Logger {

	public void writeLog(String level, String ip, String user, String className, String method, String message) {
		System.err.println(new Timestamp(System.currentTimeMillis()) + " " + level + " " + ip + " " + user + " "
				+ className + "." + method + ": " + message);
	}
}
