// Stand-in for the application server's HTTP session.
package jeus.sessionmanager.servlet.spi.session;

public interface WebSession {
}
