/*
 * Holds twelve integer ids as mutable public static fields of an abstract class.
 */
package app.resids;

public abstract class Styles {
    /**
     * Only styleRef01 and styleRef12 stand apart; styleRef02 to styleRef11 hold consecutive
     * values.
     */
    public static int styleRef01 = 2131623941;
    public static int styleRef02 = 2131623960;
    public static int styleRef03 = 2131623961;
    public static int styleRef04 = 2131623962;
    public static int styleRef05 = 2131623963;
    public static int styleRef06 = 2131623964;
    public static int styleRef07 = 2131623965;
    public static int styleRef08 = 2131623966;
    public static int styleRef09 = 2131623967;
    public static int styleRef10 = 2131623968;
    public static int styleRef11 = 2131623969;
    public static int styleRef12 = 2131623973;
}
