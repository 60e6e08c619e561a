/*
 * Exposes DefaultHandleLoader's shared instance as the default handle, read once at class load.
 */
package unnamed;

public abstract class ThemeDefaults {
    public static final DefaultHandle defaultValue = DefaultHandleLoader.instance;
}
