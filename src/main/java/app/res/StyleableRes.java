/*
 * Groups arrays of attribute ids with plain index values, all as mutable static fields that are
 * meant to be read together when styled attributes are resolved.
 */
package app.res;

public abstract class StyleableRes {
    /**
     * Each array is one ordered list of attribute ids, and some ids repeat across lists, such as
     * 16843173 in the first and seventh arrays.
     */
    public static int[] attrsGroupA = {16843173, 16843551, 16844359, 2130903079, 2130903322};
    public static int[] attrsGroupB = {2130903321, 2130903503};
    public static int[] attrsGroupC = {16842931, 2130903328, 2130903329, 2130903330, 2130903374, 2130903383, 2130903384};
    public static int[] attrsGroupD = {2130903266, 2130903267, 2130903268, 2130903269, 2130903270, 2130903271, 2130903272};
    public static int[] attrsGroupE = {16844082, 16844083, 16844095, 16844143, 16844144, 2130903264, 2130903273, 2130903274, 2130903275, 2130903603};
    public static int[] attrsGroupF = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static int[] attrsGroupG = {16843173, 16844052};
    public static int[] attrsGroupH = {16842948, 16842993, 2130903257, 2130903258, 2130903259, 2130903260, 2130903261, 2130903327, 2130903466, 2130903491, 2130903497};
    /**
     * These positions run from 1 to 10 and are used to index into the arrays above.
     */
    public static int attrIndexOne = 1;
    public static int attrIndexTwo = 2;
    public static int attrIndexThree = 3;
    public static int attrIndexFour = 4;
    public static int attrIndexFive = 5;
    public static int attrIndexSix = 6;
    public static int attrIndexSeven = 7;
    public static int attrIndexEight = 8;
    public static int attrIndexNine = 9;
    public static int attrIndexTen = 10;

    /**
     * It is never assigned, so Java leaves it at 0, the first position.
     */
    public static int attrIndexZero;
}
