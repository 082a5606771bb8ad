package resources;

//Simple class filled with integer constants.
public abstract class ThemeIds {
    /**
     * Constants used as style resource ids; they must match the ids the app's resources were built
     * with.
     */
    public static final int themeDefault=2131755268;
    public static final int themeDark=2131755280;
    public static final int themeLight=2131755281;
}
