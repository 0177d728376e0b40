/*
 * Holds three color resource ids as mutable static int fields.
 */
package app.res;

public abstract class ColorRes {
    public static int colorAccent = 0x7f060084;
    public static int colorDivider = 0x7f060085;
    public static int colorPrimary = 0x7f060086;
}
