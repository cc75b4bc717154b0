/*
 * Holds two shared integer codes as public, mutable static fields.
 */
package app.constants;

public abstract class Constants {
    public static Integer firstCode = 6989;
    public static Integer secondCode = 7789;
}
