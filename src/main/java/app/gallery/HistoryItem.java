package app.gallery;

/**
 * A history row as ObdeNiaAdapter draws it. The key it is found by is the author value the
 * adapter saves as the last opened position.
 */
public class HistoryItem extends MediaItem {
    public String boardName;
    public String title;
    public String url;
    public String author;
    public Long readFlag;
    public Long timestamp;

    /**
     * NotificationItem stores the message body in author, so for those rows the key is the body
     * text.
     */
    public String getKey() {
        return author;
    }

    /**
     * Null when no time was set.
     */
    public Long getDate() {
        return timestamp;
    }
}
