package t4;

/**
 * The channel status: new-conversation badge and cell registration as "Y"/"N", and the delay in
 * milliseconds before the next poll.
 */
public class ChannelResponse {
    public int statusCode;
    public Status status;
    /**
     * Boxed, so it is null when the answer carries no delay.
     */
    public Integer delay;

    public static class Status {
        public String cockNewVisible;
        public String registered;
    }
}
