/*
 * Shared result callback for the net classes.
 */
package brameza.commerce.net;

/**
 * Result of a request: type tells which request, code 0 is success, result carries the data or a message.
 */
public interface ResponseCallback {
    void onResult(int type, int code, Object result);
}
