/*
 * Gives every ScwsExtension HTTP handler a body that calls ScwsException.throwIt with reason 3 and
 * leaves the request and response untouched, so a subclass only has to override the methods it
 * actually serves.
 */
package uicc.scws;

/**
 * Default extension: every request method is rejected with reason code 3.
 * Subclasses override the handlers they support.
 */
public class ScwsExtensionService implements ScwsExtension {

    /**
     * A subclass that overrides doGet but not doHead still sends HEAD requests here; GET support
     * alone does not answer HEAD.
     */
    public void doGet(HttpRequest request, HttpResponse response) throws ScwsException {
        ScwsException.throwIt((short) 3);
    }

    public void doHead(HttpRequest request, HttpResponse response) throws ScwsException {
        ScwsException.throwIt((short) 3);
    }

    public void doPost(HttpRequest request, HttpResponse response) throws ScwsException {
        ScwsException.throwIt((short) 3);
    }

    public void doPut(HttpRequest request, HttpResponse response) throws ScwsException {
        ScwsException.throwIt((short) 3);
    }

    public void doDelete(HttpRequest request, HttpResponse response) throws ScwsException {
        ScwsException.throwIt((short) 3);
    }

    public void doTrace(HttpRequest request, HttpResponse response) throws ScwsException {
        ScwsException.throwIt((short) 3);
    }

    /**
     * OPTIONS also reaches this reject path unless a subclass overrides it.
     */
    public void doOptions(HttpRequest request, HttpResponse response) throws ScwsException {
        ScwsException.throwIt((short) 3);
    }
}
