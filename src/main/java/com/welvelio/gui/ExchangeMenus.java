/*
 * Builds the chest and form menus for a player exchange: browsing listings and kits, listing a
 * held item, setting its price, buying, withdrawing, and delivering paid items. Each screen is a
 * fresh Panel whose buttons map slots to Runnables, and the same buttons also feed a Bedrock form.
 * Every server action goes through request(), which sends one JSON call per player off the main
 * thread and returns the reply to the main thread. A timer, join events and menu opens all call
 * deliver() to hand over queued purchases, and close() abandons chat prompts and closes any open
 * panels.
 */
package com.welvelio.gui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.conversations.Conversation;
import org.bukkit.conversations.ConversationContext;
import org.bukkit.conversations.ConversationFactory;
import org.bukkit.conversations.Prompt;
import org.bukkit.conversations.ValidatingPrompt;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Registers itself as a listener in the constructor, so one instance serves all players; close()
 * must run on shutdown to abandon prompts and close panels.
 */
final class ExchangeMenus implements Listener, AutoCloseable {
    /**
     * Immutable sell draft. It holds a clone of the held stack, the hotbar slot it came from, the
     * amount to list and the price per item in hundredths. For example, price 250 shows as 2.50.
     */
    private record Draft(ItemStack item, int slot, int amount, long price) {
        /**
         * Each adjustment returns a new Draft, so a button's lambda always keeps the draft it was
         * built with.
         */
        Draft quantity(int n) { return new Draft(item, slot, n, price); }
        Draft price(long n) { return new Draft(item, slot, amount, n); }
    }
    /**
     * A pending purchase. The request UUID is the reference the server sees for this confirmation.
     */
    private record Purchase(JsonObject row, int amount, UUID request) {
        /**
         * Changing the quantity makes a fresh request UUID, so a new amount never reuses an old
         * reference.
         */
        Purchase quantity(int n) { return new Purchase(row, n, UUID.randomUUID()); }
    }
    /**
     * The InventoryHolder is how click() and drag() recognise exchange menus and find their
     * actions.
     */
    private static final class Panel implements InventoryHolder {
        /**
         * Owner and world are fixed when the panel is built. click() ignores anyone else, and also
         * ignores the owner once they are in another world. actions maps raw top-inventory slots
         * to handlers.
         */
        final UUID owner, world; final GuiSession gate; final Map<Integer, Runnable> actions = new HashMap<>();
        /**
         * choices mirrors each button for the Bedrock form path, in the order the buttons were
         * added.
         */
        final List<BedrockForms.Choice> choices = new ArrayList<>(); final Inventory inventory;
        /**
         * description is only passed to the form and MCGUIMenus views. Screens overwrite it with
         * their own summary.
         */
        final String title; final boolean artwork; String description = "Central bank · J.A.R.V.I.S. Exchange";
        Panel(Player p, String title, boolean artwork, int screen) {
            owner = p.getUniqueId(); world = p.getWorld().getUID(); gate = new GuiSession(owner); this.title = title; this.artwork = artwork;
            // 54 slots, a six-row chest. With artwork the title is a background string from
            // ExchangeArtwork in the welvelio:exchange font; otherwise it is the plain gold title.
            inventory = Bukkit.createInventory(this, 54, artwork ? Component.text(ExchangeArtwork.background(screen), NamedTextColor.WHITE).font(Key.key("welvelio", "exchange")) : Component.text(title, NamedTextColor.GOLD));
        }
        @Override public Inventory getInventory() { return inventory; }
    }
    /**
     * back reopens the caller's main menu. The artwork predicate decides per player whether the
     * custom-font background is used.
     */
    private final JavaPlugin plugin; private final HouseBridge bridge; private final Consumer<Player> back; private final Predicate<Player> artwork;
    /**
     * pending holds one token per player with a request in flight. delivering blocks overlapping
     * delivery checks. retries keeps a purchase whose outcome is unknown, so it can be resent with
     * the same reference.
     */
    private final Map<UUID, UUID> pending = new HashMap<>(); private final Set<UUID> delivering = new HashSet<>(); private final Map<UUID, Purchase> retries = new HashMap<>();
    /**
     * Open chat price prompts by player. Entries are removed on quit, on world change, or when the
     * prompt ends.
     */
    private final ConcurrentMap<UUID, Conversation> priceInputs = new ConcurrentHashMap<>();
    ExchangeMenus(JavaPlugin plugin, HouseBridge bridge, Consumer<Player> back, Predicate<Player> artwork) {
        this.plugin = plugin; this.bridge = bridge; this.back = back; this.artwork = artwork;
        // Listening must start before any panel is shown, or clicks would move items freely.
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // First silent delivery sweep after 80 ticks, then one every 1200 ticks, for every online
        // player.
        Bukkit.getScheduler().runTaskTimer(plugin, () -> Bukkit.getOnlinePlayers().forEach(p -> deliver(p, false)), 80L, 1200L);
    }
    /**
     * A stored retry takes priority. Reopening the exchange returns to that same confirmation
     * instead of the listing page.
     */
    void open(Player p) { deliver(p, false); Purchase retry = retries.get(p.getUniqueId()); if (retry != null) purchase(p, retry); else list(p, false, 0); }
    void openKits(Player p) { deliver(p, false); kits(p, 0); }
    /**
     * Treats the value as hundredths. For example, 12345 gives "123.45 DM" and 5 gives "0.05 DM".
     */
    private static String money(long v) { return BigDecimal.valueOf(v, 2).toPlainString() + " DM"; }
    /**
     * Parsing and range checks are left to ExchangePrice; callers catch IllegalArgumentException
     * for bad input.
     */
    static long price(String value) { return ExchangePrice.parse(value); }
    /**
     * The name is gold and each lore string becomes one gray line. Passing " " as name gives a
     * blank filler item.
     */
    private static ItemStack icon(Material m, String name, String... lore) { ItemStack s = new ItemStack(m); ItemMeta meta=s.getItemMeta(); meta.displayName(Component.text(name, NamedTextColor.GOLD)); meta.lore(java.util.Arrays.stream(lore).map(value -> Component.text(value, NamedTextColor.GRAY)).toList()); s.setItemMeta(meta); return s; }
    /**
     * Picks the artwork background from the title suffix. For example, "Exchange · Confirm
     * purchase" gives 3, while titles such as "Exchange · Kits" or "Exchange · Price" fall through
     * to 0.
     */
    private Panel panel(Player p, String title) { int screen = title.endsWith("Your listings") ? 1 : title.endsWith("Add item") ? 2 : title.endsWith("Confirm purchase") ? 3 : title.endsWith("Withdraw listing") ? 4 : 0;
        // Artwork is skipped for Bedrock players. Without artwork all 54 slots get green panes
        // first, and buttons later overwrite the panes in their slots.
        Panel s = new Panel(p, title, artwork.test(p) && !BedrockForms.isBedrock(p), screen); if (s.artwork) return s; ItemStack pane = icon(Material.GREEN_STAINED_GLASS_PANE, " "); for(int i=0;i<54;i++) s.inventory.setItem(i,pane); return s; }
    /**
     * Registers the button in three places: the visible item, the click action, and the form
     * choice.
     */
    private void button(Panel s, int slot, Material m, String name, String desc, Runnable action) { s.inventory.setItem(slot, icon(m,name,desc)); s.actions.put(slot,action); s.choices.add(new BedrockForms.Choice(name,desc,action)); }
    /**
     * Bedrock players get a form and the gate is expired at once. Otherwise MCGUIMenus may take
     * over. If it does not, the chest opens and its gate expires after 2400 ticks.
     */
    private void show(Player p, Panel s) { if (BedrockForms.isBedrock(p)) { s.gate.expire(); BedrockForms.show(plugin,p,s.title,s.description,s.choices); } else { if (MCGUIMenus.show(p,s.title,s.description,s.inventory,s.actions,s.gate)) return; p.openInventory(s.inventory); Bukkit.getScheduler().runTaskLater(plugin,s.gate::expire,2400); } }
    /**
     * Only one request per player runs at a time; a second one gets a busy message. The bridge
     * call runs async, then results return to the main thread. There, a token mismatch (after quit
     * cleared pending, or a newer request) drops the reply. A player who is offline or has moved
     * world gets nothing. A null reply means an exception. A reply with rejectedStatus is a
     * definite refusal, so a stored buy retry is dropped. Plain failures keep it for resending.
     */
    private void request(Player p, JsonObject input, Consumer<JsonObject> success, Consumer<String> failure) { UUID id=p.getUniqueId(), world=p.getWorld().getUID(); if(pending.containsKey(id)){p.sendMessage("J.A.R.V.I.S. is processing your Exchange action.");return;} UUID token=UUID.randomUUID(); pending.put(id,token); p.closeInventory(); Bukkit.getScheduler().runTaskAsynchronously(plugin,()->{JsonObject result=null;String error=null;try{result=bridge.exchange(id,input);}catch(Exception e){error=e.getMessage();}JsonObject response=result;String message=error; if(!plugin.isEnabled()) return; Bukkit.getScheduler().runTask(plugin,()->{ if(!token.equals(pending.get(id))) return; pending.remove(id); if(!p.isOnline() || !world.equals(p.getWorld().getUID())) return; if(response==null) failure.accept(message==null?"The Exchange is temporarily unavailable.":message); else if(response.has("rejectedStatus")) { if(Set.of("buy","buy_kit").contains(input.get("action").getAsString())) retries.remove(id); failure.accept(response.has("message")?response.get("message").getAsString():"The Exchange rejected this action."); } else success.accept(response); });}); }
    /**
     * The default failure handler just shows the error text to the player.
     */
    private void request(Player p, JsonObject input, Consumer<JsonObject> done) { request(p,input,done,p::sendMessage); }
    /**
     * Every exchange call starts as a JSON object with an "action" field.
     */
    private JsonObject action(String action) { JsonObject q=new JsonObject(); q.addProperty("action",action); return q; }
    /**
     * Lays out up to six listings per row from slot 10. For example, index 5 goes to slot 15,
     * index 6 to 19 and index 13 to 28. Clicking your own listing opens withdraw; any other
     * listing starts a one-item purchase with a new reference. A row the bridge cannot render
     * becomes a barrier with no action. The Previous, Next and collect buttons reload the same
     * view and page.
     */
    private void list(Player p, boolean mine, int page) { JsonObject q=action("read"); q.addProperty("mine", mine); q.addProperty("page", page); request(p,q,data->{ Panel s=panel(p,mine?"Exchange · Your listings":"Exchange · Buy"); button(s,1,Material.EMERALD,"Buy","Browse all available items",()->list(p,false,0)); button(s,4,Material.NETHERITE_CHESTPLATE,"Kits","Published organisation stillsuit kits",()->kits(p,0)); button(s,7,Material.CHEST,"Sell","Your listings and add held item",()->list(p,true,0)); int i=0; for(JsonElement e:data.getAsJsonArray("listings")){JsonObject row=e.getAsJsonObject(); int slot=10+i/6*9+i%6; i++; try{ItemStack display=bridge.exchangeIcon(row); ItemMeta meta=display.getItemMeta(); List<Component> lore=new ArrayList<>(meta.hasLore()?meta.lore():List.of()); lore.add(Component.text(" ")); lore.add(Component.text("Seller: "+row.get("seller").getAsString(),NamedTextColor.GRAY)); lore.add(Component.text(row.get("quantity").getAsInt()+" available · "+money(row.get("priceMinor").getAsLong())+" each",NamedTextColor.GOLD)); meta.lore(lore); display.setItemMeta(meta); s.inventory.setItem(slot,display); Runnable act=()->{ if(row.get("sellerUuid").getAsString().equals(p.getUniqueId().toString())) withdraw(p,row); else purchase(p,new Purchase(row,1,UUID.randomUUID())); }; s.actions.put(slot,act); s.choices.add(new BedrockForms.Choice(row.get("title").getAsString(), money(row.get("priceMinor").getAsLong())+" · "+row.get("quantity").getAsInt()+" available",act)); }catch(Exception bad){s.inventory.setItem(slot,icon(Material.BARRIER,"Unsupported item","This version cannot display the stored item."));}} if(i==0)s.inventory.setItem(22,icon(Material.PAPER,"No listings",mine?"Hold an item and choose Add held item.":"Check again after players publish goods.")); if(page>0)button(s,45,Material.ARROW,"Previous","Page "+page,()->list(p,mine,page-1)); if(data.get("hasNext").getAsBoolean())button(s,53,Material.ARROW,"Next","More listings",()->list(p,mine,page+1)); button(s,48,Material.BOOK,"Imperial Codex","Return to your services",()->back.accept(p)); button(s,49,Material.HOPPER,"Add held item","List an item from your main hand",()->draft(p)); button(s,50,Material.CHEST_MINECART,"Collect purchases","Deliver paid items waiting for inventory space",()->{deliver(p,true);list(p,mine,page);}); show(p,s); }); }
    /**
     * Clones the stack so later hand changes do not alter the draft. The start amount is capped at
     * 64 and the price starts at 100, shown as 1.00.
     */
    private void draft(Player p) { ItemStack held=p.getInventory().getItemInMainHand(); if(held.isEmpty()){p.sendMessage("Hold the item you want to sell first.");return;} sell(p,new Draft(held.clone(),p.getInventory().getHeldItemSlot(),Math.min(64,held.getAmount()),100)); }
    /**
     * Quantity stays between 1 and min(64, stack size). For a stack of 40, the 64 preset becomes
     * 40. Confirming asks the server for a prepare_sale permit with a new requestId. Only then
     * does the bridge publish, taking the items from the recorded slot. Bridge exceptions become
     * chat messages.
     */
    private void sell(Player p, Draft d) { Panel s=panel(p,"Exchange · Add item"); s.description=d.item.getType().name()+" · "+d.amount+" items\n"+money(d.price)+" per item\nTotal: "+money(d.price*d.amount); s.inventory.setItem(13,d.item.clone()); quantityPresets(s,Math.min(64,d.item.getAmount()),n->sell(p,d.quantity(n))); button(s,30,Material.RED_DYE,"− Quantity","Sell "+d.amount+" items",()->sell(p,d.quantity(Math.max(1,d.amount-1)))); button(s,31,Material.PAPER,"Quantity: "+d.amount,"Maximum "+Math.min(64,d.item.getAmount()),()->sell(p,d)); button(s,32,Material.LIME_DYE,"+ Quantity","Add one item",()->sell(p,d.quantity(Math.min(Math.min(64,d.item.getAmount()),d.amount+1)))); button(s,40,Material.GOLD_INGOT,"Price: "+money(d.price),"Price per item · total "+money(d.price*d.amount),()->editPrice(p,d)); button(s,45,Material.ARROW,"Back","Return to your listings",()->list(p,true,0)); button(s,49,Material.EMERALD,"Confirm listing","Move "+d.amount+" items into the Exchange",()->{UUID id=UUID.randomUUID();JsonObject q=action("prepare_sale");q.addProperty("requestId",id.toString());q.addProperty("amount",d.amount);q.addProperty("priceMinor",d.price);request(p,q,permit->{try{bridge.exchangePublish(p,permit,id,d.item,d.slot,d.amount,d.price);p.sendMessage("Listing published. Items are held by the Exchange until sold or withdrawn.");list(p,true,0);}catch(Exception e){p.sendMessage(e.getMessage()==null?"The listing was not confirmed.":e.getMessage());}});}); show(p,s); }
    /**
     * Steps are 1, 100, 1000 and 10000 hundredths, shown as 0.01 to 100.00. Decrease buttons sit
     * in slots 27–30 and increase buttons in 32–35. The price is clamped to 1..100000000. For
     * example, 50 minus 100 gives 1.
     */
    private void editPrice(Player p, Draft d) { Panel s=panel(p,"Exchange · Price"); s.description=money(d.price)+" per item · "+d.amount+" items\nTotal: "+money(d.price*d.amount); s.inventory.setItem(13,icon(Material.GOLD_INGOT,"Price: "+money(d.price),"Per item · total "+money(d.price*d.amount))); long[] steps={1,100,1000,10000}; for(int i=0;i<steps.length;i++){long step=steps[i]; button(s,27+i,Material.RED_DYE,"− "+money(step),"Decrease the price per item",()->editPrice(p,d.price(Math.max(1,d.price-step)))); button(s,32+i,Material.LIME_DYE,"+ "+money(step),"Increase the price per item",()->editPrice(p,d.price(Math.min(100_000_000,d.price+step))));} button(s,45,Material.ARROW,"Back to listing","Review the current price before publishing",()->sell(p,d)); button(s,49,Material.EMERALD,"Use price: "+money(d.price),"Review the listing before publishing",()->sell(p,d)); button(s,53,Material.NAME_TAG,"Type exact price","Optional private text entry",()->typePrice(p,d)); show(p,s); }
    /**
     * Presets fill slots 21–23 and never go past the available count.
     */
    private void quantityPresets(Panel s, int available, java.util.function.IntConsumer choose) { for(int i=0;i<3;i++){int n=new int[]{16,32,64}[i]; button(s,21+i,Material.CHEST,String.valueOf(n),"Set quantity · maximum "+available,()->choose.accept(Math.min(n,available)));} }
    /**
     * Bedrock players type into a form prefilled with the current price; a bad value shows the
     * parser's message and reopens the unchanged draft. Java players get a chat prompt, but not
     * while already in a conversation. The prompt validates with the same parser and stores the
     * parsed price as a Long under "priceMinor".
     */
    private void typePrice(Player p, Draft d) { if(BedrockForms.isBedrock(p)){BedrockForms.input(plugin,p,"Listing price","Dunemarks per item",BigDecimal.valueOf(d.price,2).toPlainString(),value->{try{sell(p,d.price(price(value.trim())));}catch(IllegalArgumentException e){p.sendMessage(e.getMessage());sell(p,d);}});return;} if(p.isConversing()){p.sendMessage("Finish your current text entry first, or type cancel.");return;} UUID owner=p.getUniqueId(), world=p.getWorld().getUID(); p.closeInventory(); ValidatingPrompt prompt=new ValidatingPrompt(){ @Override public String getPromptText(ConversationContext context){return "Type the price per item in chat, for example 1.00 DM (enter 1.00). Type cancel to return. Your price is private.";} @Override protected boolean isInputValid(ConversationContext c,String i){try{price(i.trim());return true;}catch(IllegalArgumentException ignored){return false;}} @Override protected String getFailedValidationText(ConversationContext c,String i){return "Enter a price from 0.01 to 1000000.00, such as 1.00, or type cancel.";} @Override protected Prompt acceptValidatedInput(ConversationContext c,String i){c.setSessionData("priceMinor",price(i.trim())); return Prompt.END_OF_CONVERSATION;}};
        // Modal and not echoed, with a 120-second timeout and "cancel" as escape. The listener
        // removes the map entry only if it still holds this same conversation, so a newer prompt
        // survives. On the main thread, a graceful end with a stored Long reopens the draft with
        // that price. Any other end reports cancellation and reopens the old draft. Players who
        // left or moved world get nothing.
        Conversation conversation=new ConversationFactory(plugin).withModality(true).withLocalEcho(false).withTimeout(120).withEscapeSequence("cancel").withFirstPrompt(prompt)
            .addConversationAbandonedListener(e->{priceInputs.computeIfPresent(owner,(ignored,current)->current.getContext()==e.getContext()?null:current);Object multiplied=e.getContext().getSessionData("priceMinor");if(!plugin.isEnabled())return;Bukkit.getScheduler().runTask(plugin,()->{if(!p.isOnline()||!world.equals(p.getWorld().getUID()))return;if(e.gracefulExit()&&multiplied instanceof Long value)sell(p,d.price(value));else{p.sendMessage("Price entry cancelled. Your listing has not been published.");sell(p,d);}});})
            .buildConversation(p); priceInputs.put(owner,conversation); conversation.begin(); }
    /**
     * Kit rows are routed to kitPurchase. While a retry is stored, the quantity buttons and Back
     * keep the same order, so the resend matches the first attempt. Buy stores the order before
     * sending, and success clears it. After a failure the same order is shown again. If the
     * failure was a rejection, request() has already cleared the retry, so the panel offers a
     * fresh purchase.
     */
    private void purchase(Player p, Purchase order) { if(order.row.has("kitsetId")){kitPurchase(p,order);return;} JsonObject row=order.row; Panel s=panel(p,"Exchange · Confirm purchase"); s.description=row.get("title").getAsString()+"\nSeller: "+row.get("seller").getAsString()+"\nQuantity: "+order.amount+" · Total: "+money(row.get("priceMinor").getAsLong()*order.amount); try{s.inventory.setItem(13,bridge.exchangeIcon(row));}catch(Exception bad){p.sendMessage("This item cannot be delivered by your current version.");return;} quantityPresets(s,Math.min(64,row.get("quantity").getAsInt()),n->purchase(p,retries.containsKey(p.getUniqueId())?order:order.quantity(n))); button(s,30,Material.RED_DYE,"− Quantity","Buy "+order.amount,()->purchase(p,retries.containsKey(p.getUniqueId())?order:order.quantity(Math.max(1,order.amount-1)))); button(s,31,Material.PAPER,"Quantity: "+order.amount,money(row.get("priceMinor").getAsLong())+" per item",()->purchase(p,order)); button(s,32,Material.LIME_DYE,"+ Quantity","Maximum "+Math.min(64,row.get("quantity").getAsInt()),()->purchase(p,retries.containsKey(p.getUniqueId())?order:order.quantity(Math.min(Math.min(64,row.get("quantity").getAsInt()),order.amount+1)))); button(s,45,Material.ARROW,"Back","Return to the Exchange",()->{if(retries.containsKey(p.getUniqueId())){p.sendMessage("Resolve the previous purchase by retrying the same confirmation first.");purchase(p,order);}else list(p,false,0);}); button(s,49,Material.EMERALD,(retries.containsKey(p.getUniqueId())?"Retry purchase · ":"Buy · ")+money(row.get("priceMinor").getAsLong()*order.amount),"Pay from your central personal bank account",()->{retries.put(p.getUniqueId(),order);JsonObject q=action("buy");q.addProperty("requestId",order.request.toString());q.addProperty("listingId",row.get("id").getAsString());q.addProperty("amount",order.amount);q.addProperty("priceMinor",row.get("priceMinor").getAsLong());q.addProperty("confirmed",true);request(p,q,receipt->{retries.remove(p.getUniqueId());p.sendMessage("Purchase confirmed: "+money(receipt.get("totalMinor").getAsLong())+". Your items are ready for delivery.");if(receipt.has("rebateMinor")&&receipt.get("rebateMinor").getAsLong()>0)p.sendMessage("Ordos trade incentive credited: "+money(receipt.get("rebateMinor").getAsLong())+".");deliver(p,true);list(p,false,0);},error->{p.sendMessage(error+" Retry this confirmation with the same purchase reference.");purchase(p,order);});}); show(p,s); }
    /**
     * Kit rows use the same six-per-row grid as listings. Rows whose purchaseAvailable is false
     * get a gray icon with no action, and they are noted in the form description. Rows that can be
     * bought pass a deep copy into the purchase.
     */
    private void kits(Player p, int page) { JsonObject q=action("read_kits"); q.addProperty("page",page); request(p,q,data->{ Panel s=panel(p,"Exchange · Kits"); button(s,1,Material.EMERALD,"Buy items","Browse loose goods",()->list(p,false,0)); button(s,4,Material.NETHERITE_CHESTPLATE,"Kits","Published organisation designs",()->kits(p,0)); button(s,7,Material.CHEST,"Sell","Your listings",()->list(p,true,0)); int i=0; for(JsonElement e:data.getAsJsonArray("listings")){JsonObject row=e.getAsJsonObject(); int slot=10+i/6*9+i%6; i++; String title=row.get("title").getAsString(), description=row.get("seller").getAsString()+" · "+row.get("items").getAsInt()+" items · "+money(row.get("priceMinor").getAsLong()); if(row.get("purchaseAvailable").getAsBoolean())button(s,slot,Material.NETHERITE_CHESTPLATE,title,description,()->kitPurchase(p,new Purchase(row.deepCopy(),1,UUID.randomUUID()))); else{s.inventory.setItem(slot,icon(Material.GRAY_DYE,title,description,"Organisation banking is unavailable"));s.description+="\n"+title+" · unavailable";}} if(page>0)button(s,45,Material.ARROW,"Previous","Previous kits",()->kits(p,page-1)); button(s,49,Material.ARROW,"Back","Imperial Codex",()->back.accept(p)); if(data.get("hasNext").getAsBoolean())button(s,53,Material.ARROW,"Next","More kits",()->kits(p,page+1)); show(p,s); }); }
    /**
     * Sends the listing version and price exactly as the catalogue gave them. If the bridge fails
     * to refresh kits after payment, the player is told the kit is still owed.
     */
    private void kitPurchase(Player p, Purchase order) { JsonObject row=order.row; Panel s=panel(p,"Exchange · Confirm purchase"); s.description=row.get("title").getAsString()+"\nOrganisation: "+row.get("seller").getAsString()+"\n"+row.get("items").getAsInt()+" items · "+money(row.get("priceMinor").getAsLong()); s.inventory.setItem(13,icon(Material.NETHERITE_CHESTPLATE,row.get("title").getAsString(),row.get("seller").getAsString(),row.get("items").getAsInt()+" items")); button(s,45,Material.ARROW,"Back","Kit catalogue",()->{if(retries.containsKey(p.getUniqueId())){p.sendMessage("Resolve the previous purchase with the same reference first.");kitPurchase(p,order);}else kits(p,0);}); button(s,49,Material.EMERALD,(retries.containsKey(p.getUniqueId())?"Retry kit · ":"Buy kit · ")+money(row.get("priceMinor").getAsLong()),"Pay personally; proceeds go to the organisation",()->{retries.put(p.getUniqueId(),order);JsonObject q=action("buy_kit");q.addProperty("requestId",order.request.toString());q.addProperty("kitsetId",row.get("kitsetId").getAsString());q.add("listingVersion",row.get("listingVersion"));q.add("priceMinor",row.get("priceMinor"));q.addProperty("confirmed",true);request(p,q,receipt->{retries.remove(p.getUniqueId());p.sendMessage("Kit purchased: "+money(receipt.get("totalMinor").getAsLong())+". Delivery follows automatically; make room for the complete kit.");try{bridge.refreshKits(p);}catch(Exception unavailable){p.sendMessage("Your kit remains owed until the next inventory sync.");}kits(p,0);},error->{p.sendMessage(error+" Retry this confirmation with the same reference.");kitPurchase(p,order);});}); show(p,s); }
    /**
     * Asks for a prepare_cancel permit, then the bridge returns the stock. A listing id that is
     * not numeric fails Long.parseLong, and that error is reported like any bridge error.
     */
    private void withdraw(Player p, JsonObject row) { Panel s=panel(p,"Exchange · Withdraw listing"); try{s.inventory.setItem(13,bridge.exchangeIcon(row));}catch(Exception bad){p.sendMessage("This stored item cannot be decoded.");return;} button(s,45,Material.ARROW,"Back","Your listings",()->list(p,true,0)); button(s,49,Material.CHEST,"Withdraw "+row.get("quantity").getAsInt()+" items","Return all unsold stock to your inventory",()->{UUID id=UUID.randomUUID();JsonObject q=action("prepare_cancel");q.addProperty("requestId",id.toString());request(p,q,permit->{try{int amount=bridge.exchangeCancel(p,permit,id,Long.parseLong(row.get("id").getAsString()));p.sendMessage("Listing withdrawn. Returned "+amount+" items.");list(p,true,0);}catch(Exception e){p.sendMessage(e.getMessage()==null?"The listing was not withdrawn.":e.getMessage());}});}); show(p,s); }
    /**
     * delivering.add makes overlapping checks for one player return at once. Bridge errors leave
     * the reply null, which counts as "still queued". Silent runs only speak when items arrive.
     * With explain set, the player hears every outcome, including an empty queue or no space.
     */
    private void deliver(Player p, boolean explain) { if(!p.isOnline()||!delivering.add(p.getUniqueId())) return; UUID id=p.getUniqueId(); JsonObject q=action("pending"); Bukkit.getScheduler().runTaskAsynchronously(plugin,()->{JsonObject response=null;try{response=bridge.exchange(id,q);}catch(Exception ignored){} JsonObject r=response; if(!plugin.isEnabled()) return; Bukkit.getScheduler().runTask(plugin,()->{ delivering.remove(id); if(!p.isOnline()) return; if(r==null||!r.has("pending")){ if(explain)p.sendMessage("Paid deliveries remain queued. Reopen the Exchange to try again."); return; } if(r.getAsJsonArray("pending").isEmpty()){ if(explain)p.sendMessage("No paid items are waiting for delivery."); return; } try{int delivered=bridge.exchangeDeliver(p); if(explain||delivered>0)p.sendMessage(delivered>0?"J.A.R.V.I.S. delivered "+delivered+" purchased items.":"Make inventory space. Your paid items remain queued.");}catch(Exception full){ if(explain)p.sendMessage("Paid items remain queued until your shared inventory is ready."); }});}); }
    /**
     * Waits 60 ticks after join before the first silent delivery check.
     */
    @EventHandler public void join(PlayerJoinEvent e) { Bukkit.getScheduler().runTaskLater(plugin,()->deliver(e.getPlayer(),false),60L); }
    /**
     * Cancels every click while a panel is on top, including clicks in the player's own inventory.
     * Those have raw slots of 54 or more, so they never match an action. Only plain left and right
     * clicks by the owner in the same world run an action, and only if the gate claim succeeds.
     * The action runs on the next tick.
     */
    @EventHandler(priority=EventPriority.HIGHEST) public void click(InventoryClickEvent e) { if(!(e.getView().getTopInventory().getHolder() instanceof Panel s)) return; e.setCancelled(true); if(!(e.getWhoClicked() instanceof Player p)||!Set.of(ClickType.LEFT,ClickType.RIGHT).contains(e.getClick())|| !s.owner.equals(p.getUniqueId())||!s.world.equals(p.getWorld().getUID())||!s.actions.containsKey(e.getRawSlot())||!s.gate.claim(p.getUniqueId())) return; Bukkit.getScheduler().runTask(plugin,s.actions.get(e.getRawSlot())); }
    /**
     * Dragging is cancelled outright, since drags can drop items into panel slots.
     */
    @EventHandler(priority=EventPriority.HIGHEST) public void drag(InventoryDragEvent e) { if(e.getView().getTopInventory().getHolder() instanceof Panel) e.setCancelled(true); }
    /**
     * Abandoning fires the prompt's listener. Its world check then stops the sell panel from
     * reopening in the new world.
     */
    @EventHandler public void changeWorld(PlayerChangedWorldEvent e) { Conversation c=priceInputs.remove(e.getPlayer().getUniqueId()); if(c!=null)c.abandon(); }
    /**
     * retries is kept, so after rejoining, open() returns the player to the unresolved purchase.
     */
    @EventHandler public void quit(PlayerQuitEvent e) { Conversation c=priceInputs.remove(e.getPlayer().getUniqueId()); if(c!=null)c.abandon(); pending.remove(e.getPlayer().getUniqueId()); delivering.remove(e.getPlayer().getUniqueId()); }
    /**
     * Values are copied before abandoning, because each abandon triggers a listener that edits
     * priceInputs.
     */
    @Override public void close() { List.copyOf(priceInputs.values()).forEach(Conversation::abandon); priceInputs.clear(); pending.clear(); delivering.clear(); retries.clear(); Bukkit.getOnlinePlayers().forEach(p -> { if(p.getOpenInventory().getTopInventory().getHolder() instanceof Panel) p.closeInventory(); }); }
}
