package org.geysermc.cumulus.util;

/** Stand-in for Cumulus' button image, which can't be had here: the image's kind and its address. */
public record FormImage(Type type, String data) {
    public enum Type { URL }
}
