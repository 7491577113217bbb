/* Stand-in for the Paper API Attribute (not the real one): the attributes read here. */
package org.bukkit.attribute;

public enum Attribute { MAX_HEALTH }
