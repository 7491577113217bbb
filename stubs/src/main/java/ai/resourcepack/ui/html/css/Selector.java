package ai.resourcepack.ui.html.css;

/** Stand-in for the MCGUI renderer's CSS selectors: only the pointer state a render is asked for. */
public final class Selector {
    public enum State { NONE }

    private Selector() {}
}
