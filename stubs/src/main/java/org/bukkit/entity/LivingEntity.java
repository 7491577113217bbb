/* Stand-in for the Paper API LivingEntity (not the real one): health, a max-health attribute and AI flags. */
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;

public class LivingEntity extends Entity {
    private final AttributeInstance maxHealth = new AttributeInstance(Attribute.MAX_HEALTH, 20);
    private volatile double health = 20; private boolean ai = true, collidable = true, removeWhenFarAway = true, invisible;

    public LivingEntity() {}
    protected LivingEntity(UUID uuid) { super(uuid); }
    public double getHealth() { return health; }
    public void setHealth(double value) {
        if (value < 0 || value > maxHealth.getValue()) throw new IllegalArgumentException("Health must be between 0 and " + maxHealth.getValue());
        health = value;
    }
    @Override public boolean isDead() { return super.isDead() || health <= 0; }
    public AttributeInstance getAttribute(Attribute attribute) { return attribute == Attribute.MAX_HEALTH ? maxHealth : null; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean value) { invisible = value; }
    /**
     * The AI, collision and despawn flags are stored but never read, while Paper's LivingEntity
     * reports them through hasAI, isCollidable and getRemoveWhenFarAway.
     */
    public void setAI(boolean value) { ai = value; }
    public void setCollidable(boolean value) { collidable = value; }
    public void setRemoveWhenFarAway(boolean value) { removeWhenFarAway = value; }
}
