/*
 * Holds a set of integer ids as public static fields of an abstract class that has no methods and
 * cannot be instantiated directly; other code reads the values by field name.
 */
package app.resids;

public abstract class Attrs {
    /**
     * The fields are not final, so they are not compile-time constants: each read fetches the
     * current value, and any code can reassign one at runtime.
     */
    public static int attrRef01 = 2130903433;
    public static int attrRef02 = 2130903462;
    public static int attrRef03 = 2130903463;
    public static int attrRef04 = 2130903475;
    public static int attrRef05 = 2130903477;
    public static int attrRef06 = 2130903494;
    public static int attrRef07 = 2130903569;
    public static int attrRef08 = 2130903595;
    public static int attrRef09 = 2130903596;
    /**
     * From attrRef10 on, the values drop below attrRef01, so field numbering does not follow value
     * order; always look a value up by its field name.
     */
    public static int attrRef10 = 2130903042;
    public static int attrRef11 = 2130903043;
    public static int attrRef12 = 2130903045;
    public static int attrRef13 = 2130903049;
    public static int attrRef14 = 2130903050;
    public static int attrRef15 = 2130903063;
    public static int attrRef16 = 2130903067;
    public static int attrRef17 = 2130903069;
    public static int attrRef18 = 2130903070;
    public static int attrRef19 = 2130903075;
    public static int attrRef20 = 2130903076;
    public static int attrRef21 = 2130903077;
    public static int attrRef22 = 2130903085;
    public static int attrRef23 = 2130903130;
    public static int attrRef24 = 2130903142;
    public static int attrRef25 = 2130903180;
    public static int attrRef26 = 2130903182;
    public static int attrRef27 = 2130903183;
    public static int attrRef28 = 2130903184;
    public static int attrRef29 = 2130903185;
    public static int attrRef30 = 2130903191;
    public static int attrRef31 = 2130903222;
    public static int attrRef32 = 2130903231;
    public static int attrRef33 = 2130903235;
    public static int attrRef34 = 2130903304;
    public static int attrRef35 = 2130903397;
}
