package uicc.scws;

/**
 * The HTTP response that an extension of the Smart Card Web Server writes.
 */
public interface HttpResponse {
}
