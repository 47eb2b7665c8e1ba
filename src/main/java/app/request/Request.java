package app.request;

/**
 * A request that a resolver answers; resolving it fails with a RequestException.
 */
public class Request {

    public static class RequestException extends Exception {
        public RequestException(String message) {
            super(message);
        }
    }
}
