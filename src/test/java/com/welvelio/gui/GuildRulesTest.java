/*
 * Tests the departure cycle arithmetic in DepartureWindow, the booking store in GuildBookings with
 * its Permit and Booking records, and the House routes in GuildRoutes. The shared player and
 * permit (atreides, version 3) are reused across tests, and each test builds its own
 * GuildBookings.
 */
package com.welvelio.gui;

import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Spacing Guild's rules: the departure cycle, the bookings and the House routes. */
class GuildRulesTest {
    final UUID player = UUID.randomUUID();
    final GuildBookings.Permit permit = new GuildBookings.Permit("atreides", UUID.randomUUID(), 3);

    @Test void departureWindowPhasesAndTimes() {
        // The cycle is 1200 long: boarding covers 0 to 299, launching 300 to 419, and waiting 420
        // to 1199; -1 wraps around to 1199.
        long[] at = {0, 299, 300, 419, 420, 1199, 1200, -1};
        DepartureWindow.Phase[] phases = {DepartureWindow.Phase.BOARDING, DepartureWindow.Phase.BOARDING, DepartureWindow.Phase.LAUNCHING, DepartureWindow.Phase.LAUNCHING,
                DepartureWindow.Phase.WAITING, DepartureWindow.Phase.WAITING, DepartureWindow.Phase.BOARDING, DepartureWindow.Phase.WAITING};
        // Each value counts down to the end of the current phase: at 420, waiting has 1200 - 420 =
        // 780 left.
        long[] remaining = {300, 1, 120, 1, 780, 1, 300, 1};
        for (int i = 0; i < at.length; i++) {
            assertEquals(phases[i], DepartureWindow.phase(at[i]), "phase at " + at[i]);
            assertEquals(remaining[i], DepartureWindow.remaining(at[i]), "remaining at " + at[i]);
            assertEquals(phases[i] == DepartureWindow.Phase.BOARDING, DepartureWindow.open(at[i]));
        }
        // Progress is the remaining time over the phase length: at 150, 150/300 gives 0.5, and at
        // 810, 390/780 gives 0.5.
        assertEquals(1.0, DepartureWindow.progress(0)); assertEquals(0.5, DepartureWindow.progress(150));
        assertEquals(1.0, DepartureWindow.progress(300)); assertEquals(0.5, DepartureWindow.progress(810));
        // 1500 is in the waiting phase (1500 mod 1200 is 300, which is past boarding), so the next
        // boarding starts at 2400, while 1300 is already boarding and is returned unchanged.
        assertEquals(2400, DepartureWindow.nextBoarding(1500));
        assertEquals(1300, DepartureWindow.nextBoarding(1300));
        assertEquals(0, DepartureWindow.nextBoarding(-100));
    }

    @Test void permitNeedsARoutedHouseAKeyAndAVersion() {
        // A permit needs a House other than spacing_guild, a non-null key id and a version of at
        // least 1.
        assertThrows(IllegalArgumentException.class, () -> new GuildBookings.Permit("spacing_guild", UUID.randomUUID(), 1));
        assertThrows(IllegalArgumentException.class, () -> new GuildBookings.Permit("atreides", null, 1));
        assertThrows(IllegalArgumentException.class, () -> new GuildBookings.Permit("atreides", UUID.randomUUID(), 0));
    }

    @Test void rebookingTheSameTermsKeepsTheBookingAndAChangeIsRefused() {
        GuildBookings bookings = new GuildBookings();
        // Booked at 1500 during waiting, the departure moves to the next boarding at 2400.
        GuildBookings.Booking booked = bookings.book(player, permit, "caladan", 1250, 1500);
        assertEquals(2400, booked.departureAt());
        // The same terms booked later return the existing booking instead of a new one.
        assertSame(booked, bookings.book(player, permit, "caladan", 1250, 1700, Set.of("caladan", "arrakis")));
        // A different world, price or permit version for an existing booking fails with
        // IllegalStateException, not IllegalArgumentException.
        assertThrows(IllegalStateException.class, () -> bookings.book(player, permit, "arrakis", 1250, 1500, Set.of("caladan", "arrakis")));
        assertThrows(IllegalStateException.class, () -> bookings.book(player, permit, "caladan", 1300, 1500));
        assertThrows(IllegalStateException.class, () -> bookings.book(player, new GuildBookings.Permit("atreides", permit.keyId(), 4), "caladan", 1250, 1500));
        assertTrue(bookings.cancel(player));
        assertFalse(bookings.cancel(player));
        // At 100 the window is already boarding, so the departure is 100 itself.
        assertEquals(100, bookings.book(player, permit, "arrakis", 1250, 100, Set.of("caladan", "arrakis")).departureAt());
    }

    @Test void bookingNeedsAQuotedWorldOfTheHouse() {
        GuildBookings bookings = new GuildBookings();
        // Arrakis is refused for the atreides permit in the five-argument form, while caladan is
        // accepted there in other tests.
        assertThrows(IllegalArgumentException.class, () -> bookings.book(player, permit, "arrakis", 1250, 0));
        assertThrows(IllegalArgumentException.class, () -> bookings.book(player, permit, "kaitain", 1250, 0, Set.of("kaitain")));
        assertThrows(IllegalArgumentException.class, () -> bookings.book(player, permit, "caladan", -1, 0));
        // After refused bookings, nothing is stored.
        assertNull(bookings.get(player));
    }

    @Test void aBookingIsDueOnceAtItsDeparture() {
        GuildBookings bookings = new GuildBookings();
        bookings.book(player, permit, "caladan", 1250, 1500);
        assertTrue(bookings.due(2399).isEmpty());
        // A booking becomes due exactly at its departure and is removed when returned, so it is
        // never due a second time.
        assertEquals(player, bookings.due(2400).getFirst().player());
        assertTrue(bookings.due(2401).isEmpty());
        assertNull(bookings.get(player));
    }

    @Test void aBookingMatchesOnlyItsTermsWithinItsOwnBoardingWindow() {
        GuildBookings.Booking booked = new GuildBookings().book(player, permit, "caladan", 1250, 1500);
        // The booking leaves at 2400; 2500 is still inside that boarding window.
        assertTrue(booked.matches(permit, 1250, 2500));
        // A time before the departure does not match.
        assertFalse(new GuildBookings.Booking(player, permit, "caladan", 1250, 100, UUID.randomUUID()).matches(permit, 1250, 50));
        assertFalse(booked.matches(permit, 1250, 2700));
        // 3600 is boarding again, but in the next cycle's window, so it does not match.
        assertFalse(booked.matches(permit, 1250, 3600));
        assertFalse(booked.matches(permit, 1300, 2500));
        // A permit with the same House and version but a different key id does not match.
        assertFalse(booked.matches(new GuildBookings.Permit("atreides", UUID.randomUUID(), 3), 1250, 2500));
    }

    @Test void routesLeadHomeAndToArrakis() {
        assertEquals("giedi_prime", GuildRoutes.home("harkonnen").world());
        assertNull(GuildRoutes.home(null));
        assertTrue(GuildRoutes.allowed("ordos", "sigma_draconis_iv"));
        assertFalse(GuildRoutes.allowed("ordos", "arrakis"));
        // corrino can be a candidate for arrakis but not for caladan, and spacing_guild is a
        // candidate for neither.
        assertTrue(GuildRoutes.candidate("corrino", "arrakis"));
        assertFalse(GuildRoutes.candidate("corrino", "caladan"));
        assertFalse(GuildRoutes.candidate("spacing_guild", "arrakis"));
    }
}
