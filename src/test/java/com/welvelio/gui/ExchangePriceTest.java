/*
 * Checks that ExchangePrice.parse turns a decimal string into whole cents and refuses amounts
 * outside its range.
 */
package com.welvelio.gui;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ExchangePriceTest {
    @Test void pricesAreCentsWithinTheRange() {
        // One decimal place is scaled to cents: 12.5 gives 1250.
        assertEquals(1250, ExchangePrice.parse("12.5"));
        assertEquals(100_000_000, ExchangePrice.parse("1000000"));
        // Three decimal places are refused rather than rounded.
        assertThrows(IllegalArgumentException.class, () -> ExchangePrice.parse("1.005"));
        assertThrows(IllegalArgumentException.class, () -> ExchangePrice.parse("0"));
        // One cent over 1,000,000 is refused, so 1000000 is the largest accepted price.
        assertThrows(IllegalArgumentException.class, () -> ExchangePrice.parse("1000000.01"));
    }
}
