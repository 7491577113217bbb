/* Stand-in for the Paper API ChatColor (not the real one): the legacy colour codes and stripColor. */
package org.bukkit;

public enum ChatColor {
    BLACK('0'), DARK_BLUE('1'), DARK_GREEN('2'), DARK_AQUA('3'), DARK_RED('4'), DARK_PURPLE('5'), GOLD('6'), GRAY('7'),
    DARK_GRAY('8'), BLUE('9'), GREEN('a'), AQUA('b'), RED('c'), LIGHT_PURPLE('d'), YELLOW('e'), WHITE('f'), RESET('r');
    private final char code;
    ChatColor(char code) { this.code = code; }
    @Override public String toString() { return "§" + code; }
    /** Removes every § colour or format code. */
    public static String stripColor(String text) { return text == null ? null : text.replaceAll("(?i)§[0-9a-fk-orx]", ""); }
}
