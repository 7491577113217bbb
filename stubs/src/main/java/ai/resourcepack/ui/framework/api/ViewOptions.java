package ai.resourcepack.ui.framework.api;

/** Stand-in for the MCGUI renderer's view options; the menus only ask for the defaults. */
public record ViewOptions() {
    public static final ViewOptions DEFAULT = new ViewOptions();
}
