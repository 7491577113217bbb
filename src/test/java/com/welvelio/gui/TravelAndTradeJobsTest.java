/*
 * Drives the travel, spice and Exchange menus through console lines as a player would, then checks
 * both the printed lines and the bank balance that the JarvisTranslator plugin reports. Every test
 * expects a newly joined player to hold 2500.00 DM, so each asserted balance is that sum plus or
 * minus the trades the test makes. Some steps go around the menus, calling the plugin directly or
 * running console lines without settling between them, to reach states a click alone can't, such
 * as an unsettled payment or a lost reply.
 */
package com.welvelio.gui;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import standin.Console;
import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Jobs 6 to 8: Spacing Guild travel, the spice buyers and the Exchange, and the rules of their sales. */
class TravelAndTradeJobsTest extends ServerTest {

    /**
     * Reads the balance from the plugin's house request as text, so assertions compare exact
     * two-decimal strings such as "2495.50" rather than numbers.
     */
    String bank(String player) throws Exception {
        return jarvis().requestHouse(StandInServer.uuid(player), null, 0, null).getAsJsonObject("briefing").getAsJsonObject("bank").get("balance").getAsString();
    }

    @Test void spacingGuildTravel() throws Exception {
        // House Atreides, its Mentat's introduction and the starter kit, as a player does them.
        play("join Alice", "Alice /house", "click Alice 10", "click Alice 53", "tick 80", "npc Alice Thufir", "click Alice 31", "Alice /start", "click Alice 0", "click Alice 33");
        line(play("show Alice"), "boss bar: Spacing Guild ·");
        // Each destination line pairs its fare or "Unavailable" with an item type, ENDER_PEARL for
        // the bookable ones and GRAY_DYE for Giedermark.
        List<String> quote = play("Alice /guildtravel");
        line(quote, "screen: Spacing Guild · Imperial passage");
        line(quote, "Kaladam | Guild fare: 12.50 DM", "ENDER_PEARL");
        line(quote, "Arrakduin | Guild fare: 12.50 DM", "ENDER_PEARL");
        line(quote, "Giedermark | Unavailable", "GRAY_DYE");
        line(play("click Alice 53"), "Passage booked to Kaladam. Fare 12.50 DM is reserved at boarding");
        line(play("Alice /drgui travel"), "53: Review booked passage");
        line(play("Alice /guildtravel cancel"), "Guild passage cancelled. No fare was charged.");
        line(play("Alice /guildtravel cancel"), "You have no pending Guild booking.");
        // Booking only reserves the fare and cancelling charged nothing, so the balance is still
        // the starting 2500.00.
        assertEquals("2500.00", bank("Alice"));
        // Moving to the caladan world and then asking for /server is expected to send the player
        // back, checked both by message and by world name.
        line(play("world Alice caladan", "Alice /server"), "The Guild returned you to the lobby.");
        assertEquals("guild_lobby", server.player("Alice").getWorld().getName());
    }

    @Test void spiceBuyers() throws Exception {
        play("join Alice");
        // Outside Arrakis the command refuses; the next line moves the player there with the items
        // the buyers count.
        line(play("Alice /spice"), "Spice buyers are available on Arrakis only.");
        play("world Alice arrakis", "give Alice orange_dye 10", "give Alice orange_concrete 1");
        // Ten orange dye and one orange concrete are expected to count as 19 raw-spice units.
        line(play("Alice /spice"), "4: Melange Spice | 19 raw-spice units");
        line(play("click Alice 11"), "13: Sell 19 spice");
        // 42.75 DM for 19 units is 2.25 DM each; afterwards no ORANGE item is left and the bank
        // reads 2500.00 + 42.75 = 2542.75.
        line(play("click Alice 15"), "Sold 19 Melange Spice. P&O paid 42.75 DM to your bank account.");
        none(play("show Alice"), "ORANGE");
        assertEquals("2542.75", bank("Alice"));
    }

    @Test void spiceSalesStopOnChangeOrRefusalAndPendingPaymentsAreCollected() throws Exception {
        play("join Alice arrakis", "give Alice orange_dye 4");
        play("Alice /spice", "click Alice 11", "give Alice orange_dye 1");
        // The sale was reviewed for 4 units and one more dye arrived before confirming, so
        // confirming stops and the review now offers 5.
        List<String> changed = play("click Alice 15");
        line(changed, "Your spice inventory changed. Review the sale again.");
        line(changed, "13: Sell 5 spice");
        // The service's own refusal reaches the player as it is.
        play("close Alice", "give Alice orange_dye 2 jarvis:item=contraband_spice");
        line(play("Alice /sellall smuggler"), "Esmar Tuek buys only from smugglers he has met");
        // A sale applied whose payment was never settled is paid by "Collect pending payments".
        JsonObject permit = jarvis().requestSpice(StandInServer.uuid("Alice"), JsonParser.parseString(
                "{action: prepare, requestId: '" + UUID.randomUUID() + "', channel: guild, amount: 5, confirmed: true}").getAsJsonObject());
        // The permit is applied without its payment being settled, so the balance below stays
        // 2500.00.
        jarvis().sellSpice(server.player("Alice"), permit);
        assertEquals("2500.00", bank("Alice"));
        play("Alice /spice", "click Alice 26");
        // Slot 26 collects that payment: 5 units at the 2.25 DM each seen in spiceBuyers give
        // 11.25, so 2500.00 + 11.25 = 2511.25.
        assertEquals("2511.25", bank("Alice"));
    }

    @Test void exchange() throws Exception {
        play("join Alice");
        line(play("Alice /exchange"), "10: Stillsuit Filter |   / Seller: Tuek Freight Factor / 24 available · 4.50 DM each");
        line(play("click Alice 10"), "49: Buy · 4.50 DM");
        List<String> bought = play("click Alice 49");
        line(bought, "Purchase confirmed: 4.50 DM.");
        line(bought, "J.A.R.V.I.S. delivered 1 purchased items.");
        line(play("show Alice"), "inventory 0: Stillsuit Filter | IRON_INGOT");
        // One filter at 4.50 DM: 2500.00 − 4.50 = 2495.50.
        assertEquals("2495.50", bank("Alice"));
        play("click Alice 49", "click Alice 40", "click Alice 53");
        // A price of 0 is below the allowed 0.01, so the prompt states its range; 12.50 is then
        // accepted.
        line(play("Alice 0"), "Enter a price from 0.01 to 1000000.00");
        line(play("Alice 12.50"), "40: Price: 12.50 DM");
        List<String> listed = play("click Alice 49");
        line(listed, "Listing published.");
        line(listed, "10: Stillsuit Filter |   / Seller: Alice / 1 available · 12.50 DM each");
        // Publishing moves the single filter out of inventory slot 0 into the listing, so that
        // slot must now be empty.
        none(play("show Alice"), "inventory 0:");
        play("click Alice 10");
        line(play("click Alice 49"), "Listing withdrawn. Returned 1 items.");
        line(play("show Alice"), "inventory 0: Stillsuit Filter");
        // The same menu opened through /drgui also leads from slot 4 to the Kits screen.
        line(play("Alice /drgui exchange", "click Alice 4"), "screen: Exchange · Kits");
    }

    @Test void purchaseRetryKeepsItsReference() throws Exception {
        play("join Alice", "Alice /exchange", "click Alice 10");
        // The purchase is applied, but its reply is lost as the player leaves.
        Console.run(server, "click Alice 49"); Console.run(server, "quit Alice"); server.settle();
        // The balance already shows the 4.50 DM charge although the player never saw the reply.
        assertEquals("2495.50", bank("Alice"));
        List<String> back = play("join Alice", "Alice /exchange");
        line(back, "screen: Exchange · Confirm purchase");
        line(back, "49: Retry purchase · 4.50 DM");
        line(play("click Alice 49"), "Purchase confirmed: 4.50 DM.");
        // Retrying keeps the purchase's reference, so it confirms the first purchase instead of
        // charging again: the balance stays 2495.50 and only inventory slot 0 holds an item.
        assertEquals("2495.50", bank("Alice"));
        line(play("show Alice"), "inventory 0: Stillsuit Filter | IRON_INGOT");
        none(play("show Alice"), "inventory 1:");
    }
}
