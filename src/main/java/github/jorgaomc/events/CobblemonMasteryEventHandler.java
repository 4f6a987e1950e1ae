/*
 * Turns Cobblemon game events into mastery progress. Battle faints, captures, evolutions, level
 * gains, friendship changes and fishing hooks each work out a species id and the owning online
 * ServerPlayer, then call a MasteryManager handler. Getters on event objects and Pokémon are
 * probed by name through reflection, trying several names in turn, and a failed lookup usually
 * means the event is skipped. register subscribes every listener and stores the server when it
 * starts; tryResolveOwnerPlayer uses that server when a Pokémon has no loaded entity.
 * LAST_KNOWN_LEVEL, keyed by Pokémon UUID, is shared by the experience and level-up listeners so
 * that one level gain is not counted twice.
 */
package github.jorgaomc.events;

import com.cobblemon.mod.common.api.Priority;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;

import github.jorgaomc.CobblemonResearchTasks;
import github.jorgaomc.storage.MasteryManager;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.player.Player;

/**
 * Holds only static state and helpers; nothing here creates instances, and all behaviour is set up
 * through register.
 */
public class CobblemonMasteryEventHandler {
    // The running server, to find the owner of a Pokémon that is not out in the world
    private static MinecraftServer currentServer;
    // Track last-known level per Pokémon to detect real increases and skip duplicate level-ups
    private static final java.util.concurrent.ConcurrentHashMap<UUID, Integer> LAST_KNOWN_LEVEL = new java.util.concurrent.ConcurrentHashMap<>();
    // Robust getter for a Pokémon level across API variants
    private static Integer getLevelSafe(Pokemon p) {
        // Tries each getter name in order and returns the first result. A missing method or a
        // failed cast is swallowed and the next option is tried, so null means none matched or the
        // Pokémon was null.
        if (p == null) return null;
        try {
            java.lang.reflect.Method m = p.getClass().getMethod("getLevel");
            return (Integer) m.invoke(p);
        } catch (Throwable ignored) {}
        try {
            java.lang.reflect.Method m = p.getClass().getMethod("getCurrentLevel");
            return (Integer) m.invoke(p);
        } catch (Throwable ignored) {}
        try {
            java.lang.reflect.Method m = p.getClass().getMethod("getLevelNumber");
            Object v = m.invoke(p);
            if (v instanceof Number) return ((Number) v).intValue();
        } catch (Throwable ignored) {}
        try {
            java.lang.reflect.Method m = p.getClass().getMethod("getLvl");
            Object v = m.invoke(p);
            if (v instanceof Number) return ((Number) v).intValue();
        } catch (Throwable ignored) {}
        try {
            // getDeclaredField only sees fields declared on the runtime class itself, not
            // inherited ones, and setAccessible lets a private field be read.
            java.lang.reflect.Field f = p.getClass().getDeclaredField("level");
            f.setAccessible(true);
            Object v = f.get(p);
            // A non-numeric field value gives null here, because this is the final option.
            return (v instanceof Number) ? ((Number) v).intValue() : null;
        } catch (Throwable ignored) {}
        return null;
    }

    // Robust getter for a Pokémon UUID across API variants
    private static UUID getPokemonUuidSafe(Pokemon p) {
        // Uses the same fallback chain as the level getter, but for the identity that keys
        // LAST_KNOWN_LEVEL and matches party members. The first two getters are cast directly, so
        // a non-UUID return throws and falls through to the next option.
        if (p == null) return null;
        try {
            java.lang.reflect.Method m = p.getClass().getMethod("getUuid");
            return (UUID) m.invoke(p);
        } catch (Throwable ignored) {}
        try {
            java.lang.reflect.Method m = p.getClass().getMethod("getUUID");
            return (UUID) m.invoke(p);
        } catch (Throwable ignored) {}
        try {
            java.lang.reflect.Method m = p.getClass().getMethod("getUuidAsUUID");
            Object v = m.invoke(p);
            if (v instanceof UUID) return (UUID) v;
        } catch (Throwable ignored) {}
        try {
            java.lang.reflect.Method m = p.getClass().getMethod("getUniqueId");
            Object v = m.invoke(p);
            if (v instanceof UUID) return (UUID) v;
        } catch (Throwable ignored) {}
        try {
            java.lang.reflect.Field f = p.getClass().getDeclaredField("uuid");
            f.setAccessible(true);
            Object v = f.get(p);
            return (v instanceof UUID) ? (UUID) v : null;
        } catch (Throwable ignored) {}
        return null;
    }
    public static void register() {
        // Storing the started server lets tryResolveOwnerPlayer find owners of Pokémon whose
        // entity is not loaded; until this fires, currentServer is null and that path is skipped.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> currentServer = server);
        // Defeat tracking
        CobblemonEvents.BATTLE_FAINTED.subscribe(Priority.NORMAL, event -> {
            try {
                // The killed object is a battle wrapper, so extractPokemon unwraps it. The killer
                // comes from the context's origin, and a faint with no origin, or with an attacker
                // that has no owner UUID, is not counted.
                Object killedObj = tryGetMethod(event, "getKilled");
                Pokemon killed = extractPokemon(killedObj);
                if (killed == null) return kotlin.Unit.INSTANCE;
                Object contextObj = tryGetMethod(event, "getContext");
                if (contextObj == null) return kotlin.Unit.INSTANCE;
                Object originObj = tryGetMethod(contextObj, "getOrigin");
                Pokemon killer = originObj != null ? extractPokemon(originObj) : null;
                if (killer == null || killer.getOwnerUUID() == null) return kotlin.Unit.INSTANCE;
                // The owner has to be online for tryResolveOwnerPlayer to find them; otherwise the
                // defeat is dropped.
                ServerPlayer sp = tryResolveOwnerPlayer(killer);
                if (sp == null) return kotlin.Unit.INSTANCE;

                String attackerSpecies = safeSpeciesName(killer);
                String targetSpecies = safeSpeciesName(killed);
                // Types are read from the fainted Pokémon, not the attacker, so the defeat carries
                // the defeated species' types; the set can be empty if no type lookup worked.
                Set<String> typesLower = getSpeciesTypesLower(killed);
                // Both species ids must resolve; the type set alone does not cause a defeat to be
                // recorded.
                if (attackerSpecies != null && targetSpecies != null) {
                    MasteryManager.get().handleDefeatWithNotify(
                            sp,
                            sp.getUUID(),
                            attackerSpecies,
                            targetSpecies,
                            typesLower
                    );
                    CobblemonResearchTasks.LOGGER.debug("Defeat: {} defeated {}", attackerSpecies, targetSpecies);
                }
            } catch (Exception e) {
                // Exceptions are logged rather than rethrown, so a failing lookup does not reach
                // the event dispatch.
                CobblemonResearchTasks.LOGGER.error("Error in battle fainted handler", e);
            }
            // subscribe takes a Kotlin function returning Unit, so every path of each listener,
            // including the early exits, returns Unit.INSTANCE.
            return kotlin.Unit.INSTANCE;
        });
        // Capture tracking
        CobblemonEvents.POKEMON_CAPTURED.subscribe(Priority.NORMAL, event -> {
            try {
                // Only server-side players count; any other player object on the event is ignored.
                if (event.getPlayer() instanceof ServerPlayer sp) {
                    String species = safeSpeciesName(event.getPokemon());
                    if (species != null) {
                        // One capture makes two calls: a generic progress increment of 1, then the
                        // capture handler, which also receives the ServerPlayer.
                        MasteryManager.get().incrementProgress(sp.getUUID(), species, 1);
                        MasteryManager.get().handleCaptureWithNotify(sp, sp.getUUID(), species);
                    }
                }
            } catch (Exception e) {
                CobblemonResearchTasks.LOGGER.error("Error handling mastery captured event", e);
            }
            return kotlin.Unit.INSTANCE;
        });
        // Evolution tracking
        CobblemonEvents.EVOLUTION_COMPLETE.subscribe(Priority.NORMAL, event -> {
            try {
                Pokemon pokemon = event.getPokemon();
                // The evolution is credited to whatever species the Pokémon reports when this
                // completion event fires; unowned Pokémon and offline owners are skipped.
                if (pokemon == null || pokemon.getOwnerUUID() == null) return kotlin.Unit.INSTANCE;
                ServerPlayer sp = tryResolveOwnerPlayer(pokemon);
                if (sp == null) return kotlin.Unit.INSTANCE;
                String evolvedSpecies = safeSpeciesName(pokemon);
                if (evolvedSpecies != null) {
                    MasteryManager.get().handleEvolveWithNotify(sp, sp.getUUID(), evolvedSpecies);
                }
            } catch (Exception e) {
                CobblemonResearchTasks.LOGGER.error("Error handling evolution event", e);
            }
            return kotlin.Unit.INSTANCE;
        });

        // Experience gained: robust across API variants
        try {
            // The subscription is wrapped so that, if EXPERIENCE_GAINED_EVENT_POST cannot be
            // subscribed, the catch below subscribes a LEVEL_UP_EVENT listener in its place.
            CobblemonEvents.EXPERIENCE_GAINED_EVENT_POST.subscribe(Priority.NORMAL, event -> {
                try {
                    Pokemon pokemon = null;
                    // Try common getters
                    try {
                        // tryGetMethod returns the first getter that exists; a non-Pokemon result
                        // leaves pokemon null and the event is ignored.
                        Object p = tryGetMethod(event, "getPokemon", "getRecipient", "getPokemonInstance");
                        if (p instanceof Pokemon pk) pokemon = pk;
                    } catch (Throwable ignored) {}

                    if (pokemon == null) return kotlin.Unit.INSTANCE;

                    // Try to detect levels delta via common fields; if absent, fallback to unknown (0)
                    int delta = 0;
                    try {
                        // Delta takes the largest of several estimates, each starting from 0: an
                        // explicit levels-gained value, then new minus old level (never negative),
                        // then a leveled-up flag. Example: getNewLevel 14 and getOldLevel 12 give
                        // 2 even when getLevelsGained is absent.
                        Object lg = tryGetMethod(event, "getLevelsGained", "getLevelDelta");
                        if (lg instanceof Number) delta = Math.max(delta, ((Number) lg).intValue());
                    } catch (Throwable ignored) {}
                    try {
                        Object nl = tryGetMethod(event, "getNewLevel");
                        Object ol = tryGetMethod(event, "getOldLevel");
                        if (nl instanceof Number && ol instanceof Number) {
                            delta = Math.max(delta, Math.max(0, ((Number) nl).intValue() - ((Number) ol).intValue()));
                        }
                    } catch (Throwable ignored) {}
                    // The boolean flag is only consulted when no numeric delta was found, and it
                    // can only account for one level.
                    if (delta <= 0) {
                        try {
                            Object f = tryGetMethod(event, "getLeveledUp", "isLeveledUp");
                            if (f instanceof Boolean && (Boolean) f) delta = 1;
                        } catch (Throwable ignored) {}
                    }

                    // Fallback via last-known level diff
                    Integer currLevel = getLevelSafe(pokemon);
                    // As a last resort, the current level is compared with the one stored for this
                    // UUID: stored 10 and now 13 gives delta 3. A Pokémon seen for the first time
                    // has no stored level, so it only seeds the map and yields 0.
                    UUID pid = getPokemonUuidSafe(pokemon);
                    if (delta <= 0 && currLevel != null && pid != null) {
                        Integer prev = LAST_KNOWN_LEVEL.get(pid);
                        if (prev != null && currLevel > prev) {
                            delta = Math.max(delta, currLevel - prev);
                        }
                    }
                    // The level is stored on every experience event, even with no gain, so the
                    // next comparison here or in the level-up listener starts from the latest
                    // value.
                    if (currLevel != null && pid != null) {
                        LAST_KNOWN_LEVEL.put(pid, currLevel);
                    }

                    // Nothing is reported when every estimate stayed at 0.
                    if (delta > 0) {
                        String species = safeSpeciesName(pokemon);
                        // Prefer player from event; fallback to owner UUID on the Pokémon
                        ServerPlayer sp = null;
                        try {
                            // Prefer player on the event when present
                            Object po = tryGetMethod(event, "getPlayer", "getOwner", "getUser", "getTrainer");
                            // A player object taken from the event wins over owner lookup; only
                            // ServerPlayer instances are accepted.
                            if (po instanceof ServerPlayer) sp = (ServerPlayer) po;
                            else if (po instanceof Player && po instanceof ServerPlayer) sp = (ServerPlayer) po;
                        } catch (Throwable ignored) {}

                        // Fallback to owner UUID resolution (works even if event lacks player)
                        if (sp == null) sp = tryResolveOwnerPlayer(pokemon);
                        // An unreadable species or an owner who cannot be found online drops the
                        // level gain.
                        if (species != null && sp != null) {
                            MasteryManager.get().handleLevelUpWithNotify(sp, sp.getUUID(), species, delta);
                        }
                    }
                } catch (Exception e) {
                    CobblemonResearchTasks.LOGGER.error("Error handling experience gained post event", e);
                }
                return kotlin.Unit.INSTANCE;
            });
        } catch (Throwable e) {
            // Fall back to LEVEL_UP_EVENT if this event can't be subscribed
            CobblemonEvents.LEVEL_UP_EVENT.subscribe(Priority.NORMAL, event -> {
                try {
                    // This fallback listener drops Pokémon without an owner UUID up front, unlike
                    // the second level-up listener below.
                    Pokemon pokemon = event.getPokemon();
                    if (pokemon == null || pokemon.getOwnerUUID() == null) return kotlin.Unit.INSTANCE;
                    int newLevel = event.getNewLevel();
                    int oldLevel = event.getOldLevel();
                    // At least one level is credited per event: old 7 and new 9 give 2, while old
                    // 9 and new 9 still give 1.
                    int delta = Math.max(1, newLevel - oldLevel);
                    String species = safeSpeciesName(pokemon);
                    ServerPlayer sp = tryResolveOwnerPlayer(pokemon);
                    try {
                        UUID pid = getPokemonUuidSafe(pokemon);
                        // Records the new level so that later comparisons against LAST_KNOWN_LEVEL
                        // have a baseline; this listener itself does not read the map.
                        if (pid != null) LAST_KNOWN_LEVEL.put(pid, newLevel);
                    } catch (Throwable ignored) {}
                    if (species != null && sp != null) {
                        MasteryManager.get().handleLevelUpWithNotify(sp, sp.getUUID(), species, delta);
                    }
                } catch (Exception ex) {
                    CobblemonResearchTasks.LOGGER.error("Error handling fallback level up event", ex);
                }
                return kotlin.Unit.INSTANCE;
            });
        }

        // Also listen to LevelUpEvent to catch any missed level-ups in supported versions
        try {
            // Subscription of this listener is attempted in every case, alongside whichever
            // listener was set up above, and the outer catch silently skips it if subscribing
            // fails.
            CobblemonEvents.LEVEL_UP_EVENT.subscribe(Priority.NORMAL, event -> {
                try {
                    Pokemon pokemon = event.getPokemon();
                    if (pokemon == null) return kotlin.Unit.INSTANCE;
                    // The values are held as Integer, so the null check and the reflective re-read
                    // only matter if these getters come back null.
                    Integer newLevel = event.getNewLevel();
                    Integer oldLevel = event.getOldLevel();
                    if (newLevel == null || oldLevel == null) {
                        try {
                            Object nl = tryGetMethod(event, "getNewLevel");
                            Object ol = tryGetMethod(event, "getOldLevel");
                            if (nl instanceof Number) newLevel = ((Number) nl).intValue();
                            if (ol instanceof Number) oldLevel = ((Number) ol).intValue();
                        } catch (Throwable ignored) {}
                    }
                    int delta = 0;
                    if (newLevel != null && oldLevel != null) delta = Math.max(0, newLevel - oldLevel);
                    // Compare with last-known level if present
                    UUID pid = getPokemonUuidSafe(pokemon);
                    // An event whose new level is not above the stored level is dropped, which is
                    // how a gain already recorded by the experience listener is not counted again.
                    // Example: stored 12 and event level 12 returns early; event level 13 stores
                    // 13 and continues.
                    if (pid != null && newLevel != null) {
                        Integer last = LAST_KNOWN_LEVEL.get(pid);
                        if (last != null && newLevel <= last) {
                            // Stale or duplicate level-up event; ignore
                            return kotlin.Unit.INSTANCE;
                        }
                        LAST_KNOWN_LEVEL.put(pid, newLevel);
                    }
                    // If both levels are known but not increasing (old 5, new 5, with no stored
                    // level), one level is still credited; if either level is unknown, delta stays
                    // 0 and nothing is reported.
                    if (delta <= 0 && newLevel != null && oldLevel != null) delta = 1;
                    if (delta > 0) {
                        String species = safeSpeciesName(pokemon);
                        ServerPlayer sp = tryResolveOwnerPlayer(pokemon);
                        if (species != null && sp != null) {
                            MasteryManager.get().handleLevelUpWithNotify(sp, sp.getUUID(), species, delta);
                        }
                    }
                } catch (Exception ex) {
                    CobblemonResearchTasks.LOGGER.error("Error handling LEVEL_UP_EVENT", ex);
                }
                return kotlin.Unit.INSTANCE;
            });
        } catch (Throwable ignored) {}

        // Friendship updates -> Affection mastery
        CobblemonEvents.FRIENDSHIP_UPDATED.subscribe(Priority.NORMAL, event -> {
            try {
                Pokemon pokemon = event.getPokemon();
                if (pokemon == null || pokemon.getOwnerUUID() == null) return kotlin.Unit.INSTANCE;
                // The absolute new friendship value is passed, not a change, so MasteryManager
                // receives the current friendship on each update.
                int newFriendship = event.getNewFriendship();
                String species = safeSpeciesName(pokemon);
                ServerPlayer sp = tryResolveOwnerPlayer(pokemon);
                if (species != null && sp != null) {
                    MasteryManager.get().updateFriendshipWithNotify(sp, sp.getUUID(), species, newFriendship);
                }
            } catch (Exception e) {
                CobblemonResearchTasks.LOGGER.error("Error handling friendship event", e);
            }
            return kotlin.Unit.INSTANCE;
        });

        // Fishing tracking via BOBBER_SPAWN_POKEMON_POST
        try {
            // The whole fishing listener sits inside a try, so a Cobblemon build without this
            // event only logs a warning.
            CobblemonEvents.BOBBER_SPAWN_POKEMON_POST.subscribe(Priority.NORMAL, ev -> {
                try {
                    // Extract the hooked Pokémon from common getter names
                    Object pokemonObj = tryGetMethod(ev, "getPokemon", "getSpawnedPokemon", "getPokemonInstance", "getPokemonEntity", "getEntity");
                    if (pokemonObj == null) return kotlin.Unit.INSTANCE;

                    Pokemon pokemon = extractPokemonFromAny(pokemonObj);
                    if (pokemon == null) {
                        CobblemonResearchTasks.LOGGER.debug("Fishing handler: failed to resolve Pokemon instance from event payload of type {}", pokemonObj.getClass().getName());
                        return kotlin.Unit.INSTANCE;
                    }

                    // Resolve player from the event first (robustly across API versions)
                    Object playerObj = tryGetMethod(ev, "getPlayer", "getCatchingPlayer", "getAngler", "getUser");
                    ServerPlayer sp = null;
                    UUID playerUuid = null;

                    if (playerObj instanceof ServerPlayer) {
                        sp = (ServerPlayer) playerObj;
                        playerUuid = sp.getUUID();
                    } else if (playerObj instanceof Player) {
                        playerUuid = ((Player) playerObj).getUUID();
                        if (playerObj instanceof ServerPlayer) sp = (ServerPlayer) playerObj;
                    }

                    // Fallback: read from the bobber entity if available
                    if (sp == null || playerUuid == null) {
                        Object bobberObj = tryGetMethod(ev, "getBobber", "getFishingBobber", "getHook", "getRod");
                        Object ownerObj = bobberObj != null ? tryGetMethod(bobberObj, "getOwner", "getPlayerOwner", "getOwnerEntity", "getPlayer", "getAngler") : null;
                        if (ownerObj instanceof ServerPlayer) {
                            sp = (ServerPlayer) ownerObj;
                            playerUuid = sp.getUUID();
                        } else if (ownerObj instanceof Player) {
                            playerUuid = ((Player) ownerObj).getUUID();
                            if (ownerObj instanceof ServerPlayer) sp = (ServerPlayer) ownerObj;
                        }
                    }

                    // As a last resort, fall back to the Pokémon’s owner UUID
                    if (sp == null && playerUuid == null) {
                        sp = tryResolveOwnerPlayer(pokemon);
                        if (sp != null) playerUuid = sp.getUUID();
                    }

                    // A UUID alone is enough to record the catch, so handleFishingWithNotify can
                    // receive a null player when only a UUID was resolved.
                    if (playerUuid != null) {
                        String species = safeSpeciesName(pokemon);
                        if (species != null) {
                            // Delegate to MasteryManager
                            MasteryManager.get().handleFishingWithNotify(sp, playerUuid, species);
                            if (sp != null) {
                                CobblemonResearchTasks.LOGGER.debug("Fishing: {} caught {}", sp.getName().getString(), species);
                            } else {
                                CobblemonResearchTasks.LOGGER.debug("Fishing: <unknown player> caught {}", species);
                            }
                        }
                    }
                } catch (Exception e) {
                    CobblemonResearchTasks.LOGGER.error("Error in fishing handler", e);
                }
                return kotlin.Unit.INSTANCE;
            });
        } catch (Throwable t) {
            CobblemonResearchTasks.LOGGER.warn("BOBBER_SPAWN_POKEMON_POST not available");
        }

        CobblemonResearchTasks.LOGGER.info("Cobblemon Mastery event handlers registered.");
    }

    /**
     * Unwraps a battle wrapper by trying getters and then declared fields by name, returning the
     * first value that is a Pokemon. Every failure ends in null, including a null argument, whose
     * getClass call throws into the inner catches.
     */
    private static Pokemon extractPokemon(Object battlePokemon) {
        try {
            // Try multiple common methods on Cobblemon's BattlePokemon wrapper
            try {
                Object result = battlePokemon.getClass().getMethod("getOriginalPokemon").invoke(battlePokemon);
                if (result instanceof Pokemon) {
                    return (Pokemon) result;
                }
            } catch (Throwable ignored) {}

            try {
                Object result = battlePokemon.getClass().getMethod("getEffectedPokemon").invoke(battlePokemon);
                if (result instanceof Pokemon) {
                    return (Pokemon) result;
                }
            } catch (Throwable ignored) {}

            try {
                Object result = battlePokemon.getClass().getMethod("getPokemon").invoke(battlePokemon);
                if (result instanceof Pokemon) {
                    return (Pokemon) result;
                }
            } catch (Throwable ignored) {}

            // Try direct field access as a last resort
            try {
                // Field access only sees fields declared on the runtime class, so a field
                // inherited from a superclass is not found here.
                java.lang.reflect.Field field = battlePokemon.getClass().getDeclaredField("originalPokemon");
                field.setAccessible(true);
                Object result = field.get(battlePokemon);
                if (result instanceof Pokemon) {
                    return (Pokemon) result;
                }
            } catch (Throwable ignored) {}

            try {
                java.lang.reflect.Field field = battlePokemon.getClass().getDeclaredField("effectedPokemon");
                field.setAccessible(true);
                Object result = field.get(battlePokemon);
                if (result instanceof Pokemon) {
                    return (Pokemon) result;
                }
            } catch (Throwable ignored) {}

            return null;
        } catch (Throwable t) {
            CobblemonResearchTasks.LOGGER.debug("Failed to extract Pokemon from BattlePokemon", t);
            return null;
        }
    }

    // Try to extract a Cobblemon Pokemon from any Cobblemon entity or wrapper object
    private static Pokemon extractPokemonFromAny(Object obj) {
        // Tries, in order, a direct Pokemon, the battle-wrapper unwrap, getPokemon and a pokemon
        // field, then recurses into the result of a nested getEntity or getPokemonEntity.
        if (obj == null) return null;

        // Direct instance
        if (obj instanceof Pokemon) {
            return (Pokemon) obj;
        }

        // Try BattlePokemon extraction first
        try {
            Pokemon maybeBattle = extractPokemon(obj);
            if (maybeBattle != null) return maybeBattle;
        } catch (Throwable ignored) {}

        try {
            // Try common getters that return a Pokemon
            try {
                Object res = obj.getClass().getMethod("getPokemon").invoke(obj);
                if (res instanceof Pokemon) return (Pokemon) res;
            } catch (Throwable ignored) {}

            // Field access
            try {
                java.lang.reflect.Field f = obj.getClass().getDeclaredField("pokemon");
                f.setAccessible(true);
                Object res = f.get(obj);
                if (res instanceof Pokemon) return (Pokemon) res;
            } catch (Throwable ignored) {}

            // Nested entity wrappers
            try {
                Object ent = tryGetMethod(obj, "getEntity", "getPokemonEntity");
                // The identity check stops an object whose getEntity returns itself from recursing
                // forever.
                if (ent != null && ent != obj) {
                    return extractPokemonFromAny(ent);
                }
            } catch (Throwable ignored) {}

            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Calls the first public no-argument method among the names that exists and does not throw. A
     * method that exists but returns null ends the search with null, and a null target gives null
     * because each getClass call throws into the catch.
     */
    private static Object tryGetMethod(Object target, String... methodNames) {
        for (String methodName : methodNames) {
            try {
                java.lang.reflect.Method method = target.getClass().getMethod(methodName);
                return method.invoke(target);
            } catch (Throwable e) {
                // Continue to next method name
            }
        }
        return null;
    }

    /**
     * Builds a lowercase namespaced species id from the species identifier when there is one,
     * otherwise from the name with a cobblemon: prefix unless the name already contains a colon.
     * Example: no identifier and the name Pikachu gives cobblemon:pikachu; a null Pokémon gives
     * null through the outer catch.
     */
    private static String safeSpeciesName(Pokemon p) {
        try {
            Species species = p.getSpecies();
            if (species == null) return null;
            try {
                Object idObj = species.getClass().getMethod("getIdentifier").invoke(species);
                if (idObj instanceof ResourceLocation) {
                    ResourceLocation rl = (ResourceLocation) idObj;
                    return rl.toString().toLowerCase(Locale.ROOT);
                }
                // An identifier that is not a ResourceLocation is used through its string form,
                // and blank strings are skipped.
                if (idObj != null) {
                    String s = String.valueOf(idObj);
                    if (!s.isBlank()) return s.toLowerCase(Locale.ROOT);
                }
            } catch (Throwable ignored) {}

            try {
                java.lang.reflect.Method getName = species.getClass().getMethod("getName");
                Object nameObj = getName.invoke(species);
                String path = String.valueOf(nameObj);
                if (path == null || path.isBlank()) return null;
                path = path.toLowerCase(Locale.ROOT);
                if (path.contains(":")) return path;
                return "cobblemon:" + path;
            } catch (Throwable ignored) {}

            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Collects lowercase type names, first from the Pokémon's own getTypes; only if that yields
     * nothing does it fall back to the species' primary and secondary types. The result is never
     * null and may be empty, and the HashSet keeps a repeated type only once.
     */
    private static Set<String> getSpeciesTypesLower(Pokemon pokemon) {
        Set<String> set = new HashSet<>();
        try {
            try {
                Object types = pokemon.getClass().getMethod("getTypes").invoke(pokemon);
                if (types instanceof Iterable<?>) {
                    for (Object t : (Iterable<?>) types) {
                        try {
                            java.lang.reflect.Method getName = t.getClass().getMethod("getName");
                            Object nameObj = getName.invoke(t);
                            String name = String.valueOf(nameObj);
                            if (name != null) set.add(name.toLowerCase(Locale.ROOT));
                        } catch (Throwable ignored) {}
                    }
                    if (!set.isEmpty()) return set;
                }
            } catch (Throwable ignored) {}

            Species species = pokemon.getSpecies();
            if (species == null) return set;

            try {
                Object pt = species.getClass().getMethod("getPrimaryType").invoke(species);
                if (pt != null) {
                    try { String name = String.valueOf(pt.getClass().getMethod("getName").invoke(pt)); if (name != null) set.add(name.toLowerCase(Locale.ROOT)); } catch (Throwable ignored) {}
                }
            } catch (Throwable ignored) {}

            try {
                Object st = species.getClass().getMethod("getSecondaryType").invoke(species);
                if (st != null) {
                    try { String name = String.valueOf(st.getClass().getMethod("getName").invoke(st)); if (name != null) set.add(name.toLowerCase(Locale.ROOT)); } catch (Throwable ignored) {}
                }
            } catch (Throwable ignored) {}

            return set;
        } catch (Throwable t) {
            return set;
        }
    }

    /**
     * Finds the online ServerPlayer who owns the Pokémon, using the server of its loaded entity
     * when there is one and the stored server otherwise.
     */
    private static ServerPlayer tryResolveOwnerPlayer(Pokemon p) {
        try {
            UUID owner = p.getOwnerUUID();
            PokemonEntity entity = p.getEntity();
            MinecraftServer server = currentServer;
            if (entity != null && entity.level() != null) {
                server = entity.level().getServer();
            }
            // A lookup by owner UUID goes through the player list, then a linear scan of it, and
            // then the players in the entity's level.
            if (owner != null && server != null) {
                PlayerList playerList = server.getPlayerList();
                ServerPlayer sp = playerList.getPlayer(owner);
                if (sp != null) return sp;
                for (ServerPlayer pl : playerList.getPlayers()) {
                    if (owner.equals(pl.getUUID())) return pl;
                }
            }
            if (owner != null && entity != null && entity.level() != null) {
                for (Object pl : entity.level().players()) {
                    if (pl instanceof ServerPlayer sp && owner.equals(sp.getUUID())) {
                        return sp;
                    }
                }
            }

            // When no owner match is found, every online player's party is scanned for a member
            // with the same Pokémon UUID, so a Pokémon outside any party cannot be matched this
            // way.
            UUID pid = getPokemonUuidSafe(p);
            if (pid != null && server != null) {
                for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
                    try {
                        Object party = getParty(sp);
                        if (party == null) continue;
                        java.util.List<?> all = getPartyList(party);
                        if (all == null) continue;
                        for (Object po : all) {
                            try {
                                // An entry that is not a Pokemon makes the cast throw, and the
                                // inner catch skips it.
                                UUID uid = getPokemonUuidSafe((Pokemon) po);
                                if (pid.equals(uid)) return sp;
                            } catch (Throwable ignored) {}
                        }
                    } catch (Throwable ignored) {}
                }
            }

            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    // Robust helpers to access reflection-heavy Cobblemon APIs across versions and mappings
    private static Object getParty(ServerPlayer sp) {
        // Loads the party provider class by name and invokes get(ServerPlayer) on it with no
        // receiver; if no such method exists on the class, it calls get on the Kotlin Companion
        // object instead. Any other failure, such as a missing class, gives null, and the caller
        // then skips that player.
        try {
            Class<?> prov = Class.forName("com.cobblemon.mod.common.api.storage.party.PartyProvider");
            try {
                java.lang.reflect.Method m = prov.getMethod("get", ServerPlayer.class);
                return m.invoke(null, sp);
            } catch (NoSuchMethodException ignored) {
                // Fall back to the Companion object
                Object comp = prov.getField("Companion").get(null);
                java.lang.reflect.Method m = comp.getClass().getMethod("get", ServerPlayer.class);
                return m.invoke(comp, sp);
            }
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Reads the party members as a List through getAll, then toList; a result that is not a List
     * is ignored and the next option is tried, ending in null.
     */
    private static java.util.List<?> getPartyList(Object party) {
        try {
            // party.getAll(), if it returns a List
            Object all = party.getClass().getMethod("getAll").invoke(party);
            if (all instanceof java.util.List<?>) return (java.util.List<?>) all;
        } catch (Throwable ignored) {}
        try {
            // Alternative: party.toList()
            Object arr = party.getClass().getMethod("toList").invoke(party);
            if (arr instanceof java.util.List<?>) return (java.util.List<?>) arr;
        } catch (Throwable ignored) {}
        return null;
    }
}
