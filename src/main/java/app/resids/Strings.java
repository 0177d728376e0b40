/*
 * Holds three integer ids as mutable public static fields, read by name.
 */
package app.resids;

public abstract class Strings {
    public static int stringRef01 = 2131689476;
    public static int stringRef02 = 2131689805;
    public static int stringRef03 = 2131689817;
}
