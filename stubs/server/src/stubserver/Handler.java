/*
 * Part of the stand-in server (stubs/server) that replaces the app's backends in test and start
 * runs: one endpoint's handler, registered with StubServer.route.
 */
package stubserver;

@FunctionalInterface
public interface Handler {

    /** Answers one request; an exception becomes a 500 reply carrying its stack trace. */
    Response handle(Request request) throws Exception;
}
