package app.dialog;

/**
 * FormatUtil under the name some callers use.
 */
public abstract class StringUtil extends FormatUtil {
}
