// The example: it does the host's part that Minecraft, Fabric Loader and Cobblemon play in the game, over the
// stand-ins in stubs/, and no more. It calls the entrypoints named in fabric.mod.json, starts a server on a world
// folder, and reads console lines (see README.md) until "stop" or the end of its input.
package example;

import com.cobblemon.mod.common.api.battles.interpreter.BattleContext;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleFaintedEvent;
import com.cobblemon.mod.common.api.events.fishing.BobberSpawnPokemonEvent;
import com.cobblemon.mod.common.api.events.pokemon.ExperienceGainedEvent;
import com.cobblemon.mod.common.api.events.pokemon.FriendshipUpdatedEvent;
import com.cobblemon.mod.common.api.events.pokemon.LevelUpEvent;
import com.cobblemon.mod.common.api.events.pokemon.PokemonCapturedEvent;
import com.cobblemon.mod.common.api.events.pokemon.evolution.EvolutionCompleteEvent;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.storage.party.PartyProvider;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;

/**
 * One server and one command dispatcher; run() routes each console line, and the public join,
 * player, tick and stop calls let other code drive the same server without console lines.
 */
public class Host {
    /**
     * Public so code outside the console loop can read the world path and the player list.
     */
    public final MinecraftServer server;
    /**
     * Filled by the registration callback in the constructor; command() and the suggest line both
     * go through it.
     */
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /**
     * loadMod has to run before the constructor: the constructor fires the command-registration
     * and server-started events, and only listeners the entrypoints have already subscribed
     * receive them.
     */
    public static void main(String[] args) throws Exception {
        loadMod();
        // The first argument names the world folder; with none, a folder called world in the
        // working directory is used.
        Host host = new Host(Path.of(args.length > 0 ? args[0] : "world"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Ends on end of input or on a line that is just stop once trimmed, so "  stop " stops but
        // "stop now" goes to run() and prints the usage text; the stop line itself never reaches
        // run().
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            // Piped input is not echoed by a terminal, so each line is printed before its output
            // to keep a transcript readable.
            if (System.console() == null) System.out.println("> " + line);
            host.run(line);
        }
        // Reached on either way out of the loop, so players still online are saved even when the
        // input just ends.
        host.stop();
    }

    /** Calls the "main" and then the "client" entrypoints of fabric.mod.json, as Fabric Loader does. */
    public static void loadMod() throws Exception {
        JsonObject mod;
        // The file is read from the classpath root, so it has to be packaged alongside the
        // classes.
        try (var r = new InputStreamReader(Host.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            mod = JsonParser.parseReader(r).getAsJsonObject();
        }
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        // Each entry is a fully qualified class name built through its public no-argument
        // constructor; a class that does not implement the initializer interface fails with
        // ClassCastException, which propagates out of main.
        for (JsonElement e : entrypoints.getAsJsonArray("main")) {
            ((ModInitializer) Class.forName(e.getAsString()).getConstructor().newInstance()).onInitialize();
        }
        for (JsonElement e : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) Class.forName(e.getAsString()).getConstructor().newInstance()).onInitializeClient();
        }
        System.out.println("Loaded " + mod.get("id").getAsString() + " " + mod.get("version").getAsString());
    }

    /** Starts a server on the world folder: its commands are registered, then it has started. */
    public Host(Path worldDir) {
        server = new MinecraftServer(worldDir);
        // Registration fires before SERVER_STARTED, so listeners of the start event already find
        // the mod's commands in the dispatcher.
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new CommandBuildContext() {}, Commands.CommandSelection.DEDICATED);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        System.out.println("Server started on " + worldDir);
    }

    public void stop() throws IOException {
        // SERVER_STOPPING fires while players are still in the list, so its listeners can still
        // reach them; each is then saved and removed by leave().
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        // leave() removes the player from the live list, so the loop walks an immutable copy taken
        // first.
        for (ServerPlayer p : List.copyOf(server.getPlayerList().getPlayers())) leave(p);
        System.out.println("Server stopped");
    }

    /** One console line; what it does is printed, and so is what went wrong. */
    public void run(String line) {
        // Trimmed first, so an empty or blank line splits into the single word "" and hits the
        // no-op case instead of an index error.
        String[] w = line.trim().split("\\s+");
        try {
            switch (w[0]) {
                // # counts as a comment only as its own word: "# note" is skipped, while "#note"
                // falls through to the usage text.
                case "", "#" -> {}
                // A limit of three parts keeps the command's own spaces: "as Ash /say hi there"
                // runs "/say hi there" as source Ash at permission level 0. Without a command,
                // index 2 is out of range and the catch below reports a missing value.
                case "as" -> command(line.trim().split("\\s+", 3)[2], w[1], 0);
                // Drops the word suggest, the spaces after it, and then one more character, the
                // leading slash: "suggest /res" asks for completions of "res" as the console. A
                // bare "suggest" fails in substring(1) with StringIndexOutOfBoundsException, which
                // only the general catch handles; join() waits for the completions.
                case "suggest" -> System.out.println("Suggestions: " + dispatcher.getCompletionSuggestions(
                        line.stripLeading().substring("suggest".length()).stripLeading().substring(1), console()).join().getList());
                case "join" -> join(w[1]);
                case "leave" -> leave(player(w[1]));
                case "tick" -> tick(Integer.parseInt(w[1]));
                case "capture" -> capture(player(w[1]), w[2]);
                // Word 2 names the attacker in the player's party, word 3 the fainted target, and
                // any later words become the target species' types for the rest of the run:
                // "defeat Red lapras gyarados fire" gives gyarados the single type fire.
                case "defeat" -> CobblemonEvents.BATTLE_FAINTED.post(new BattleFaintedEvent(
                        new BattlePokemon(new Pokemon(species(w[3], Arrays.asList(w).subList(4, w.length)))),
                        new BattleContext(new BattlePokemon(partyPokemon(player(w[1]), w[2])))));
                case "evolve" -> {
                    Pokemon p = partyPokemon(player(w[1]), w[2]);
                    // The party Pokémon changes species in place before the event, so listeners
                    // see the new species, and later lines must name it by the new one.
                    p.setSpecies(species(w[3], List.of()));
                    CobblemonEvents.EVOLUTION_COMPLETE.post(new EvolutionCompleteEvent(p));
                }
                case "levelup" -> {
                    Pokemon p = partyPokemon(player(w[1]), w[2]);
                    // The level is set before posting, so the event's new level is read back from
                    // the Pokémon; word 3 is only the reported old level. The level-up event is
                    // posted before the experience event.
                    p.setLevel(Integer.parseInt(w[4]));
                    CobblemonEvents.LEVEL_UP_EVENT.post(new LevelUpEvent(p, Integer.parseInt(w[3]), p.getLevel()));
                    CobblemonEvents.EXPERIENCE_GAINED_EVENT_POST.post(new ExperienceGainedEvent.Post(p));
                }
                case "friendship" -> {
                    Pokemon p = partyPokemon(player(w[1]), w[2]);
                    p.setFriendship(Integer.parseInt(w[3]));
                    // The event carries the friendship read back after setting, not the parsed
                    // number.
                    CobblemonEvents.FRIENDSHIP_UPDATED.post(new FriendshipUpdatedEvent(p, p.getFriendship()));
                }
                // The fished Pokémon is made fresh and never joins the party.
                case "fish" -> CobblemonEvents.BOBBER_SPAWN_POKEMON_POST.post(new BobberSpawnPokemonEvent.Post(new Pokemon(species(w[2], List.of())), player(w[1])));
                case "ride" -> ride(player(w[1]), partyPokemon(player(w[1]), w[2]), Integer.parseInt(w[3]));
                case "book" -> book(player(w[1]));
                // The label is the rest of the line, so labels with spaces such as "Claim tier 1"
                // work.
                case "click" -> click(line.trim().substring("click".length()).trim());
                case "inv" -> inventory(player(w[1]));
                default -> {
                    // Bare slash commands run as Server at level 4, the same source console()
                    // builds for suggestions.
                    if (w[0].startsWith("/")) command(line.trim(), "Server", 4);
                    else System.out.println("Unknown line. Use: /command, as NAME /command, suggest /command, join NAME, leave NAME, tick N,"
                            + " capture NAME SPECIES, defeat NAME ATTACKER TARGET [TYPE...], evolve NAME FROM TO, levelup NAME SPECIES FROM TO,"
                            + " friendship NAME SPECIES VALUE, fish NAME SPECIES, ride NAME SPECIES BLOCKS, book NAME, click LABEL, inv NAME, stop");
                }
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            System.out.println("Error: missing or bad value in '" + line.trim() + "'");
        } catch (Exception e) {
            System.out.println("Error: " + e.getMessage());
        }
    }

    private CommandSourceStack console() { return new CommandSourceStack(server, "Server", 4); }

    /**
     * The dispatcher is given the text without its slash, so a command lacking one, as in "as Ash
     * say hi", is refused before dispatch.
     */
    private void command(String command, String sourceName, int permissionLevel) throws CommandSyntaxException {
        if (!command.startsWith("/")) throw new IllegalArgumentException("A command starts with /");
        dispatcher.execute(command.substring(1), new CommandSourceStack(server, sourceName, permissionLevel));
    }

    /**
     * An absent name becomes an IllegalArgumentException, which run() prints as an error.
     */
    public ServerPlayer player(String name) {
        ServerPlayer p = server.getPlayerList().getPlayerByName(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    /** A player joins with the offline-mode UUID of the name, so the same name is the same player after a restart. */
    public void join(String name) throws IOException {
        // A second join under one name is refused, so each name has at most one ServerPlayer in
        // the list.
        if (server.getPlayerList().getPlayerByName(name) != null) throw new IllegalArgumentException(name + " is already online");
        // nameUUIDFromBytes gives a name-based UUID, so "OfflinePlayer:Red" always maps to the
        // same value and therefore to the same inventory file.
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer p = new ServerPlayer(server, server.overworld(), new GameProfile(uuid, name));
        Path saved = inventoryFile(p);
        if (Files.exists(saved)) {
            // Each line holds a count and an item id separated by a space, as leave() writes them
            // through ItemStack.toString(); "8 minecraft:iron_ingot" gives eight iron ingots. Ids
            // the item registry does not know are skipped.
            for (String stack : Files.readAllLines(saved)) {
                String[] idAndCount = stack.split(" ");
                BuiltInRegistries.ITEM.getOptional(ResourceLocation.tryParse(idAndCount[1]))
                        .ifPresent(item -> p.getInventory().add(new ItemStack(item, Integer.parseInt(idAndCount[0]))));
            }
        }
        // The player is in the list before JOIN fires, so listeners can already look it up by
        // name.
        server.getPlayerList().getPlayers().add(p);
        System.out.println(name + " joined the game");
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new ServerGamePacketListenerImpl(p), new PacketSender() {}, server);
    }

    /** Like the game, the server keeps a player's inventory in the world folder while the player is away. */
    private Path inventoryFile(ServerPlayer p) {
        // Resolves to <world>/playerdata/<uuid>.txt; keying by UUID ties the file to the
        // name-based UUID from join().
        return server.getWorldPath(LevelResource.ROOT).resolve("playerdata").resolve(p.getUUID() + ".txt");
    }

    private void leave(ServerPlayer p) throws IOException {
        List<String> stacks = new ArrayList<>();
        // Empty slots are left out, one line per stack in slot order; an empty inventory writes an
        // empty file, which join() then reads as nothing.
        for (int slot = 0; slot < p.getInventory().getContainerSize(); slot++) {
            if (!p.getInventory().getItem(slot).isEmpty()) stacks.add(p.getInventory().getItem(slot).toString());
        }
        // The playerdata folder does not exist in a fresh world, so it is created before the first
        // write; Files.write replaces any earlier file.
        Files.createDirectories(inventoryFile(p).getParent());
        Files.write(inventoryFile(p), stacks);
        // The file is written before DISCONNECT fires, and the player leaves the list only
        // afterwards, so disconnect listeners still find it online.
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new ServerGamePacketListenerImpl(p), server);
        server.getPlayerList().getPlayers().remove(p);
        System.out.println(p.getGameProfile().getName() + " left the game");
    }

    public void tick(int n) {
        // Each tick advances overworld time and then fires END_SERVER_TICK; an n of zero or less
        // does nothing, and 20 ticks make one game second.
        for (int i = 0; i < n; i++) {
            server.overworld().tickTime();
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
        }
    }

    /** The species of that name, known to the game from now on; the types given replace the ones it had. */
    private static Species species(String name, List<String> types) {
        // An unknown name is registered with no types, so the first mention creates the species
        // and every later line gets that same Species object.
        Species s = PokemonSpecies.INSTANCE.getByName(name);
        if (s == null) s = PokemonSpecies.INSTANCE.register(new Species(name, new ArrayList<>()));
        // An empty list keeps the current types, which is why capture, evolve and fish never
        // change them.
        if (!types.isEmpty()) {
            s.getTypes().clear();
            for (String t : types) s.getTypes().add(new ElementalType(t));
        }
        return s;
    }

    /** A caught Pokémon joins the party, in its ball. */
    private void capture(ServerPlayer p, String speciesName) {
        Pokemon pokemon = new Pokemon(species(speciesName, List.of()));
        // The Pokémon is in the party before POKEMON_CAPTURED is posted, so listeners find it
        // there.
        PartyProvider.get(p).add(pokemon);
        System.out.println(p.getGameProfile().getName() + " caught a " + speciesName);
        CobblemonEvents.POKEMON_CAPTURED.post(new PokemonCapturedEvent(pokemon, p));
    }

    private static Pokemon partyPokemon(ServerPlayer p, String speciesName) {
        // The first party member whose species name matches ignoring case is returned: "LAPRAS"
        // finds a lapras, and with two of them only the earlier one is used.
        for (Pokemon pokemon : PartyProvider.get(p).getAll()) {
            if (pokemon.getSpecies().getName().equalsIgnoreCase(speciesName)) return pokemon;
        }
        throw new IllegalArgumentException(p.getGameProfile().getName() + " has no " + speciesName + " in the party (capture one first)");
    }

    /** Sends the Pokémon out if it is in its ball, mounts it, rides straight on for that many blocks, one second of
     * ticks on each side, and gets off. */
    private void ride(ServerPlayer p, Pokemon pokemon, int blocks) {
        // A Pokémon with no entity is sent out into the player's level first, since mounting needs
        // the entity.
        if (pokemon.getEntity() == null) pokemon.sendOut(p.level());
        p.startRiding(pokemon.getEntity());
        // Twenty ticks before and after the move give tick listeners a second of riding on each
        // side; the move is along x only, so a negative count moves the other way.
        tick(20);
        p.setPos(p.getX() + blocks, p.getY(), p.getZ());
        tick(20);
        p.stopRiding();
        System.out.println(p.getGameProfile().getName() + " rode " + pokemon.getSpecies().getName() + " for " + blocks + " blocks");
    }

    /** Right-click with the Research Book in hand, then one frame of the screen that opened. */
    private void book(ServerPlayer p) {
        Inventory inv = p.getInventory();
        for (int slot = 0; slot < inv.getContainerSize(); slot++) {
            // Slots are checked from 0 up, and the first stack whose item prints as the book's id
            // is used.
            if (!inv.getItem(slot).isEmpty() && inv.getItem(slot).getItem().toString().equals("cobblemonresearchtasks:research_book")) {
                // Selecting the slot makes getSelected() return the book, which is then used in
                // the main hand.
                inv.selected = slot;
                // Clearing the screen first lets the check below tell whether use() opened one;
                // otherwise a screen left over from earlier would be rendered again.
                Minecraft.getInstance().setScreen(null);
                inv.getSelected().getItem().use(p.level(), p, InteractionHand.MAIN_HAND);
                if (Minecraft.getInstance().screen != null) {
                    GuiGraphics graphics = new GuiGraphics();
                    // One frame is drawn with the mouse at 0,0 and a partial tick of 0.
                    Minecraft.getInstance().screen.render(graphics, 0, 0, 0f);
                    graphics.flush();
                }
                // Returns after the first book, whether or not a screen opened.
                return;
            }
        }
        throw new IllegalArgumentException(p.getGameProfile().getName() + " has no Research Book");
    }

    private static void click(String label) {
        if (Minecraft.getInstance().screen == null) throw new IllegalStateException("No screen is open");
        for (Button b : Minecraft.getInstance().screen.children()) {
            // Matching ignores case, and only the first button with that text is pressed.
            if (b.getMessage().getString().equalsIgnoreCase(label)) {
                b.onPress();
                return;
            }
        }
        throw new IllegalArgumentException("No button '" + label + "' on the screen");
    }

    private static void inventory(ServerPlayer p) {
        List<String> stacks = new ArrayList<>();
        for (int slot = 0; slot < p.getInventory().getContainerSize(); slot++) {
            ItemStack s = p.getInventory().getItem(slot);
            if (!s.isEmpty()) stacks.add(s.toString());
        }
        // Stacks are listed in slot order, in the same count-and-id form that leave() saves.
        System.out.println(p.getGameProfile().getName() + "'s inventory: " + (stacks.isEmpty() ? "empty" : String.join(", ", stacks)));
    }
}
