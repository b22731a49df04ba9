/*
 * Stand-in for the e(fx)clipse logging API (org.eclipse.fx.core.log), which is
 * not used by this project: creates loggers forwarding to java.util.logging.
 */
package org.eclipse.fx.core.log;

public class LoggerCreator {
	public static Logger createLogger(Class<?> clazz) {
		return new Logger(java.util.logging.Logger.getLogger(clazz.getName()));
	}
}
