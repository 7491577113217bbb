/* Stand-in for the Paper API Action (not the real one): what a player did with a hand. */
package org.bukkit.event.block;

public enum Action {
    LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK, LEFT_CLICK_AIR, RIGHT_CLICK_AIR, PHYSICAL;
    public boolean isRightClick() { return this == RIGHT_CLICK_AIR || this == RIGHT_CLICK_BLOCK; }
}
