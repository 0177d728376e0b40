/*
 * Holds integer ids as mutable public static fields of an abstract class with no methods; code
 * elsewhere reads them by field name.
 */
package app.resids;

public abstract class Drawables {
    /**
     * These are plain static ints, not constants, so their values are read at run time and can be
     * changed by any code that can see the class.
     */
    public static int drawableRef01 = 2131230978;
    public static int drawableRef02 = 2131230979;
    public static int drawableRef03 = 2131230980;
    public static int drawableRef04 = 2131230981;
    public static int drawableRef05 = 2131230982;
    /**
     * Gaps of varying size separate many neighbours, as between drawableRef05 and drawableRef06,
     * so no value can be derived from another by counting.
     */
    public static int drawableRef06 = 2131230993;
    public static int drawableRef07 = 2131231004;
    public static int drawableRef08 = 2131231006;
    public static int drawableRef09 = 2131231019;
    public static int drawableRef10 = 2131231020;
    public static int drawableRef11 = 2131231046;
    public static int drawableRef12 = 2131231047;
    public static int drawableRef13 = 2131231064;
    public static int drawableRef14 = 2131231065;
    public static int drawableRef15 = 2131231070;
    public static int drawableRef16 = 2131231072;
    /**
     * From drawableRef17 the values restart lower than drawableRef01 and climb back to
     * drawableRef42, which sits just below drawableRef01; sorting by name does not sort by value.
     */
    public static int drawableRef17 = 2131230759;
    public static int drawableRef18 = 2131230760;
    public static int drawableRef19 = 2131230761;
    public static int drawableRef20 = 2131230764;
    public static int drawableRef21 = 2131230765;
    public static int drawableRef22 = 2131230767;
    public static int drawableRef23 = 2131230771;
    public static int drawableRef24 = 2131230773;
    public static int drawableRef25 = 2131230774;
    public static int drawableRef26 = 2131230781;
    public static int drawableRef27 = 2131230802;
    public static int drawableRef28 = 2131230824;
    public static int drawableRef29 = 2131230825;
    public static int drawableRef30 = 2131230832;
    public static int drawableRef31 = 2131230833;
    public static int drawableRef32 = 2131230835;
    public static int drawableRef33 = 2131230848;
    public static int drawableRef34 = 2131230872;
    public static int drawableRef35 = 2131230927;
    public static int drawableRef36 = 2131230946;
    public static int drawableRef37 = 2131230969;
    public static int drawableRef38 = 2131230970;
    public static int drawableRef39 = 2131230971;
    public static int drawableRef40 = 2131230975;
    public static int drawableRef41 = 2131230976;
    public static int drawableRef42 = 2131230977;
}
