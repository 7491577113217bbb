/*
 * Builds the coloured lines of a player nameplate: a name line with optional staff and VIP tags,
 * an optional race line, an offices line, one line summarising clans, companies and pols, and a
 * hearts line. All text passes through clean, and colours are ampersand codes.
 */
package com.welvelio.gui;

/** Formatting for player nameplate lines. */
final class NameplateStyle {
  static String clean(String value) {
    // Removes &, §, %, <, > and control characters, then trims; e.g. "  <Paul>&a " becomes
    // "Paula". Null gives "".
    String safe = value == null ? "" : value.replaceAll("[&§%<>\\p{Cntrl}]", "").strip();
    return safe.substring(0, Math.min(64, safe.length()));
  }
  static String color(String faction) {
    // Unknown or null factions get white.
    return switch (faction == null ? "" : faction) {
      case "atreides" -> "&a"; case "harkonnen" -> "&c"; case "corrino" -> "&6";
      case "ordos" -> "&e"; case "fremen" -> "&b"; default -> "&f"; };
  }
  record Identity(boolean staff, boolean vip, java.util.List<String> positions, java.util.List<String> clans,
                  java.util.List<String> companies, java.util.List<String> pols) {}
  private static String organisation(java.util.List<String> values) {
    var names = values.stream().map(NameplateStyle::clean).filter(s -> !s.isBlank()).distinct().toList();
    // Shows the first distinct cleaned name plus a count of the rest, e.g. Alpha, Beta, Alpha
    // gives "Alpha +1".
    return names.isEmpty() ? "" : names.getFirst() + (names.size() > 1 ? " +" + (names.size() - 1) : "");
  }
  static java.util.List<String> lines(String name, String faction, String race, Identity identity,
      double health, double maximum) {
    java.util.ArrayList<String> result = new java.util.ArrayList<>();
    String color = color(faction);
    result.add((identity != null && identity.staff() ? "&c&l[STAFF] &r" : "")
        + (identity != null && identity.vip() ? "&6&l[VIP] &r" : "") + color + clean(name));
    if (race != null && !race.isBlank()) result.add(color + clean(race));
    if (identity != null) {
      java.util.List<String> offices = identity.positions().stream().map(NameplateStyle::clean)
          .filter(s -> !s.isBlank()).distinct().toList();
      if (!offices.isEmpty()) result.add("&6" + String.join(" · ", offices));
      java.util.ArrayList<String> organisations = new java.util.ArrayList<>();
      String clan = organisation(identity.clans()), company = organisation(identity.companies()), pol = organisation(identity.pols());
      if (!clan.isEmpty()) organisations.add("&a" + clan);
      if (!company.isEmpty()) organisations.add("&b" + company);
      if (!pol.isEmpty()) organisations.add("&d" + pol);
      if (!organisations.isEmpty()) result.add(String.join(" &8· ", organisations));
    }
    result.add(hearts(health, maximum));
    return java.util.List.copyOf(result);
  }
  static String hearts(double health, double maximum) {
    // Halves both values into hearts; e.g. 15 of 20 gives "7.5/10", and a non-finite or
    // non-positive maximum gives "0/0".
    double cap = Double.isFinite(maximum) && maximum > 0 ? maximum / 2 : 0;
    double current = Double.isFinite(health) ? Math.max(0, Math.min(cap, health / 2)) : 0;
    return "&c♥ " + number(current) + "/" + number(cap);
  }
  private static String number(double value) {
    // Whole numbers print without a decimal; other values print with one decimal place.
    return value == Math.rint(value) ? Long.toString((long) value) : String.format(java.util.Locale.ROOT, "%.1f", value);
  }
}
