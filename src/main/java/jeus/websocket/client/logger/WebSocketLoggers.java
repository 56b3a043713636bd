/*
 * Hands out loggers by name, delegating to JeusLogger.getLogger.
 */
package jeus.websocket.client.logger;

import jeus.util.logging.JeusLogger;

public class WebSocketLoggers {
    public static JeusLogger getLogger(String name) {
        return JeusLogger.getLogger(name);
    }
}
