// Stand-in for the application server's session manager.
package jeus.sessionmanager.servlet.spi;

import jeus.sessionmanager.servlet.spi.session.WebSession;

public interface WebSessionManager {
    WebSession getSession(String id);
}
