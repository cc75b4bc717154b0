package app.gallery;

/**
 * SearchActivity takes its log tag from this class's simple name; it has no members.
 */
public class SearchLogger {
}
