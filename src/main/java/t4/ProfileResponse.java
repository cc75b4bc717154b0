package t4;

/**
 * The chat login check's answer: statusCode 200 with the user's channel key, or 404 for a user
 * without a chat profile.
 */
public class ProfileResponse {
    public int statusCode;
    /**
     * Null whenever the answer carries no key, as in the 404 case.
     */
    public String channelKey;
}
