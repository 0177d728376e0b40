/*
 * Has an initialize method whose body is empty, so calling it has no effect.
 */
package app.firmware;

public abstract class StartupHelper {
    public static void initialize() {
    }
}
