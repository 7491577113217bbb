package com.welvelio.gui;

import java.util.UUID;

/**
 * Offers one artwork pack per variant, lobby or world. A candidate pack replaces the built-in pin
 * only when it passes every check in select.
 */
final class NetworkArtworkPolicy {
    static final UUID PACK_ID = UUID.fromString("a7b5ab7d-d8d8-5b51-b016-71a5f4c00008");

    static final Pack WORLD = new Pack(
        "https://www.mirage-packs.example/downloads/Mirage-Network-Artwork-v6.zip",
        "f86189d72abc0690a08e01b7707998fabd961b8d");

    static final Pack LOBBY = new Pack(
        "https://www.mirage-packs.example/downloads/Mirage-Network-Artwork-Lobby-v6.zip",
        "dfa8b458f306f61ecae490d5503924a63cea9a75");

    private NetworkArtworkPolicy() {
    }

    // Accepts an offered pack only if it is an official artwork pack of version 5 or later with a SHA-1 hash;
    // otherwise the built-in pin is used.
    static Pack select(boolean lobby, String candidateUrl, String candidateHash) {
        Pack trusted = lobby ? LOBBY : WORLD;
        String host = "https://www\\.mirage-packs\\.example";
        // The version must be 5 or higher with no leading zero: -v5, -v12 and -v100 pass, while
        // -v4 and -v05 fail. The -Lobby part is required exactly when lobby is true.
        String path = "/downloads/Mirage-Network-Artwork" + (lobby ? "-Lobby" : "") + "-v(?:[5-9]|[1-9][0-9]+)\\.zip";
        // String.matches needs the whole string to match. The hash must be exactly 40 lowercase
        // hex characters, so an uppercase hash falls back to the pin.
        if (candidateUrl != null && candidateHash != null
                && candidateUrl.matches(host + path)
                && candidateHash.matches("[0-9a-f]{40}")) return new Pack(candidateUrl, candidateHash);
        return trusted;
    }

    record Pack(String url, String hash) {}
}
