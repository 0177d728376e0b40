/*
 * Exposes one mutable static int resource id for other code.
 */
package app.resources;

public abstract class AppConstants {

    public static int resourceId = 2131623980;
}
