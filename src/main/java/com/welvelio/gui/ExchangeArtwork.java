/*
 * Builds the background text for Exchange screens 0 to 4 as a 4 by 4 grid of private-use
 * characters, with fixed separators after each tile and each row.
 */
package com.welvelio.gui;

final class ExchangeArtwork {
    static String background(int illustration) {
        if (illustration < 0 || illustration > 4) throw new IllegalArgumentException("Unknown Exchange screen");
        StringBuilder output = new StringBuilder("\uE7FF");
        for (int row = 0; row < 4; row++) {
            // Screen 2, row 1, column 3 gives 0xE700 + 32 + 4 + 3 = 0xE727.
            for (int column = 0; column < 4; column++) output.append((char) (0xE700 + illustration * 16 + row * 4 + column)).append('\uE7FE');
            output.append('\uE7FD');
        }
        return output.toString();
    }
    private ExchangeArtwork() {}
}
