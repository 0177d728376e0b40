/*
 * Holds integer ids as public static fields of an abstract class that has no methods and cannot be
 * instantiated directly; other code reads them by field name.
 */
package app.resids;

public abstract class Dimens {
    /**
     * Not final, so the compiler does not inline reads: each use reads the current field, and an
     * assignment anywhere changes it for every later reader.
     */
    public static int dimenRef01 = 2131165254;
    public static int dimenRef02 = 2131165255;
    public static int dimenRef03 = 2131165256;
    public static int dimenRef04 = 2131165257;
    public static int dimenRef05 = 2131165258;
    public static int dimenRef06 = 2131165259;
    /**
     * The values are not a continuous run: dimenRef06 to dimenRef07 skips one value, so
     * neighbouring field names need not hold neighbouring numbers.
     */
    public static int dimenRef07 = 2131165261;
    public static int dimenRef08 = 2131165262;
    public static int dimenRef09 = 2131165263;
    public static int dimenRef10 = 2131165264;
    public static int dimenRef11 = 2131165265;
    public static int dimenRef12 = 2131165266;
    public static int dimenRef13 = 2131165267;
    public static int dimenRef14 = 2131165268;
    public static int dimenRef15 = 2131165269;
    public static int dimenRef16 = 2131165270;
    public static int dimenRef17 = 2131165271;
    public static int dimenRef18 = 2131165272;
    public static int dimenRef19 = 2131165273;
    /**
     * From dimenRef20 the values fall below dimenRef01 and rise again up to dimenRef45, which ends
     * just below dimenRef01, so field order and value order differ.
     */
    public static int dimenRef20 = 2131165190;
    public static int dimenRef21 = 2131165192;
    public static int dimenRef22 = 2131165193;
    public static int dimenRef23 = 2131165196;
    public static int dimenRef24 = 2131165197;
    public static int dimenRef25 = 2131165198;
    public static int dimenRef26 = 2131165203;
    public static int dimenRef27 = 2131165204;
    public static int dimenRef28 = 2131165205;
    public static int dimenRef29 = 2131165207;
    public static int dimenRef30 = 2131165208;
    public static int dimenRef31 = 2131165209;
    public static int dimenRef32 = 2131165212;
    public static int dimenRef33 = 2131165214;
    public static int dimenRef34 = 2131165215;
    public static int dimenRef35 = 2131165217;
    public static int dimenRef36 = 2131165218;
    public static int dimenRef37 = 2131165219;
    public static int dimenRef38 = 2131165231;
    public static int dimenRef39 = 2131165242;
    public static int dimenRef40 = 2131165243;
    public static int dimenRef41 = 2131165244;
    public static int dimenRef42 = 2131165245;
    public static int dimenRef43 = 2131165246;
    public static int dimenRef44 = 2131165252;
    public static int dimenRef45 = 2131165253;
}
