package app.gallery;

/**
 * One stored keyword notification (a NotificationDatabase row) shown as a history row:
 * "[keyword] title", the body under it, newest by created_at.
 */
public class NotificationItem extends HistoryItem {
    /**
     * ntype, messageId, updatedAt and etc are accepted but not kept.
     */
    public NotificationItem(String title, String body, String url, String ntype, String id, String messageId, String keyword, Long createdAt, Long updatedAt, Long isReaded, String etc) {
        this.id = id;
        this.uri = url;
        this.content = title;
        this.boardName = keyword;
        this.title = title;
        this.url = url;
        // The body goes into author, which is also the HistoryItem key. title fills both content
        // and title, and url fills both uri and url.
        this.author = body;
        this.readFlag = isReaded;
        this.timestamp = createdAt;
    }
}
