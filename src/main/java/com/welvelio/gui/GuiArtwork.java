/*
 * Builds a 4 by 4 background grid of private-use characters for GUI screens 0 to 19, with screen
 * numbers mapped from glyph codes in several ranges.
 */
package com.welvelio.gui;

final class GuiArtwork {
    static String background(int glyph) {
        // For example, 0xE331 gives screen 1 + 11 = 12, whose tiles start at 0xE400 + 192 =
        // 0xE4C0.
        int screen = glyph >= 0xE340 ? glyph - 0xE340 + 16 : glyph >= 0xE330 ? glyph - 0xE330 + 11
                : glyph >= 0xE310 ? glyph - 0xE310 + 6 : glyph - 0xE300;
        // Glyphs below 0xE300 or past screen 19 are rejected.
        if (screen < 0 || screen > 19) throw new IllegalArgumentException("Unknown GUI screen");
        StringBuilder output = new StringBuilder("\uE32F");
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 4; column++) output.append((char) (0xE400 + screen * 16 + row * 4 + column)).append('\uE32E');
            output.append('\uE32D');
        }
        return output.toString();
    }
}
