/*
 * Parses a price of up to seven whole digits and two decimals into cents, accepting 1 to
 * 100000000.
 */
package com.welvelio.gui;

import java.math.BigDecimal;

final class ExchangePrice {
    static long parse(String text) {
        if (text == null || !text.matches("[0-9]{1,7}(?:\\.[0-9]{1,2})?")) throw new IllegalArgumentException("Enter a price such as 1.00 DM.");
        // For example, 12.5 becomes 1250. The regex keeps the value small enough that
        // longValueExact cannot fail.
        long cents = new BigDecimal(text).movePointRight(2).longValueExact();
        if (cents < 1 || cents > 100_000_000) throw new IllegalArgumentException("Choose a price between 0.01 and 1000000.00 DM.");
        return cents;
    }

    private ExchangePrice() {}
}
