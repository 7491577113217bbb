/*
 * Tracks one pending form per player. A new session replaces the player's previous one in the
 * shared map, so only the newest can be claimed.
 */
package com.welvelio.gui;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

final class GuiSession {
    private static final ConcurrentHashMap<UUID, GuiSession> CURRENT = new ConcurrentHashMap<>();
    private final UUID owner;
    private final long expires = System.nanoTime() + Duration.ofMinutes(2).toNanos();
    private final AtomicBoolean used = new AtomicBoolean();
    GuiSession(UUID owner) { this.owner = owner; CURRENT.put(owner, this); }
    /**
     * A claim succeeds at most once: the owner must match, two minutes must not have passed, and
     * the session must still be current. The compare-and-set makes a second claim fail.
     */
    boolean claim(UUID actor) {
        return owner.equals(actor) && System.nanoTime() < expires && CURRENT.get(owner) == this
                && used.compareAndSet(false, true) && CURRENT.remove(owner, this);
    }
    void expire() { CURRENT.remove(owner, this); }
    static void clear() { CURRENT.clear(); }
}
