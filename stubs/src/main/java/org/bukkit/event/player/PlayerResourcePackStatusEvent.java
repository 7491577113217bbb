/* Stand-in for the Paper API PlayerResourcePackStatusEvent (not the real one): a player's answer to an offered pack. */
package org.bukkit.event.player;

import java.util.UUID;
import org.bukkit.entity.Player;

public class PlayerResourcePackStatusEvent extends PlayerEvent {
    public enum Status {
        SUCCESSFULLY_LOADED, DECLINED, FAILED_DOWNLOAD, ACCEPTED, DOWNLOADED, INVALID_URL, FAILED_RELOAD, DISCARDED;
        /** Every status but ACCEPTED and DOWNLOADED ends the offer. */
        public boolean isFinal() { return this != ACCEPTED && this != DOWNLOADED; }
    }
    private final UUID id; private final Status status;
    public PlayerResourcePackStatusEvent(Player player, UUID id, Status status) { super(player); this.id = id; this.status = status; }
    public UUID getID() { return id; }
    public Status getStatus() { return status; }
}
