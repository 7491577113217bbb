/*
 * Lets this GUI code call a separately loaded companion plugin by reflection, without compiling
 * against that plugin's classes. The constructor looks up the plugin by name and resolves two
 * methods once, failing at construction if the plugin is absent, disabled or lacks them. Each
 * other wrapper looks up its target method by name and exact parameter types on every call. All
 * invocations pass through call, which rechecks that the plugin is enabled and rethrows the
 * target's own exception, so callers see the real failure. Results are cast to the type each
 * wrapper expects.
 */
package com.welvelio.gui;

import com.google.gson.JsonObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

final class HouseBridge {
    /**
     * Field initializers run before the constructor body, so this lookup has already happened when
     * the check below runs; it is null when no plugin of that name is loaded.
     */
    private final Plugin translator = Bukkit.getPluginManager().getPlugin("JarvisTranslator");
    /**
     * Cached handles for the two lookups done once at construction; every other wrapper resolves
     * its method per call.
     */
    private final Method house;
    private final Method world;

    HouseBridge() {
        if (translator == null || !translator.isEnabled()) {
            throw new IllegalStateException("JarvisTranslator is required");
        }
        try {
            // getMethod only matches public methods with exactly these parameter types, so
            // int.class here must match a primitive int parameter, not Integer; a mismatch throws
            // NoSuchMethodException, caught below as a ReflectiveOperationException.
            house = translator.getClass().getMethod(
                    "requestHouse", UUID.class, String.class, int.class, UUID.class);
            world = translator.getClass().getMethod("worldOnline", String.class);
        } catch (ReflectiveOperationException missing) {
            throw new IllegalStateException("Translator API unavailable", missing);
        }
    }
    /**
     * The enabled check is repeated on every call because the plugin can be disabled after this
     * bridge was built. Primitive arguments reach invoke boxed through the varargs array and are
     * unboxed by reflection. A target declared void comes back as null.
     */
    private Object call(Method method, Object... args) throws Exception {
        if (!translator.isEnabled()) throw new IllegalStateException("Translator unavailable");
        try {
            return method.invoke(translator, args);
        } catch (InvocationTargetException wrapped) {
            if (wrapped.getCause() instanceof Exception cause) {
                throw cause;
            }
            throw new IllegalStateException("Translator request failed");
        }
    }

    JsonObject request(UUID player, String faction, int version, UUID requestId) throws Exception {
        return (JsonObject) call(house, player, faction, version, requestId);
    }

    /**
     * getMethod runs while the argument list is evaluated, before call starts, so a missing method
     * surfaces as NoSuchMethodException even when the plugin is disabled. A present method on a
     * disabled plugin gives the IllegalStateException from call instead.
     */
    JsonObject quests(UUID player, JsonObject input) throws Exception {
        return (JsonObject) call(translator.getClass().getMethod(
                "requestQuests", UUID.class, JsonObject.class), player, input);
    }

    JsonObject decisions(UUID player, JsonObject input) throws Exception {
        return (JsonObject) call(translator.getClass().getMethod(
                "requestPoliticalDecisions", UUID.class, JsonObject.class), player, input);
    }

    JsonObject spice(UUID player, JsonObject input) throws Exception {
        return (JsonObject) call(translator.getClass().getMethod(
                "requestSpice", UUID.class, JsonObject.class), player, input);
    }

    /**
     * The result is read through Number, so any boxed numeric return works; a Long of 5 becomes 5,
     * and values beyond int range are narrowed by intValue. A null result makes this throw
     * NullPointerException.
     */
    int spiceCount(Player p) throws Exception {
        return ((Number) call(translator.getClass().getMethod(
                "spiceCount", Player.class), p)).intValue();
    }

    /**
     * The second argument type selects the two-parameter overload of the same method name.
     */
    int spiceCount(Player p, String channel) throws Exception {
        return ((Number) call(translator.getClass().getMethod(
                "spiceCount", Player.class, String.class), p, channel)).intValue();
    }

    void sellSpice(Player p, JsonObject permit) throws Exception {
        call(translator.getClass().getMethod("sellSpice", Player.class, JsonObject.class), p, permit);
    }
    /**
     * The cast is unchecked, so the element type is only checked when a caller reads an element.
     */
    List<UUID> spiceReceipts(Player p) throws Exception {
        return (List<UUID>) call(translator.getClass().getMethod("spiceReceipts", Player.class), p);
    }
    void refreshKits(Player player) throws Exception {
        call(translator.getClass().getMethod("refreshKits", Player.class), player);
    }
    UUID refinerNpc(Player player) throws Exception {
        return (UUID) call(translator.getClass().getMethod("refinerNpc", Player.class), player);
    }

    void refineSpice(Player player, JsonObject permit) throws Exception {
        call(translator.getClass().getMethod("refineSpice", Player.class, JsonObject.class), player, permit);
    }

    UUID starterNpc(Player player) throws Exception {
        return (UUID) call(translator.getClass().getMethod("starterNpc", Player.class), player);
    }

    UUID questCharacterNpc(Player player, String role) throws Exception {
        return (UUID) call(translator.getClass().getMethod(
                "questCharacterNpc", Player.class, String.class), player, role);
    }

    void research(Player p, JsonObject permit) throws Exception {
        call(translator.getClass().getMethod("research", Player.class, JsonObject.class), p, permit);
    }

    JsonObject refitSnapshot(Player p) throws Exception {
        return (JsonObject) call(translator.getClass().getMethod("refitSnapshot", Player.class), p);
    }

    /**
     * Only a Boolean.TRUE result gives true; false, null or a non-Boolean value all give false.
     */
    boolean refitEquipment(Player p, JsonObject permit) throws Exception {
        return Boolean.TRUE.equals(call(translator.getClass().getMethod(
                "refitEquipment", Player.class, JsonObject.class), p, permit));
    }

    void starterKit(Player player, JsonObject permit) throws Exception {
        call(translator.getClass().getMethod("starterKit", Player.class, JsonObject.class), player, permit);
    }

    void husbandryTurnin(Player player, JsonObject permit) throws Exception {
        call(translator.getClass().getMethod("husbandryTurnin", Player.class, JsonObject.class), player, permit);
    }

    void polSupplyTurnin(Player player, JsonObject permit) throws Exception {
        call(translator.getClass().getMethod("polSupplyTurnin", Player.class, JsonObject.class), player, permit);
    }
    void polCargo(Player player, JsonObject permit) throws Exception {
        call(translator.getClass().getMethod("polCargo", Player.class, JsonObject.class), player, permit);
    }
    void houseMentorIntroduction(Player player, String role) throws Exception {
        call(translator.getClass().getMethod("houseMentorIntroduction", Player.class, String.class), player, role);
    }

    void smugglerIntroduction(Player player) throws Exception {
        call(translator.getClass().getMethod("smugglerIntroduction", Player.class), player);
    }

    void citizenIntroduction(Player player) throws Exception {
        call(translator.getClass().getMethod("citizenIntroduction", Player.class), player);
    }
    /**
     * The revision is passed as a primitive int and must match an int parameter on the target.
     */
    JsonObject itemPreview(UUID player, UUID id, int revision) throws Exception {
        return (JsonObject) call(translator.getClass().getMethod(
                "requestItemPreview", UUID.class, UUID.class, int.class), player, id, revision);
    }
    /**
     * The boolean flag is forwarded unchanged; callers decide whether panels are wanted.
     */
    ItemStack buildItemPreview(Player player, JsonObject data, boolean panels) throws Exception {
        return (ItemStack) call(translator.getClass().getMethod(
                "buildItemPreview", Player.class, JsonObject.class, boolean.class), player, data, panels);
    }
    JsonObject exchange(UUID player, JsonObject input) throws Exception {
        return (JsonObject) call(translator.getClass().getMethod(
                "requestExchange", UUID.class, JsonObject.class), player, input);
    }
    ItemStack exchangeIcon(JsonObject row) throws Exception {
        return (ItemStack) call(translator.getClass().getMethod("exchangeIcon", JsonObject.class), row);
    }
    /**
     * All seven parameter types must match exactly, including primitive int and long for slot,
     * amount and price. The result is read through Number and widened or narrowed to long.
     */
    long exchangePublish(Player p, JsonObject permit, UUID request, ItemStack expected, int slot,
            int amount, long price) throws Exception {
        return ((Number) call(translator.getClass().getMethod("exchangePublish", Player.class,
                JsonObject.class, UUID.class, ItemStack.class, int.class, int.class, long.class),
                p, permit, request, expected, slot, amount, price)).longValue();
    }
    /**
     * The result is read through Number and narrowed to int, like spiceCount.
     */
    int exchangeCancel(Player p, JsonObject permit, UUID request, long id) throws Exception {
        return ((Number) call(translator.getClass().getMethod("exchangeCancel",
                Player.class, JsonObject.class, UUID.class, long.class),
                p, permit, request, id)).intValue();
    }
    int exchangeDeliver(Player p) throws Exception {
        return ((Number) call(translator.getClass().getMethod(
                "exchangeDeliver", Player.class), p)).intValue();
    }
    JsonObject guild(UUID player, JsonObject input) throws Exception {
        return (JsonObject) call(translator.getClass().getMethod(
                "requestGuild", UUID.class, JsonObject.class), player, input);
    }
    void returnSmuggler(Player player) throws Exception {
        call(translator.getClass().getMethod("returnSmuggler", Player.class), player);
    }
    void dispatchGuild(Player player, JsonObject ticket) throws Exception {
        call(translator.getClass().getMethod("dispatchGuild", Player.class, JsonObject.class), player, ticket);
    }
    void returnGuild(Player player) throws Exception {
        call(translator.getClass().getMethod("returnGuild", Player.class), player);
    }
    /**
     * Uses the handle cached at construction. As with refitEquipment, only Boolean.TRUE counts as
     * online.
     */
    boolean worldOnline(String name) throws Exception {
        return Boolean.TRUE.equals(call(world, name));
    }
    JsonObject organisations(UUID player) throws Exception {
        return (JsonObject) call(translator.getClass().getMethod("requestOrganisations", UUID.class), player);
    }
    JsonObject warMuster(UUID player, JsonObject input) throws Exception {
        return (JsonObject) call(translator.getClass().getMethod(
                "requestWarMuster", UUID.class, JsonObject.class), player, input);
    }
    JsonObject warReport(UUID player) throws Exception {
        return (JsonObject) call(translator.getClass().getMethod("warReport", UUID.class), player);
    }
    ItemStack menuItem(Player player) throws Exception {
        return (ItemStack) call(translator.getClass().getMethod("menuItem", Player.class), player);
    }
    void addedItem(Player player, ItemStack item, int slot) throws Exception {
        call(translator.getClass().getMethod("announceItemInventory",
                Player.class, ItemStack.class, int.class), player, item, slot);
    }
    /**
     * The target receives a fresh single ItemStack of the given material, followed by kind, title,
     * a fixed notice line, the facts map, a fixed footer line and a null final argument, in that
     * order. The declared parameter type must be Map itself for getMethod to match.
     */
    ItemStack lorePreview(String kind, Material material, String title,
            Map<String, String> facts) throws Exception {
        return (ItemStack) call(translator.getClass().getMethod(
                "formatItemLore", ItemStack.class, String.class, String.class,
                String.class, Map.class, String.class, String.class),
                new ItemStack(material), kind, title,
                "Design preview. Not a redeemable instrument.", facts,
                "Issued values come from its JARVIS key.", null);
    }
    /**
     * The future is returned as the target built it, with an unchecked cast. It completes on
     * whatever thread the target completes it.
     */
    CompletableFuture<JsonObject> action(Player player, JsonObject input) throws Exception {
        return (CompletableFuture<JsonObject>) call(translator.getClass().getMethod(
                "organisationAction", Player.class, JsonObject.class), player, input);
    }
}
