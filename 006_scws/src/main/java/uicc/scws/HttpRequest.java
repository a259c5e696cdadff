package uicc.scws;

/**
 * The HTTP request that the Smart Card Web Server hands to an extension.
 */
public interface HttpRequest {
}
