/*
 * Declares start, stop and join operations for a server, each able to throw.
 */
package rs.garvilio.kdp.lpa.epia;

public interface WebServer {
    void startServer() throws Exception;
    void stopServer() throws Exception;
    void join() throws Exception;
}
