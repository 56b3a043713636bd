// Stand-in for the application server's servlet context.
package jeus.servlet.engine;

import javax.servlet.ServletContext;

import jeus.sessionmanager.servlet.spi.WebSessionManager;

public interface Context extends ServletContext {
    WebSessionManager getWebSessionManager();
}
