/*
 * Holds ten integer ids as mutable public static fields of an abstract class; callers read them by
 * name, and any code may reassign them.
 */
package app.resids;

public abstract class Bools {
    public static int boolRef01 = 2131099670;
    public static int boolRef02 = 2131099671;
    public static int boolRef03 = 2131099689;
    public static int boolRef04 = 2131099690;
    public static int boolRef05 = 2131099699;
    public static int boolRef06 = 2131099700;
    public static int boolRef07 = 2131099865;
    public static int boolRef08 = 2131099866;
    public static int boolRef09 = 2131099868;
    public static int boolRef10 = 2131099869;
}
