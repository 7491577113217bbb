/*
 * A fixed table of five Houses, each with one home world, name and sigil.
 */
package com.welvelio.gui;

import java.util.List;

final class GuildRoutes {
    record Route(String house, String world, String name, String sigil) {}

    static final List<Route> ALL = List.of(
            new Route("atreides", "caladan", "Kaladam", "pelareth"),
            new Route("harkonnen", "giedi_prime", "Giedermark", "varkesh"),
            new Route("corrino", "kaitain", "Kaiterhof", "orivane"),
            new Route("ordos", "sigma_draconis_iv", "Sigmadraken IV", "nivareth"),
            new Route("fremen", "arrakis", "Arrakduin", "serevan"));

    static Route home(String house) {
        return ALL.stream().filter(route -> route.house().equals(house)).findFirst().orElse(null);
    }

    static boolean allowed(String house, String world) {
        Route route = home(house);
        return route != null && route.world().equals(world);
    }

    static boolean candidate(String house, String world) {
        // Any known House may also travel to arrakis. candidate("harkonnen", "arrakis") is true,
        // while an unknown house always gives false.
        return home(house) != null && (allowed(house, world) || "arrakis".equals(world));
    }
}
