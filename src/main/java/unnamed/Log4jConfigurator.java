package unnamed;

import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;

/**
 * Adds one logger with its own file appender to the running log4j configuration.
 */
public final class Log4jConfigurator {
	private Log4jConfigurator() {
	}

	/**
	 * The logger writes at the given level to its appender only; an empty layout parameter sets
	 * none.
	 */
	public static void configureLog4j(String loggerName, String appenderName, String appenderClass, String layoutClass,
			String layoutParam, String layoutValue, String file, String dateParam, String datePattern, String level) {
		String appender = "log4j.appender." + appenderName;
		Properties properties = new Properties();
		properties.setProperty("log4j.logger." + loggerName, level + "," + appenderName);
		properties.setProperty("log4j.additivity." + loggerName, "false");
		properties.setProperty(appender, appenderClass);
		properties.setProperty(appender + ".File", file);
		properties.setProperty(appender + "." + dateParam, datePattern);
		properties.setProperty(appender + ".layout", layoutClass);
		if (layoutParam.length() > 0) {
			properties.setProperty(appender + ".layout." + layoutParam, layoutValue);
		}
		PropertyConfigurator.configure(properties);
	}
}
