// Stand-in for the application server's logger.
package jeus.util.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class JeusLogger {
    private final Logger logger;

    private JeusLogger(String name) {
        logger = Logger.getLogger(name);
    }

    public static JeusLogger getLogger(String name) {
        return new JeusLogger(name);
    }

    public boolean isLoggable(Level level) {
        return logger.isLoggable(level);
    }

    public void log(Level level, String message, Object... params) {
        LogRecord record = new LogRecord(level, message);
        record.setParameters(params);
        if (params.length > 0 && params[params.length - 1] instanceof Throwable) {
            record.setThrown((Throwable) params[params.length - 1]);
        }
        logger.log(record);
    }
}
