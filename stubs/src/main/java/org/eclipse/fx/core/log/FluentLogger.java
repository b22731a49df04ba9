/*
 * Stand-in for the e(fx)clipse logging API (org.eclipse.fx.core.log), which is
 * not used by this project: only the calls the WebSocket client makes,
 * forwarding to java.util.logging.
 */
package org.eclipse.fx.core.log;

import java.util.logging.Level;

public class FluentLogger {
	public interface LogStatement {
		void log(String format, Object... args);
	}

	private final Logger logger;

	private FluentLogger(Logger logger) {
		this.logger = logger;
	}

	public static FluentLogger of(Logger logger) {
		return new FluentLogger(logger);
	}

	public LogStatement atWarning() {
		return (format, args) -> {
			if (logger.julLogger.isLoggable(Level.WARNING)) {
				logger.julLogger.warning(String.format(format, args));
			}
		};
	}
}
