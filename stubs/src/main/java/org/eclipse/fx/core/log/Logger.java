/*
 * Stand-in for the e(fx)clipse logging API (org.eclipse.fx.core.log), which is
 * not used by this project: a logger that forwards to java.util.logging.
 */
package org.eclipse.fx.core.log;

public class Logger {
	final java.util.logging.Logger julLogger;

	Logger(java.util.logging.Logger julLogger) {
		this.julLogger = julLogger;
	}
}
