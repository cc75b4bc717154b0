package t4;

/**
 * The channel-status request body.
 */
public class ChannelRequest {
    /**
     * Sent as the channelId form field of channel_status.php.
     */
    public String channelId;
}
