package app.data;

/**
 * A source of items that a Presenter hands to its screen.
 */
public interface DataSource {
}
