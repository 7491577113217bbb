/* Stand-in for the Paper API DisplaySlot (not the real one): where an objective shows. */
package org.bukkit.scoreboard;

public enum DisplaySlot { SIDEBAR, PLAYER_LIST, BELOW_NAME }
