/* Stand-in for Paper's NumberFormat (not the real one): only blank(), which hides a sidebar's score numbers. */
package io.papermc.paper.scoreboard.numbers;

public final class NumberFormat {
    private static final NumberFormat BLANK = new NumberFormat();
    private NumberFormat() {}
    public static NumberFormat blank() { return BLANK; }
}
