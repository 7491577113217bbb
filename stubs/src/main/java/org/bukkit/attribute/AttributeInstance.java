/* Stand-in for the Paper API AttributeInstance (not the real one): an attribute's base value. */
package org.bukkit.attribute;

public class AttributeInstance {
    private final Attribute attribute; private volatile double base;
    public AttributeInstance(Attribute attribute, double base) { this.attribute = attribute; this.base = base; }
    public Attribute getAttribute() { return attribute; }
    public void setBaseValue(double value) { base = value; }
    public double getValue() { return base; }
}
