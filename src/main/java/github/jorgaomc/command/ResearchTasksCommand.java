/*
 * Builds the operator-only cobblemonresearchtasks command tree, which takes a player selector
 * first and then resets tasks, resets rewards, or completes tasks for one species or for all.
 * Every branch loops over the selected players, calls the MasteryManager singleton with each
 * player's UUID, and then writes that player's backup through persistNow before reporting a count
 * to the sender. Tab suggestions for completion come from Cobblemon's species registry read by
 * reflection, with each failure swallowed. Typed species keys are lowercased and get the cobblemon
 * namespace when they have none.
 */
package github.jorgaomc.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import github.jorgaomc.storage.MasteryManager;

import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

public class ResearchTasksCommand {
    /**
     * Hands tree building to Fabric's command registration event, so the overload below runs
     * whenever that event fires rather than once here.
     */
    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            register(dispatcher, registryAccess);
        });
    }

    /**
     * Permission level 2 is the vanilla operator level, and requires() hides the whole tree,
     * suggestions included, from sources below it.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext registryAccess) {
        dispatcher.register(
            Commands.literal("cobblemonresearchtasks")
                .requires(src -> src.hasPermission(2))

                // Player target first
                .then(Commands.argument("player", EntityArgument.players())
                    // Reset subcommand with typed category
                    .then(Commands.literal("reset")
                        .then(Commands.literal("tasks")
                            .executes(ctx -> {
                                CommandSourceStack src = ctx.getSource();
                                // The players() selector can match several players, so each one is
                                // changed and persisted on its own, and the returned count becomes
                                // the command's result value.
                                var targets = EntityArgument.getPlayers(ctx, "player");
                                int count = 0;
                                for (ServerPlayer target : targets) {
                                    MasteryManager.get().resetTasksFor(target.getUUID());
                                    persistNow(src.getServer(), target.getUUID());
                                    count++;
                                }
                                // The count is copied into a final local because the sendSuccess
                                // supplier lambda cannot capture a variable that the loop mutates.
                                int c = count;
                                src.sendSuccess(() -> Component.literal("Reset tasks for " + c + " player(s)"), true);
                                return count;
                            })
                        )
                        .then(Commands.literal("rewards")
                            .executes(ctx -> {
                                CommandSourceStack src = ctx.getSource();
                                var targets = EntityArgument.getPlayers(ctx, "player");
                                int count = 0;
                                for (ServerPlayer target : targets) {
                                    MasteryManager.get().resetRewardsFor(target.getUUID());
                                    persistNow(src.getServer(), target.getUUID());
                                    count++;
                                }
                                int c = count;
                                src.sendSuccess(() -> Component.literal("Reset rewards for " + c + " player(s)"), true);
                                return count;
                            })
                        )
                    )

                    // Complete subcommand: complete <species|all>
                    .then(Commands.literal("complete")
                        .then(Commands.argument("what", StringArgumentType.greedyString())
                            // Suggestions: "all" + discovered species identifiers
                            .suggests((ctx, builder) -> {
                                // The outer catch keeps any failure from breaking tab completion,
                                // so at worst the sender sees only the suggestions added before
                                // the error.
                                try {
                                    builder.suggest("all");
                                    // Try to enumerate PokemonSpecies via reflection (best effort)
                                    Set<String> keys = new LinkedHashSet<>();
                                    try {
                                        // A Kotlin object exposes its singleton through a static
                                        // INSTANCE field, so get(null) reads it without needing an
                                        // instance.
                                        Class<?> ps = Class.forName("com.cobblemon.mod.common.api.pokemon.PokemonSpecies");
                                        Object inst = ps.getField("INSTANCE").get(null);
                                        // Try getSpecies(): could be Map<?, ?> or Collection<?>
                                        Object container = ps.getMethod("getSpecies").invoke(inst);
                                        Collection<?> values = null;
                                        // getSpecies may return a map, whose values are the
                                        // species, or a collection; any other type is tried
                                        // through a reflective values() call, and values stays
                                        // null when that fails, which skips the loop.
                                        if (container instanceof Map<?,?> map) {
                                            values = map.values();
                                        } else if (container instanceof Collection<?> col) {
                                            values = col;
                                        } else {
                                            // Try values() on unknown container
                                            try {
                                                Object vals = container.getClass().getMethod("values").invoke(container);
                                                if (vals instanceof Collection<?> c) values = c;
                                            } catch (Throwable ignored) {}
                                        }
                                        if (values != null) {
                                            for (Object sp : values) {
                                                try {
                                                    // The lowercased identifier text is preferred, and a
                                                    // blank or null identifier falls back to cobblemon:
                                                    // plus the lowercased getName, matching the default
                                                    // namespace that normalizeSpeciesKey adds. The
                                                    // LinkedHashSet drops duplicates while keeping
                                                    // registry order.
                                                    Object idObj = sp.getClass().getMethod("getIdentifier").invoke(sp);
                                                    String idStr = idObj != null ? idObj.toString() : null;
                                                    if (idStr != null && !idStr.isBlank()) {
                                                        keys.add(idStr.toLowerCase(Locale.ROOT));
                                                    } else {
                                                        // fallback: cobblemon:<name>
                                                        String name = String.valueOf(sp.getClass().getMethod("getName").invoke(sp));
                                                        if (name != null && !name.isBlank()) keys.add("cobblemon:" + name.toLowerCase(Locale.ROOT));
                                                    }
                                                } catch (Throwable ignored) {}
                                            }
                                        }
                                    } catch (Throwable ignored) {}
                                    for (String k : keys) builder.suggest(k);
                                } catch (Throwable ignored) {}
                                return builder.buildFuture();
                            })
                            .executes(ctx -> {
                                CommandSourceStack src = ctx.getSource();
                                var targets = EntityArgument.getPlayers(ctx, "player");
                                // greedyString consumes the rest of the line without parsing
                                // quotes, so quote characters are stripped here; for example, a
                                // typed "abc" becomes abc.
                                String what = StringArgumentType.getString(ctx, "what").replace("\"", "");
                                int totalChanged = 0;
                                for (ServerPlayer target : targets) {
                                    int changed = 0;
                                    // "all" is matched case-insensitively and skips normalization,
                                    // and each manager call's return value is added to
                                    // totalChanged as that player's number of updates.
                                    if ("all".equalsIgnoreCase(what)) {
                                        changed = MasteryManager.get().completeAllTasksFor(target.getUUID());
                                    } else {
                                        String key = normalizeSpeciesKey(what);
                                        changed = MasteryManager.get().completeTasksFor(target.getUUID(), key);
                                    }
                                    totalChanged += changed;
                                    persistNow(src.getServer(), target.getUUID());
                                }
                                int totalChangedFinal = totalChanged;
                                // The message reports how many players the selector matched, while
                                // the command result is the total number of updates, which is zero
                                // when nothing changed.
                                int playersFinal = targets.size();
                                src.sendSuccess(() -> Component.literal("Completed tasks (" + totalChangedFinal + " updates) for " + playersFinal + " player(s)"), true);
                                return totalChangedFinal;
                            })
                        )
                    )
                )
        );
    }

    /**
     * Looks up an exact UUID first, then falls back to a case-insensitive scan of online players'
     * profile names, and returns null for null input or when nothing matches.
     */
    private static ServerPlayer findPlayer(MinecraftServer server, String nameOrUuid) {
        if (server == null || nameOrUuid == null) return null;
        try {
            // A plain name is not a UUID, so fromString throws and control reaches the name scan;
            // a valid UUID with no online player also falls through to that scan.
            UUID u = UUID.fromString(nameOrUuid);
            ServerPlayer sp = server.getPlayerList().getPlayer(u);
            if (sp != null) return sp;
        } catch (IllegalArgumentException ignored) {
            // not a uuid
        }
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            if (sp.getGameProfile().getName().equalsIgnoreCase(nameOrUuid)) return sp;
        }
        return null;
    }

    /**
     * Writes the player's backup under the world root straight away instead of waiting for the
     * periodic autosave, and any error, including a null server, is swallowed so the command still
     * reports success.
     */
    private static void persistNow(MinecraftServer server, UUID uuid) {
        try {
            Path worldDir = server.getWorldPath(LevelResource.ROOT);
            MasteryManager.get().saveBackup(worldDir, uuid);
        } catch (Exception ignored) {}
    }

    /**
     * Lowercases with the root locale so the result does not depend on the server's default
     * locale, trims, and prefixes cobblemon: only when no colon is present; for example, " Abc "
     * becomes cobblemon:abc, other:abc is kept as is, and null yields an empty key.
     */
    private static String normalizeSpeciesKey(String raw) {
        if (raw == null) return "";
        String k = raw.toLowerCase(Locale.ROOT).trim();
        if (!k.contains(":")) k = "cobblemon:" + k;
        return k;
    }
}
