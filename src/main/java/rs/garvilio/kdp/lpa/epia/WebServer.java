package rs.garvilio.kdp.lpa.epia;

/**
 * Start, stop and join hooks for a server; each may throw.
 */
public interface WebServer {
    public abstract void startServer() throws Exception;
    public abstract void stopServer() throws Exception;
    public abstract void join() throws Exception;
}
