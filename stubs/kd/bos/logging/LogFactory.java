/* Stand-in for the host ERP platform (kd.bos): creates loggers backed by java.util.logging. */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogFactory {
	private static final String FORMAT_PROP = "java.util.logging.SimpleFormatter.format";

	static {
		// 单行日志格式（未另行配置时）
		if (System.getProperty(FORMAT_PROP) == null) {
			System.setProperty(FORMAT_PROP, "%1$tF %1$tT.%1$tL %4$s %3$s - %5$s%6$s%n");
		}
	}

	private LogFactory() {
	}

	public static Log getLog(Class<?> cls) {
		return new JulLog(Logger.getLogger(cls.getName()));
	}

	private static final class JulLog implements Log {
		private final Logger logger;

		JulLog(Logger logger) {
			this.logger = logger;
		}

		@Override
		public void info(String msg) {
			logger.log(Level.INFO, msg);
		}

		@Override
		public void info(String fmt, Object... args) {
			log(Level.INFO, fmt, args);
		}

		@Override
		public boolean isDebugEnabled() {
			return logger.isLoggable(Level.FINE);
		}

		@Override
		public void debug(String fmt, Object... args) {
			log(Level.FINE, fmt, args);
		}

		@Override
		public void warn(String fmt, Object... args) {
			log(Level.WARNING, fmt, args);
		}

		@Override
		public void error(String msg) {
			logger.log(Level.SEVERE, msg);
		}

		@Override
		public void error(String msg, Throwable t) {
			logger.log(Level.SEVERE, msg, t);
		}

		@Override
		public void error(String fmt, Object... args) {
			log(Level.SEVERE, fmt, args);
		}

		private void log(Level level, String fmt, Object[] args) {
			if (!logger.isLoggable(level)) {
				return;
			}
			int n = args == null ? 0 : args.length;
			StringBuilder sb = new StringBuilder();
			int used = 0;
			int pos = 0;
			String text = String.valueOf(fmt);
			while (true) {
				int i = text.indexOf("{}", pos);
				if (i < 0 || used >= n) {
					break;
				}
				sb.append(text, pos, i).append(String.valueOf(args[used++]));
				pos = i + 2;
			}
			sb.append(text.substring(pos));
			Throwable thrown = null;
			if (used < n && args[n - 1] instanceof Throwable) {
				thrown = (Throwable) args[n - 1];
			}
			logger.log(level, sb.toString(), thrown);
		}
	}
}
