package uicc.scws;

/**
 * An extension of the Smart Card Web Server: one handler for each HTTP method.
 */
public interface ScwsExtension {

    void doGet(HttpRequest request, HttpResponse response) throws ScwsException;

    void doHead(HttpRequest request, HttpResponse response) throws ScwsException;

    void doPost(HttpRequest request, HttpResponse response) throws ScwsException;

    void doPut(HttpRequest request, HttpResponse response) throws ScwsException;

    void doDelete(HttpRequest request, HttpResponse response) throws ScwsException;

    void doTrace(HttpRequest request, HttpResponse response) throws ScwsException;

    void doOptions(HttpRequest request, HttpResponse response) throws ScwsException;
}
