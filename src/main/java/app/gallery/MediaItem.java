package app.gallery;

/**
 * A list row as ItemDiffCallback compares it: same item by id and uri, same content by content.
 */
public class MediaItem {
    /**
     * Public and never checked; any of the three fields can be null.
     */
    public String id;
    public String uri;
    public String content;

    public String getId() {
        return id;
    }

    public String getUri() {
        return uri;
    }

    public String getContent() {
        return content;
    }
}
