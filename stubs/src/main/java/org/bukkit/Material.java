/* Stand-in for the Paper API Material (not the real one): the materials the plug-in and the stand-ins use. */
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(0), STONE(true), ANVIL(true), CHEST(true), GOLD_BLOCK(true), HOPPER(true), SMITHING_TABLE(true), BARRIER(true),
    AMETHYST_SHARD, ARROW, BLAZE_ROD, BLUE_BANNER(16), CYAN_BANNER(16), GREEN_BANNER(16), PURPLE_BANNER(16), RED_BANNER(16),
    BOOK, CHEST_MINECART(1), CLOCK, COMPASS, COOKED_RABBIT, CROSSBOW(1), CYAN_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE,
    GREEN_STAINED_GLASS_PANE, LIGHT_GRAY_STAINED_GLASS_PANE, ELYTRA(1), EMERALD, ENCHANTED_BOOK(1), ENDER_PEARL(16),
    FILLED_MAP, MAP, GOLD_INGOT, GOLD_NUGGET, IRON_INGOT, IRON_SWORD(1), NETHERITE_SWORD(1), NETHERITE_CHESTPLATE(1),
    NETHERITE_UPGRADE_SMITHING_TEMPLATE, NETHER_STAR, GRAY_DYE, LIGHT_BLUE_DYE, LIME_DYE, ORANGE_DYE, ORANGE_CONCRETE(true), RED_DYE, LEVER,
    NAME_TAG, PAPER, PLAYER_HEAD, TRIPWIRE_HOOK, WOODEN_SHOVEL(1), WRITABLE_BOOK(1), WRITTEN_BOOK(16),
    LEATHER_HELMET(1), LEATHER_CHESTPLATE(1), LEATHER_LEGGINGS(1), LEATHER_BOOTS(1), LEATHER, COPPER_INGOT, QUARTZ, GLOWSTONE_DUST;

    private final boolean solid; private final int stack;
    Material() { this(false, 64); }
    Material(boolean solid) { this(solid, 64); }
    Material(int stack) { this(false, stack); }
    Material(boolean solid, int stack) { this.solid = solid; this.stack = stack; }
    public boolean isAir() { return this == AIR; }
    public boolean isSolid() { return solid; }
    public int getMaxStackSize() { return stack; }
    /** Accepts "minecraft:paper", "PAPER" or "paper"; null when no material has that name. */
    public static Material matchMaterial(String name) {
        // Only single spaces become underscores; Bukkit also collapses whitespace runs and drops
        // non-word characters.
        String plain = name.toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replace(' ', '_');
        // Names of Bukkit materials missing from this short list give null here.
        try { return valueOf(plain); } catch (IllegalArgumentException unknown) { return null; }
    }
}
