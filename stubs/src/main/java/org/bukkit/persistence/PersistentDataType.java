/* Stand-in for the Paper API PersistentDataType (not the real one): the value types stored in persistent data. */
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = () -> String.class;
    PersistentDataType<Byte, Byte> BYTE = () -> Byte.class;
    Class<C> getComplexType();
}
