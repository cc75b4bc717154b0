package d5;

/**
 * One stored cell (셀뽐) of a chat channel.
 */
public class CellItem {
    /**
     * Boxed, so it is null when the stored JSON has no count.
     */
    public Integer unreadCount;
}
