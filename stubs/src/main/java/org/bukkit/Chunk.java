/* Stand-in for the Paper API Chunk (not the real one): a column of a stand-in world, all of which is generated at start. */
package org.bukkit;

public class Chunk {
    /** Every chunk of a stand-in world is there from the start, so loading always succeeds. */
    public boolean load() { return true; }
}
