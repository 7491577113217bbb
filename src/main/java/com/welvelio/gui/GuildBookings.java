/*
 * Holds at most one travel booking per player, keyed by player id. book checks the destination and
 * reuses an identical booking. due removes and returns bookings whose departure has come. matches
 * decides whether a booking still fits the player's current House key, fare and boarding window.
 */
package com.welvelio.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class GuildBookings {
    record Permit(String house, UUID keyId, int version) {
        /**
         * Permit equality covers house, key id and version, so a newer key version makes matches
         * fail for older bookings.
         */
        Permit { if (GuildRoutes.home(house) == null || keyId == null || version < 1) throw new IllegalArgumentException("A current House key is required"); }
    }
    record Booking(UUID player, Permit permit, String world, int fare, long departureAt, UUID requestId) {
        boolean matches(Permit current, int currentFare, long now) {
            // For example, a booking made at tick 1560 departs at 2400. It matches from 2400 to
            // 2699, while boarding is open in that same cycle.
            return permit.equals(current) && fare == currentFare && GuildRoutes.candidate(current.house(), world)
                    && DepartureWindow.open(now) && now >= departureAt && Math.floorDiv(now, DepartureWindow.CYCLE)
                    == Math.floorDiv(departureAt, DepartureWindow.CYCLE);
        }
    }

    private final Map<UUID, Booking> bookings = new HashMap<>();

    Booking book(UUID player, Permit permit, String world, int fare, long now) {
        // Without a quoted set, only the House's home world is accepted, so for every House but
        // fremen a request for arrakis fails here.
        return book(player, permit, world, fare, now, Set.of(GuildRoutes.home(permit.house()).world()));
    }

    Booking book(UUID player, Permit permit, String world, int fare, long now, Set<String> quoted) {
        if (!quoted.contains(world) || !GuildRoutes.candidate(permit.house(), world) || fare < 0) throw new IllegalArgumentException("This world is unavailable for your House");
        Booking existing = bookings.get(player);
        if (existing != null) {
            // Repeating the same request returns the stored booking unchanged. A request that
            // differs in permit, world or fare must cancel the existing booking first.
            if (!existing.permit().equals(permit) || !existing.world().equals(world) || existing.fare() != fare) {
                throw new IllegalStateException("Cancel your existing booking before changing it");
            }
            return existing;
        }
        Booking booking = new Booking(player, permit, world, fare, DepartureWindow.nextBoarding(now), UUID.randomUUID());
        bookings.put(player, booking);
        return booking;
    }

    Booking get(UUID player) { return bookings.get(player); }

    boolean cancel(UUID player) { return bookings.remove(player) != null; }

    List<Booking> due(long now) {
        List<Booking> due = new ArrayList<>();
        Iterator<Booking> iterator = bookings.values().iterator();
        while (iterator.hasNext()) { Booking booking = iterator.next(); if (booking.departureAt() <= now) { due.add(booking); iterator.remove(); } }
        return List.copyOf(due);
    }

    void clear() { bookings.clear(); }
}
