/*
 * Detaches an EndDragonFight object from a handle by reflection and keeps enough to put it back
 * later.
 */
package com.welvelio.gui;

import java.lang.reflect.Field;

final class DragonController {
    record Detached(Object handle, Field field, Object previous) {
        void restore() throws IllegalAccessException { if (field.get(handle) == null) field.set(handle, previous); }
    }

    static Detached detach(Object handle) throws ReflectiveOperationException {
        // Walks from the runtime class up through its superclasses and takes the first field whose
        // type's simple name is EndDragonFight. restore writes the saved value back only if the
        // field is still null.
        for (Class<?> at = handle.getClass(); at != null; at = at.getSuperclass()) for (Field field : at.getDeclaredFields()) {
            if (!field.getType().getSimpleName().equals("EndDragonFight")) continue;
            field.setAccessible(true);
            Object previous = field.get(handle);
            field.set(handle, null);
            return new Detached(handle, field, previous);
        }
        throw new NoSuchFieldException("Lobby EndDragonFight controller");
    }
}
