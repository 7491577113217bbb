/* Stand-in for the Paper API Criteria (not the real one): objectives whose scores only plugins set. */
package org.bukkit.scoreboard;

public enum Criteria { DUMMY }
