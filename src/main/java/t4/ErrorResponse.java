package t4;

/**
 * The chat API's error body; code 1007 means the user is not signed in.
 */
public class ErrorResponse {
    /**
     * Gson leaves this at 0 when the body has no code.
     */
    public int code;
}
