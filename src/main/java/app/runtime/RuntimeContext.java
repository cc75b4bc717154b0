package app.runtime;

/**
 * The context a HasContext supplies.
 */
public interface RuntimeContext {
}
