package app.model;

import java.util.List;

/**
 * A left-menu entry (or a category holding entries) read from the board list XML.
 */
public class MenuItem2 {
    /**
     * Set only while the menu is in edit mode; it marks the boards that will be saved as
     * favourites.
     */
    public boolean checked;

    private String title;
    private String name;
    private String mid;
    private String isBoard;
    private String data;
    private List children;

    public MenuItem2(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public void setIsBoard(String isBoard) {
        this.isBoard = isBoard;
    }

    public void setData(String data) {
        this.data = data;
    }

    public List getChildren() {
        return children;
    }

    public void setChildren(List children) {
        this.children = children;
    }

    /**
     * False for both a null list and an empty one.
     */
    public boolean hasChildren() {
        return children != null && !children.isEmpty();
    }

    /**
     * The board id (mid) is the key that favourites and searches use.
     */
    public String getId() {
        return mid;
    }

    /** A board opens its list; any other entry opens the path in sData. */
    public String getMobileUrl() {
        // For example, a board with mid "free" gives "/new/bbs_list.php?id=free". Any other entry
        // gives data, which may be null.
        return "1".equals(isBoard) ? "/new/bbs_list.php?id=" + mid : data;
    }

    /** Only boards have a PC page; null for the others. */
    public String getWwwUrl() {
        return "1".equals(isBoard) ? "/zboard/zboard.php?id=" + mid : null;
    }
}
