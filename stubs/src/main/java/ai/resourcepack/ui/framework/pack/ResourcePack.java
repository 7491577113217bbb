package ai.resourcepack.ui.framework.pack;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Stand-in for the MCGUI renderer's menu pack: the id its pack is offered and answered under. */
public final class ResourcePack {
    public static final UUID PACK_ID = UUID.nameUUIDFromBytes("MCGUI menu pack".getBytes(StandardCharsets.UTF_8));

    private ResourcePack() {}
}
