/*
 * Turns a list of menu cards (slot, title, lore lines, material, amount, action flag, quality)
 * into one self-contained HTML page, with its stylesheet inlined. html chooses the layout from the
 * title: the exact title "War Muster Room" goes to warMusterRoom, the six NPC title prefixes go to
 * roleplay, and every other title gets a shelf grid beside a detail panel. Text taken from cards,
 * titles, descriptions and player names goes through escape, which runs clean first. Image sources
 * come from icon, which returns a path relative to root only when that file exists, so callers can
 * fall back to a glyph. Clickable elements carry a data-slot attribute holding a card's slot, or
 * -1 for close and -3 for home; non-action shelf cards carry data-pick instead.
 */
package com.welvelio.gui;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds no state: every member is static, and each call builds a new page from its arguments
 * alone.
 */
final class MenuDocument {

    /**
     * Stylesheet for the shelf layout. The .ingame class overrides the --accent, --edge and --glow
     * custom properties, and the rarity class names match the quality keys checked in html. Below
     * 850px wide the shelves drop from four columns to three, and below 600px the panel stacks
     * above them.
     */
    private static final String CSS = "*{box-sizing:border-box}html,body{margin:0;min-height:100%;font-family:Inter,sans-serif}body{border:3px solid #b69a50;box-shadow:inset 0 0 0 2px #122d1e;position:relative;color:#e9dfc1;--accent:#e1bc65;--edge:#8c743d;--glow:#e5bd5c30;background:radial-gradient(ellipse at 12% 20%,#a2803930,transparent 60%),linear-gradient(180deg,#09251de8,#041711fa),url(art/banner.png) center/cover}.ingame{--accent:#88c5e4;--edge:#477e93;--glow:#4babc330}.ingame .cubby{border-color:#477e93}.awning{height:22px;background:repeating-linear-gradient(90deg,#163d2b 0px,#163d2b 30px,#b69750 30px,#b69750 45px);box-shadow:inset 0 -8px 10px #0006,0 3px 4px #0005;border-bottom:4px solid #8e763f}header{height:91px;display:flex;align-items:center;gap:22px;padding:9px 30px}.logo{width:174px;height:66px;object-fit:contain;filter:drop-shadow(0 4px 8px #0008)}.heading{flex:1}.heading small{color:#aab89a;font-size:9px;letter-spacing:2.6px}h1{font:600 27px 'Source Serif 4',serif;color:#f1d797;margin:4px 0 0;line-height:1.15}.viewer{font-size:11px;color:#b9c6ac;white-space:nowrap}button{font-family:Inter,sans-serif;color:inherit;cursor:pointer}.close{font-family:Minecraft,monospace;background:#061c1688;border:1px solid #8e763f66;border-radius:2px;width:33px;height:33px;font-size:23px;color:#d9c798}.close:hover{background:#744633}main{display:grid;grid-template-columns:300px minmax(0,1fr);gap:22px;padding:0 30px;align-items:start}aside{position:relative;background:linear-gradient(180deg,#153629e8,#061c16f5);border:2px solid var(--edge);border-radius:2px;padding:15px 17px 18px;box-shadow:0 16px 35px #0007;min-height:430px;display:flex;flex-direction:column}aside:before,aside:after{content:\"\";position:absolute;width:10px;height:10px;border:3px solid #e6c575;pointer-events:none}aside:before{left:3px;top:3px;border-right:0;border-bottom:0}aside:after{right:3px;bottom:3px;border-left:0;border-top:0}.stage{height:140px;border-radius:10px;display:flex;align-items:center;justify-content:center;margin-bottom:13px;background:radial-gradient(circle at 50% 50%,var(--glow),transparent 68%),repeating-conic-gradient(from 0deg at 50% 60%,#dbc07118 0deg 12deg,transparent 12deg 36deg);overflow:hidden}.stage img{width:126px;height:126px;object-fit:contain;image-rendering:pixelated;filter:drop-shadow(0 10px 8px #0009)}.stage span{font-size:80px;color:var(--accent)}h2{font:600 23px 'Source Serif 4',serif;color:var(--accent);margin:0 0 7px;line-height:1.25}.quality{font-size:10px;letter-spacing:2px;margin:0 0 10px;padding:6px 8px;border:1px solid currentColor;border-radius:4px}.lore-box{margin-bottom:12px}.lore{font-size:12px;color:#b8c9b8;line-height:1.45;margin:7px 0;overflow-wrap:break-word}.section-title{font-size:11px;font-weight:600;color:var(--accent);border-top:1px solid #8b794644;padding-top:9px}.primary{margin-top:auto;min-height:41px;width:100%;border:1px solid #d9ba68;border-radius:2px;padding:10px;background:linear-gradient(180deg,#2f8d36,#145324);color:#fff1bd;font-family:Minecraft,monospace;font-weight:600;font-size:15px;box-shadow:inset 0 2px 0 #f6e9a96b,0 3px 0 #5f4e2b}.primary:hover{background:linear-gradient(180deg,#45a643,#20732f)}.shelves{min-width:0}.intro{font-size:11px;color:#b0c0af;line-height:1.45;margin:0 0 10px}.shelf{margin-bottom:14px}.goods{display:grid;grid-template-columns:repeat(4,minmax(0,1fr));gap:12px;align-items:end;padding:0 9px 10px}.slot{display:flex;align-items:center;flex-direction:column;text-align:center;border:0;background:transparent;padding:3px 0;min-width:0}.cubby{height:75px;width:91px;display:flex;align-items:center;justify-content:center;border-radius:2px;border:2px solid #b69c5f66;background:linear-gradient(180deg,#03110eaa,#0b251b88);box-shadow:inset 0 5px 10px #0007}.cubby img{width:60px;height:60px;object-fit:contain;image-rendering:pixelated;filter:drop-shadow(0 4px 4px #0007)}.sigil{font-size:38px;color:var(--accent)}.slot:hover .cubby,.slot.selected .cubby{border-color:var(--accent);box-shadow:0 0 14px var(--glow),inset 0 0 20px var(--glow)}.slot strong{font-size:11px;line-height:1.25;color:#dfd0a7;margin:6px 0;max-height:29px;overflow:hidden}.tag{font:10px Minecraft,monospace;background:#e5d3a5;color:#282317;border-radius:4px;padding:4px 6px;box-shadow:0 2px 0 #7f6c3b;max-width:100%;white-space:nowrap;overflow:hidden;text-overflow:ellipsis}.board{height:15px;border-radius:3px;padding:2px 11px;font:9px Minecraft,monospace;letter-spacing:1.5px;color:#d7c698;background:linear-gradient(180deg,#a7915b,#5a502f 40%,#353a21 75%,#1e291c);box-shadow:0 7px 10px #0007,inset 0 1px 0 #e2d2a66b}footer{display:flex;justify-content:space-between;gap:15px;padding:14px 32px 15px;color:#8eaa94;font-size:9px;line-height:1.4}.common{color:#eee}.uncommon{color:#7cda8a}.rare{color:#7dbaf0}.very_rare{color:#c08aec}.legendary{color:#edc45d}.mythic{color:#f28fe4}.relic{color:#fff1b6}@media(max-width:850px){main{grid-template-columns:250px minmax(0,1fr);padding:0 20px;gap:15px}.goods{grid-template-columns:repeat(3,minmax(0,1fr))}.logo{width:140px}header{padding:8px 20px;gap:12px}h1{font-size:24px}}@media(max-width:600px){main{grid-template-columns:1fr}.goods{grid-template-columns:repeat(3,minmax(0,1fr))}aside{min-height:0}aside:before,aside:after{content:\"\";position:absolute;width:10px;height:10px;border:3px solid #e6c575;pointer-events:none}aside:before{left:3px;top:3px;border-right:0;border-bottom:0}aside:after{right:3px;bottom:3px;border-left:0;border-top:0}.stage{height:100px}.viewer{display:none}.logo{width:120px}h1{font-size:19px}header{height:82px}.heading small{display:none}}\n";
    /**
     * Stylesheet used only by roleplay; the inner div of .bar gets its width inline from the
     * parsed progress percentage.
     */
    private static final String ROLEPLAY_CSS = "*{box-sizing:border-box}body{margin:0;color:#f8edcf;background:#061c13;font-family:'Source Serif 4',Georgia,serif}.frame{position:relative;min-height:597px;width:100%;display:grid;grid-template-columns:30% 70%;background-image:url('art/quest-dialogue-frame.png');background-size:100% 100%;background-repeat:no-repeat;padding:18px 22px 42px}.portrait{position:relative;padding:17px 27px 122px 17px;display:flex;align-items:center;justify-content:center;min-height:500px}.avatar{width:100%;height:auto;max-height:370px;object-fit:contain;image-rendering:pixelated}.nameplate{position:absolute;bottom:10px;left:18px;right:36px;text-align:center}.nameplate h2{font-size:25px;line-height:1.08;margin:0;color:#f6e2a8}.nameplate p{font-style:italic;font-size:14px;color:#e5cb8f;margin:8px 4px}.content{padding:0 40px 30px 33px;min-width:0;text-align:center}header{display:flex;align-items:center;justify-content:center;gap:16px;color:#cfa94c}h1{margin:0 0 7px;color:#fff2cd;font-size:32px;letter-spacing:1px;line-height:1.1}.dialogue-art{width:80%;max-height:140px;object-fit:cover;border:1px solid #b59b58;margin:8px auto}.dialogue{font-size:17px;color:#f2dfb1;font-style:italic;margin:7px auto 12px;line-height:1.3;max-width:95%}.summary,.record{border:2px solid #bc9f52;border-radius:6px;padding:8px 14px;margin:9px auto;background:#05251bd9;max-width:96%}.bar{height:15px;border:1px solid #d9ba68;background:#09291d;margin:5px 20px}.bar div{height:100%;background:linear-gradient(#ffe17c,#c69a32)}.summary p,.record p{margin:4px 0;line-height:1.25;font-size:14px}.record h3{margin:2px 0 6px;font-size:20px;color:#f1d293}.paths{color:#f5e0a5;font-size:20px;letter-spacing:1px;margin:12px 0 6px}.mission,.primary,.secondary{background:linear-gradient(#113a29,#08281d);border:2px solid #c0a150;color:#f9ecc6;min-height:36px;padding:7px 15px;border-radius:7px;font:600 16px 'Source Serif 4',Georgia,serif;display:block;width:96%;margin:7px auto;box-shadow:inset 0 1px 0 #f5e0a450}.mission{text-align:left;display:flex;justify-content:space-between;gap:12px}.mission span{font-size:13px;color:#e8d09b}.mission.selected span{color:#3a2c0b}.mission.selected,.primary{background:linear-gradient(#ffe082,#c99a2d);color:#1b1a0b;border:2px solid #fff1b3;box-shadow:0 0 10px #e0ad4b66,inset 0 1px 0 #fff0b9}.primary{font-size:20px;font-weight:700;width:80%;text-transform:uppercase;min-height:43px}.secondary{width:72%;font-size:15px;min-height:33px}.mission:hover,.secondary:hover{border-color:#fff0b9}.hint{color:#cbb47d;font-style:italic;font-size:13px}footer{position:absolute;bottom:13px;left:32%;right:3%;text-align:center;font-size:13px;letter-spacing:3px;color:#f5dd98;font-weight:700}\n";

    /**
     * Appended after CSS only in the shelf layout, to style the Home/Back nav and the
     * quick-control strip.
     */
    private static final String CONTROL_CSS = ".menu-nav,.quick-controls{display:flex;gap:6px;flex-wrap:wrap}.menu-nav button,.quick-controls button{border:1px solid #b69a50;border-radius:3px;background:linear-gradient(180deg,#28553b,#102f24);color:#f1d797;font-size:12px;padding:7px 10px;min-width:42px}.menu-nav button:hover,.quick-controls button:hover{background:#3a7149}.quick-controls{margin-bottom:12px;padding:9px;background:#071f17;border:1px solid #8c743d}";

    /**
     * Used on its own by warMusterRoom; .roster.blue and .roster.red tint the roster heading
     * according to the side class chosen there.
     */
    private static final String WAR_CSS = "*{box-sizing:border-box}body{margin:0;padding:14px;background:linear-gradient(145deg,#142f25,#081e19);color:#f5e7bd;font-family:Minecraft,monospace;font-size:13px}.war-frame{border:3px solid #d3a84c;border-radius:12px;padding:12px 18px 9px;background:linear-gradient(150deg,#244735,#10291f);box-shadow:inset 0 0 0 2px #604d22,0 8px 22px #0009}header{display:flex;align-items:center;gap:16px;height:62px;border-bottom:2px solid #bf9746;padding-bottom:5px}header img{width:150px;height:54px;object-fit:contain}header div{flex:1}header small{color:#c9a958;font-size:10px;letter-spacing:2px}h1{margin:3px 0;font-size:24px;color:#f2d58b}header span{color:#c8d8be;font-size:10px}.close{width:33px;height:32px}.brief{font-size:10px;color:#e6ca85;line-height:1.4;margin:7px 0 10px}main{display:grid;grid-template-columns:1fr 1fr;gap:14px}.roster,.status{border:2px solid #c49c40;border-radius:7px;padding:8px;background:#0b221b}h2{font-size:15px;letter-spacing:1px;margin:0 0 7px;padding:6px;text-align:center;color:#fff0c6;border-bottom:1px solid #bc9848}.roster.blue h2{background:#234e82}.roster.red h2{background:#713a36}.slots{display:grid;grid-template-columns:1fr 1fr;gap:7px}.member{display:flex;align-items:center;gap:7px;min-height:47px;padding:4px;border:1px solid #c5a259;border-radius:4px;background:linear-gradient(90deg,#193d2c,#123025);color:#efdfb5;text-align:left;font:12px Minecraft,monospace}.member:hover{background:#42664c}.number{background:#24485f;border:1px solid #c6a253;border-radius:3px;width:23px;text-align:center;padding:6px 0}.red .number{background:#7c3535}.name{flex:1;overflow:hidden;white-space:nowrap;text-overflow:ellipsis}.member.empty{color:#9bafaa}.select{color:#dfb85f}.provinces{display:grid;grid-template-columns:1fr 1fr;gap:7px}.province{padding:8px;border:1px solid #c5a259;border-radius:5px;background:#213e35;min-height:105px}.province.blue{background:linear-gradient(145deg,#25567c,#162f43)}.province.red{background:linear-gradient(145deg,#884846,#442c2b)}.province strong{font-size:12px;color:#ffe7a1;display:block;margin-bottom:4px}.flag{float:right;color:#e2bd62;font-size:24px}.province p,.key p{font-size:10px;margin:3px 0;color:#e5dbc1;line-height:1.4}.key{margin-top:9px;border:1px solid #bb9144;padding:7px;border-radius:4px;background:#132f24}.key h3{margin:0 0 4px;font-size:12px;color:#f3cf7b}.key p:first-of-type{font-size:14px;color:#fff0b4;overflow-wrap:break-word}footer{display:flex;gap:10px;justify-content:center;margin-top:10px}button{font:12px Minecraft,monospace;padding:9px 14px;color:#fbe5aa;border:2px solid #c7a353;background:#183b2b;border-radius:5px}button[data-slot]:hover{background:#42664c}.save{background:linear-gradient(140deg,#f2d18b,#b58a39);color:#28230c;min-width:150px}.launch{min-width:145px;background:#543e20}.disabled{background:#394744;color:#a6b1ab;border-color:#65736b}.notice{text-align:center;color:#c8b77b;font-size:10px;margin:6px 0 0}\n";

    /**
     * One menu entry. The code calls methods on title, material, quality and lore without null
     * checks, so those fields must be non-null; action marks entries that can be clicked to send
     * their slot.
     */
    record Card(int slot, String title, List<String> lore, String material, int amount, boolean action, String quality) {}

    /**
     * Matches only action cards titled exactly 16, 32 or 64, or whose title is a plus or a Unicode
     * minus sign (U+2212), then a space, then a digit or "Quantity". For example "+ 8" and "−
     * Quantity" match, but "- 8" written with an ASCII hyphen does not.
     */
    static boolean compactControl(Card c) {
        return c.action && (Set.of("16", "32", "64").contains(c.title)
                || c.title.matches("[+−] (?:[0-9].*|Quantity)"));
    }

    /**
     * Null becomes "". The first pass removes private-use and control characters, keeping only
     * newline through the class intersection; the second removes § colour/format codes in either
     * case. For example "§aGold§R " becomes "Gold". The final trim also strips leading and
     * trailing newlines.
     */
    static String clean(String text) {
        return text == null ? "" : text.replaceAll("[\\p{Co}\\p{Cc}&&[^\\n]]", "").replaceAll("(?i)§[0-9a-fk-orx]", "").trim();
    }

    /**
     * Runs clean first, so null input gives "". Ampersand is replaced before the other characters
     * so the entities added later are not escaped twice: "<b>&" becomes "&lt;b&gt;&amp;".
     */
    static String escape(String text) {
        return clean(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Returns a path relative to root, such as "art/clan.png", or "" when no matching art file
     * exists. A known menu title wins first; then the material, with dye and paper substitutions;
     * then a whitelist check; and finally a file-existence check.
     */
    static String icon(Card card, Path root) {
        String name = card.title.toLowerCase(Locale.ROOT);
        // Lower-cased titles of known menu entries map to a named artwork, which is tried before
        // the card's material.
        String semantic = switch (name) {
            case "clan", "your clan" -> "clan";
            case "company", "your companies" -> "company";
            case "pol", "your political offices" -> "politics";
            case "your house" -> "house";
            case "your mentat" -> "mentat";
            case "exchange" -> "exchange";
            case "mission journal", "missions & turn-ins" -> "quests";
            case "spacing guild" -> "travel";
            default -> "";
        };
        // If the named artwork file is missing, the lookup falls through to the material instead
        // of failing.
        if (!semantic.isEmpty() && Files.isRegularFile(root.resolve("art/" + semantic + ".png"))) {
            return "art/" + semantic + ".png";
        }
        String material = card.material;
        // Dye markers that are not compact quantity controls share the quest artwork.
        if (Set.of("light_blue_dye", "lime_dye").contains(material) && !compactControl(card)) {
            material = "quests";
        }
        // Plain paper with no quality takes its art from keywords in the title, tested in order,
        // so "clan company" resolves to "clan". A title with no matching keyword gets
        // "filled_map".
        if (material.equals("paper") && card.quality.isBlank()) {
            material = name.contains("home block") || name.contains("homeblock") ? "lodestone"
                    : name.contains("clan") ? "clan"
                    : name.contains("company") || name.contains("organisation") ? "company"
                    : name.contains("quest") || name.contains("mission") ? "quests"
                    : name.startsWith("quantity") ? "chest" : name.contains("office") || name.contains("politic")
                    ? "politics" : "filled_map";
        }
        // Only lowercase letters, digits and underscores, 1 to 70 characters, may form the file
        // name, so slashes, dots and uppercase names never reach resolve and return "".
        if (!material.matches("[a-z0-9_]{1,70}")) return "";
        String relative = "art/" + material + ".png";
        // Returns the path only when it names an existing regular file under root.
        return Files.isRegularFile(root.resolve(relative)) ? relative : "";
    }


    /**
     * Picks the short tag shown under a shelf card. The first lore line containing a number
     * followed by "DM" gives just that match: "Price: 1,250 DM" yields "1,250 DM". Failing that,
     * the first line mentioning progress, claimed, XP or complete (in any case) is used, cut to 32
     * characters plus "…" when longer than 35. Otherwise the tag is "× n" when amount exceeds 1,
     * then "View →" for action cards, else "Details".
     */
    static String fact(Card c) {
        for (String line : c.lore) {
            Matcher m = Pattern.compile("[0-9][0-9,.]*\\s*DM").matcher(line);
            if (m.find()) return m.group();
        }
        for (String line : c.lore) {
            if (line.matches("(?i).*(progress|claimed|in progress|XP|complete).*"))
                return line.length() > 35 ? line.substring(0, 32) + "…" : line;
        }
        return c.amount > 1 ? "× " + c.amount : c.action ? "View →" : "Details";
    }

    /**
     * selected is the slot whose card fills the detail panel; the other parameters go straight
     * into the page.
     */
    static String html(String title, String description, String player, List<Card> cards, int selected, Path root) {
        // Exact, case-sensitive comparison; a title differing only in case gets the shelf layout.
        if (title.equals("War Muster Room")) return warMusterRoom(description, player, cards, root);
        // Each prefix ends with " · ", the separator roleplay splits on to extract the contact's
        // name.
        if (title.startsWith("NPC dashboard · ") || title.startsWith("NPC turn-in · ")
                || title.startsWith("NPC next quest · ")
                || title.startsWith("NPC dashboard decision · ")
                || title.startsWith("NPC turn-in decision · ")
                || title.startsWith("NPC next quest decision · ")) {
            return roleplay(title, description, cards, root);
        }
        // Uses the slot of the first action card titled "Back" or starting with "back to ". With
        // no such card it is -3, the Home slot, so the Back button then behaves like Home.
        int back = cards.stream()
                .filter(card -> card.action && (card.title.equalsIgnoreCase("Back")
                        || card.title.toLowerCase(Locale.ROOT).startsWith("back to ")))
                .mapToInt(Card::slot).findFirst().orElse(-3);
        // Quantity controls are moved out of cards, so they appear only as quick buttons and can
        // never become the detail card or a shelf item.
        List<Card> controls = cards.stream().filter(MenuDocument::compactControl).toList();
        cards = cards.stream().filter(card -> !compactControl(card)).toList();
        String lower = title.toLowerCase(Locale.ROOT);
        // The theme only becomes the body class and picks the board label further down.
        String theme = lower.contains("quest") || lower.contains("mission") || lower.contains("research") || lower.contains("gurney") ? "quest" : "realm";
        // Prefers the card at selected, then the first remaining card, and is null only when no
        // cards are left.
        Card detail = cards.stream().filter(c -> c.slot == selected).findFirst().orElse(cards.isEmpty() ? null : cards.get(0));
        StringBuilder b = new StringBuilder("<!doctype html><html><head><meta charset=\"utf-8\"><title>WelveLio</title><style>")
                .append(CSS)
                .append(CONTROL_CSS)
                .append("</style></head><body class=\"").append(theme).append("\">")
                .append("<div class=\"awning\"></div><header><img class=\"logo\" src=\"art/logo.png\"><div class=\"heading\"><small>CHOAM · IMPERIAL SERVICES</small><h1>")
                .append(escape(title)).append("</h1></div><span class=\"viewer\">").append(escape(player))
                .append("</span><nav class=\"menu-nav\"><button data-slot=\"-3\">⌂ Home</button><button data-slot=\"")
                .append(back).append("\">← Back</button></nav><button class=\"close\" data-slot=\"-1\">×</button></header>")
                .append("<main><aside class=\"").append(detail != null && detail.material.equals("light_blue_dye") ? "ingame" : "").append("\">");
        // icon is resolved again per card below, so the detail card's art is looked up twice.
        if (detail != null) {
            String image = icon(detail, root);
            b.append("<div class=\"stage\">");
            if (!image.isBlank()) {
                b.append("<img src=\"").append(image).append("\">");
            } else {
                b.append("<span>◇</span>");
            }
            b.append("</div><h2>").append(escape(detail.title)).append("</h2>");
            // Only these rarity keys are shown; limiting the raw value used as a class name to
            // them matches the colour rules in CSS. For example "very_rare" is labelled "VERY
            // RARE".
            if (Set.of("common", "uncommon", "rare", "very_rare", "legendary", "mythic", "relic").contains(detail.quality)) {
                b.append("<p class=\"quality ").append(detail.quality).append("\">")
                        .append(escape(detail.quality.replace('_', ' ').toUpperCase(Locale.ROOT))).append("</p>");
            }
            b.append("<div class=\"lore-box\">");
            for (String line : detail.lore) {
                // Lore lines reading STATS or ENCHANTMENTS, in any case, become section headings
                // instead of plain lore.
                b.append("<p class=\"")
                        .append(line.equalsIgnoreCase("STATS") || line.equalsIgnoreCase("ENCHANTMENTS") ? "section-title" : "lore")
                        .append("\">").append(escape(line)).append("</p>");
            }
            b.append("</div>");
            // Only action cards get the primary button, which repeats the card's slot in
            // data-slot.
            if (detail.action) b.append("<button class=\"primary\" data-slot=\"").append(detail.slot).append("\">")
                    .append(escape(detail.title)).append(" →</button>");
        } else {
            // Reached only when every card was a quick control or the list was empty.
            b.append("<h2>Your realm awaits</h2><p>No entries are available in this selection.</p>");
        }
        b.append("</aside><section class=\"shelves\">");
        // Tested on cleaned text, so a description made only of format codes or whitespace is
        // skipped. Newlines become <br> after escaping, so the inserted tags are not themselves
        // escaped.
        if (!clean(description).isBlank()) b.append("<p class=\"intro\">").append(escape(description).replace("\n", "<br>")).append("</p>");
        if (!controls.isEmpty()) {
            b.append("<div class=\"quick-controls\">");
            for (Card c : controls) {
                b.append("<button data-slot=\"").append(c.slot).append("\">")
                        .append(escape(c.title)).append("</button>");
            }
            b.append("</div>");
        }
        // Four cards per shelf; 10 cards give rows of 4, 4 and 2, and each row gets its own board
        // underneath.
        for (int i = 0; i < cards.size(); i += 4) {
            b.append("<div class=\"shelf\"><div class=\"goods\">");
            for (Card c : cards.subList(i, Math.min(i + 4, cards.size()))) {
                String image = icon(c, root);
                // Action cards send their slot through data-slot; others get data-pick. Checking c
                // == detail by identity works because detail was taken from this same filtered
                // list.
                b.append(c.action ? "<button data-slot=\"" : "<button data-pick=\"").append(c.slot).append("\" class=\"slot ")
                        .append(c == detail ? "selected" : "").append(c.material.equals("light_blue_dye") ? " ingame" : "").append("\"><span class=\"cubby\">");
                if (!image.isBlank()) b.append("<img src=\"").append(image).append("\">");
                else b.append("<span class=\"sigil\">◇</span>");
                b.append("</span><strong>").append(escape(c.title)).append("</strong><span class=\"tag\">")
                        .append(escape(fact(c))).append("</span></button>");
            }
            // Quest-themed pages share one board label; the others repeat the escaped page title.
            b.append("</div><div class=\"board\">").append(theme.equals("quest") ? "MISSIONS · YOUR JOURNEY CONTINUES" : "DUNE REALMS · " + escape(title)).append("</div></div>");
        }
        b.append("</section></main><footer><span>J.A.R.V.I.S. · Your realm, connected</span>"
                + "<span>Click to open · Scroll for more · Sneak to close</span></footer></body></html>");
        return b.toString();
    }

    /**
     * Lays out fixed inventory positions: slots 19–22 and 28–31 form the roster, 2 and 6 the
     * provinces, 34 the key, and 45, 47, 49 and 51 the footer buttons. If two cards share a slot,
     * the later card in the list replaces the earlier one in positions.
     */
    static String warMusterRoom(String description, String player, List<Card> cards, Path root) {
        Map<Integer, Card> positions = new HashMap<>();
        for (Card card : cards) positions.put(card.slot, card);
        // The player's team is the first card with a lore line exactly "Your team". The side is
        // red only when that card's title starts with "Red", so a missing card gives blue.
        Card own = cards.stream().filter(c -> c.lore.stream().anyMatch(l -> l.equals("Your team"))).findFirst().orElse(null);
        String side = own != null && own.title.startsWith("Red") ? "red" : "blue";
        StringBuilder b = new StringBuilder("<!doctype html><html><head><meta charset=\"utf-8\"><style>")
                .append(WAR_CSS).append("</style></head><body><div class=\"war-frame\">")
                .append("<header><img src=\"art/logo.png\"><div><small>J.A.R.V.I.S. · CLAN WAR</small><h1>WAR MUSTER ROOM</h1></div><span>")
                .append(escape(player)).append("</span><button class=\"close\" data-slot=\"-1\">×</button></header>")
                .append("<p class=\"brief\">").append(escape(description).replace("\n", " · ")).append("</p><main>")
                .append("<section class=\"roster ").append(side).append("\"><h2>").append(escape(own == null ? "YOUR TEAM" : own.title)).append("</h2><div class=\"slots\">");
        // Members are numbered by index in this array, not by slot, so gaps keep their numbers: if
        // slot 20 is absent, slot 21 is still labelled 3.
        int[] slots = {19, 20, 21, 22, 28, 29, 30, 31};
        for (int i = 0; i < slots.length; i++) {
            Card card = positions.get(slots[i]);
            if (card == null) continue;
            // Non-action members render as a div with no data-slot, so they cannot send a click.
            String tag = card.action ? "button" : "div";
            b.append('<').append(tag).append(" class=\"member ").append(card.title.startsWith("Empty slot") ? "empty" : "").append("\"");
            if (card.action) b.append(" data-slot=\"").append(card.slot).append("\"");
            b.append("><span class=\"number\">").append(i + 1).append("</span><span class=\"name\">")
                    .append(escape(card.title)).append("</span><span class=\"select\">").append(card.action ? "▾" : "◇").append("</span></").append(tag).append('>');
        }
        b.append("</div></section><section class=\"status\"><h2>PROVINCE &amp; ROSTER STATUS</h2><div class=\"provinces\">");
        // Province colour comes from each card's own title prefix, independent of the player's
        // side.
        for (int slot : new int[]{2, 6}) {
            Card c = positions.get(slot);
            if (c == null) continue;
            String color = c.title.startsWith("Red") ? "red" : "blue";
            b.append("<article class=\"province ").append(color).append("\"><span class=\"flag\">⚑</span><strong>")
                    .append(escape(c.title)).append("</strong>");
            for (String lore : c.lore) b.append("<p>").append(escape(lore)).append("</p>");
            b.append("</article>");
        }
        b.append("</div>");
        Card key = positions.get(34);
        if (key != null) {
            b.append("<div class=\"key\"><h3>TEAM ROSTER KEY</h3>");
            for (String line : key.lore) b.append("<p>").append(escape(line)).append("</p>");
            b.append("</div>");
        }
        b.append("</section></main><footer>");
        // Slot 49 gets the save style and 51 the launch style. Cards that are not actions get the
        // disabled class and no data-slot.
        for (int slot : new int[]{45, 47, 49, 51}) {
            Card c = positions.get(slot);
            if (c == null) continue;
            b.append("<button class=\"").append(slot == 49 ? "save " : slot == 51 ? "launch " : "")
                    .append(c.action ? "" : "disabled").append("\"");
            if (c.action) b.append(" data-slot=\"").append(c.slot).append("\"");
            b.append('>').append(escape(c.title)).append("</button>");
        }
        b.append("</footer><p class=\"notice\">Auto-launch 15 minutes after scheduled start · Sneak to close</p></div></body></html>");
        return b.toString();
    }

    /**
     * Builds the NPC dialogue page from the title mode, plus cards found by their material: an
     * avatar, a summary and a world image. The rest are listed as mission rows, records or
     * buttons.
     */
    static String roleplay(String title, String description, List<Card> cards, Path root) {
        // The split limit of 2 keeps names that contain " · " whole: "NPC turn-in · Old · Guard"
        // gives the name "Old · Guard".
        String[] parts = title.split(" · ", 2);
        String mode = parts[0];
        String name = parts.length == 2 ? parts[1] : "Quest contact";
        boolean decision = mode.contains("decision");
        boolean dashboard = mode.startsWith("NPC dashboard");
        boolean next = mode.startsWith("NPC next quest");
        // Only materials npc_avatar_0 to npc_avatar_7 count as the avatar. If it is missing, or
        // its art file is missing, npc_avatar_7.png is used when it exists.
        Card avatar = cards.stream().filter(card -> card.material.matches("npc_avatar_[0-7]")).findFirst().orElse(null);
        String portrait = avatar == null ? "" : icon(avatar, root);
        if (portrait.isEmpty() && Files.isRegularFile(root.resolve("art/npc_avatar_7.png"))) {
            portrait = "art/npc_avatar_7.png";
        }
        Card summary = cards.stream().filter(card -> card.material.equals("npc_summary")).findFirst().orElse(null);
        Card world = cards.stream().filter(card -> card.material.startsWith("npc_world_")).findFirst().orElse(null);
        // Decision modes read YOUR DECISIONS, DECISION RECORDED or REVIEW DECISION for dashboard,
        // next quest and turn-in. Otherwise a turn-in shows MISSION COMPLETE only when a card
        // titled "Claim verified reward" or "Next quest" is present.
        String heading = decision
                ? dashboard ? "YOUR DECISIONS" : next ? "DECISION RECORDED" : "REVIEW DECISION"
                : dashboard ? "YOUR MISSIONS" : next ? "YOUR NEXT MISSION"
                : cards.stream().anyMatch(card -> card.title.equals("Claim verified reward") || card.title.equals("Next quest"))
                ? "MISSION COMPLETE" : "MISSION TURN-IN";
        StringBuilder b = new StringBuilder("<!doctype html><html><head><meta charset=\"utf-8\"><title>WelveLio · Dialogue</title><style>")
                .append(ROLEPLAY_CSS).append("</style></head><body><div class=\"frame\"><aside class=\"portrait\">");
        if (!portrait.isEmpty()) b.append("<img class=\"avatar\" src=\"").append(portrait).append("\">");
        // The avatar card's title wins over the name parsed from the page title.
        b.append("<div class=\"nameplate\"><h2>").append(escape(avatar == null ? name : avatar.title)).append("</h2>");
        if (avatar != null) for (String line : avatar.lore) b.append("<p>").append(escape(line)).append("</p>");
        b.append("</div></aside><section class=\"content\"><header><span>━━</span><h1>").append(escape(heading)).append("</h1><span>━━</span></header>");
        if (summary != null) {
            b.append("<div class=\"summary\">");
            for (String line : summary.lore) {
                // The regex guarantees 1–3 digits after the 10-character "Progress: " prefix, so
                // parseInt cannot fail. The clamp turns "Progress: 250%" into a full 100% bar.
                if (line.matches("Progress: [0-9]{1,3}%")) {
                    int percent = Math.max(0, Math.min(100, Integer.parseInt(line.substring(10, line.length() - 1))));
                    b.append("<div class=\"bar\"><div style=\"width:").append(percent).append("%\"></div></div>");
                } else {
                    b.append("<p>").append(escape(line)).append("</p>");
                }
            }
            b.append("</div>");
        }
        // The description is shown as dialogue when present; otherwise the world artwork appears,
        // but never on the dashboard. Newlines are not converted here.
        if (!clean(description).isBlank()) {
            b.append("<p class=\"dialogue\">").append(escape(description)).append("</p>");
        } else if (world != null && !dashboard) {
            String art = icon(world, root);
            if (!art.isEmpty()) b.append("<img class=\"dialogue-art\" src=\"").append(art).append("\">");
        }
        // Adds the "AVAILABLE PATHS" heading once, just before the first eligible mission, so any
        // missions listed before it stay above the heading.
        boolean paths = false;
        // The avatar, summary and world cards are skipped by identity, since they are already
        // drawn elsewhere.
        for (Card c : cards) {
            if (c == avatar || c == summary || c == world) continue;
            // On the dashboard, action cards in slots 9–44 become mission rows, using their first
            // lore line as the subtitle.
            if (dashboard && c.action && c.slot >= 9 && c.slot < 45) {
                boolean available = c.lore.stream().anyMatch(l -> l.equals("Eligible to accept"));
                if (available && !paths) {
                    b.append("<h3 class=\"paths\">AVAILABLE PATHS</h3>");
                    paths = true;
                }
                b.append("<button class=\"mission\" data-slot=\"").append(c.slot).append("\"><strong>")
                        .append(escape(c.title)).append("</strong><span>")
                        .append(escape(c.lore.isEmpty() ? "" : c.lore.get(0))).append("</span></button>");
                continue;
            }
            // The remaining action cards are left for the second loop, so every button comes after
            // all records.
            if (c.action) continue;
            b.append("<article class=\"record\"><h3>").append(escape(c.title)).append("</h3>");
            for (String line : c.lore) b.append("<p>").append(escape(line)).append("</p>");
            b.append("</article>");
        }
        for (Card c : cards) {
            // Uses the same slot range as the mission rows, so no dashboard mission is drawn
            // twice.
            if (!c.action || dashboard && c.slot >= 9 && c.slot < 45) continue;
            String action = c.title.equals("Claim verified reward") ? "CLAIM & CONTINUE" : c.title;
            // Slot 31, "Accept" and "Confirm and execute" get the highlighted primary style; all
            // other actions are secondary.
            boolean primary = c.slot == 31 || c.title.equals("Accept") || c.title.equals("Confirm and execute");
            b.append("<button class=\"").append(primary ? "primary" : "secondary").append("\" data-slot=\"")
                    .append(c.slot).append("\">").append(escape(action)).append("</button>");
        }
        return b.append("</section><footer>SHIFT TO CLOSE</footer></div></body></html>").toString();
    }
}
