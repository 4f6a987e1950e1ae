/*
 * Keeps each player's research progress for Pokémon species in memory, advances it from game
 * events and pays out item rewards. The one instance loads species level configs, task definitions
 * and reward configs from bundled resources and the config folders when it is constructed. Event
 * handlers for capture, defeat, level-up, fishing, riding and friendship find a species' tasks
 * through lenient key matching. They then raise counters or set completion flags on that player's
 * data, and may send an action-bar message. Scan methods read riding and party friendship through
 * reflection, and player data moves in and out through NBT tags or per-world JSON backup files.
 */
package github.jorgaomc.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import github.jorgaomc.CobblemonResearchTasks;
import github.jorgaomc.config.ConfigManager;
import github.jorgaomc.tasks.SpeciesTasks;
import github.jorgaomc.tasks.TaskConfigLoader;
import github.jorgaomc.tasks.TaskDefinition;
import github.jorgaomc.tasks.TaskType;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;

import org.sinytra.connector.mod.ConnectorMod;

/**
 * All state lives in instance fields of the one INSTANCE; methods that change player progress are
 * synchronized on it, while the config maps are replaced or refilled during loading.
 */
public class MasteryManager {

    // Global rewards config structs
    public static class RewardItemCfg { public String id; public int count = 1; }
    /**
     * Global reward tiers keyed by tier number; when Gson reads this, JSON object keys such as "3"
     * become Integer keys, and claimGlobalTier and buildGlobalRewardsJson only look at keys 1
     * through 7.
     */
    public static class GlobalRewardsCfg { public Map<Integer, List<RewardItemCfg>> tiers = new HashMap<>(); }
    public static class SpeciesRewardCfg { public Map<String, List<RewardItemCfg>> rewards = new HashMap<>(); }

    /**
     * Created eagerly when the class is initialized, so the constructor's file loading runs on
     * first access; the constructor is private, so get() is the only way to reach the manager.
     */
    private static final MasteryManager INSTANCE = new MasteryManager();
    public static MasteryManager get() { return INSTANCE; }

    // Tasks pipeline
    private final TaskConfigLoader taskLoader = new TaskConfigLoader();
    /**
     * Task definitions keyed by species as returned by TaskConfigLoader.loadAll; starts empty and
     * is replaced as a whole on each refresh, so a reader iterating it sees either the old map or
     * the new one.
     */
    private Map<String, SpeciesTasks> speciesTasks = Collections.emptyMap();

    /**
     * One mastery level: the progress needed and the item paid for it. The field initializers are
     * the values used when a JSON file omits a field, and defaultLevel leaves them in place for
     * indexes it does not cover.
     */
    public static class LevelCfg {
        public int required_amount = 10;
        public String reward_id = "minecraft:air";
        public int reward_count = 0;
    }

    // Tasks manager API
    public void refreshTasks() {
        // Any failure while loading leaves no tasks at all rather than a partial map, so every
        // task handler returns early until a later refresh succeeds.
        try {
            this.speciesTasks = taskLoader.loadAll();
        } catch (Exception e) {
            this.speciesTasks = Collections.emptyMap();
            CobblemonResearchTasks.LOGGER.warn("Failed to refresh tasks", e);
        }
    }

    /**
     * Looks up tasks leniently: first the lowercased key as given, then each form from
     * buildKeyVariants in order, returning the first hit. For example "cobblemon:Mr_Mime" becomes
     * "cobblemon:mr_mime"; if the loader stored "mr mime", the variant with the underscore turned
     * into a space and no namespace matches. A null key, or one where no form matches, gives null.
     */
    public SpeciesTasks getSpeciesTasks(String speciesKey) {
        if (speciesKey == null) return null;
        String key = speciesKey.toLowerCase(Locale.ROOT);
        if (speciesTasks.containsKey(key)) return speciesTasks.get(key);
        // Try variants (underscores, spaces, namespace variants)
        List<String> candidates = buildKeyVariants(key);
        for (String k : candidates) {
            SpeciesTasks st = speciesTasks.get(k);
            if (st != null) return st;
        }
        return null;
    }

    /**
     * Per-species mastery settings; levels maps a level index to its LevelCfg and is topped up by
     * ensureDefaultLevels to 3 entries for legendaries or 5 otherwise, without replacing levels a
     * file already defines.
     */
    public static class SpeciesCfg {
        public String species = "";
        public int dex = 0;
        public boolean is_legendary = false;
        public Map<Integer, LevelCfg> levels = new HashMap<>(); // 1..N based on legendary
    }

    /**
     * Pretty-printing instance used for the editable config files and the per-player backups;
     * buildPlayerSnapshotJson uses a separate plain Gson, so its output is compact.
     */
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    // In-memory caches
    private final Map<String, SpeciesCfg> bySpecies = new ConcurrentHashMap<>();
    /**
     * Per-player data keyed by UUID. Most methods create an empty PlayerMasteryData on first touch
     * through computeIfAbsent, while read paths such as getProgress, isSpeciesComplete and toNbt
     * use get and treat a missing entry as no progress.
     */
    private final Map<UUID, PlayerMasteryData> perPlayer = new ConcurrentHashMap<>();

    // Rewards caches
    private GlobalRewardsCfg globalRewards = new GlobalRewardsCfg();
    /**
     * Several keys point at the same list instance, one for each spelling that loadRewardConfigs
     * registers.
     */
    private final Map<String, List<RewardItemCfg>> speciesRewards = new ConcurrentHashMap<>(); // keyed by lowercase species id variants

    /**
     * Drops every player's in-memory data so a previous world's players do not carry over; the map
     * can be filled again through fromNbt or loadBackup.
     */
    public synchronized void resetForNewWorld(MinecraftServer server) {
        // Only clear memory; on-disk data is kept
        perPlayer.clear();
    }

    // Reset all task progress and completions for a player (keeps unlocked base data)
    public synchronized void resetTasksFor(UUID player) {
        // An unknown player just gets an empty entry; only task progress and completion are
        // cleared, while claim records and the research-book flag stay.
        PlayerMasteryData data = perPlayer.computeIfAbsent(player, k -> new PlayerMasteryData());
        for (Map.Entry<String, SpeciesMastery> e : data.species.entrySet()) {
            SpeciesMastery sm = e.getValue();
            // Null values in the species map are skipped rather than replaced.
            if (sm == null) continue;
            sm.taskProgress.clear();
            sm.taskCompleted.clear();
        }
    }

    // Reset any claimed reward flags for a player
    public synchronized void resetRewardsFor(UUID player) {
        // Clears both claim records, so every global tier and species reward can be paid out again
        // once the completion checks pass.
        PlayerMasteryData data = perPlayer.computeIfAbsent(player, k -> new PlayerMasteryData());
        data.claimedGlobalTiers.clear();
        data.claimedSpeciesRewards.clear();
    }

    // Debug helper: mark all tasks for all species as completed regardless of current progress
    // Returns how many task entries were updated
    public synchronized int completeAllTasksFor(UUID player) {
        int changed = 0;
        PlayerMasteryData data = perPlayer.computeIfAbsent(player, k -> new PlayerMasteryData());
        for (Map.Entry<String, SpeciesTasks> entry : speciesTasks.entrySet()) {
            // Task keys without a namespace get "cobblemon:", so the mastery entry is stored under
            // the namespaced form: "pikachu" is recorded under "cobblemon:pikachu". The completion
            // checks still find it through the variants that resolveSpeciesMastery tries.
            String speciesKey = entry.getKey().contains(":") ? entry.getKey() : "cobblemon:" + entry.getKey();
            SpeciesTasks st = entry.getValue();
            // Species with no task list are skipped and get no mastery entry.
            if (st == null || st.tasks == null) continue;
            SpeciesMastery sm = data.getOrCreate(speciesKey);
            for (TaskDefinition t : st.tasks) {
                changed += completeOneTask(sm, speciesKey, t);
            }
        }
        // The count grows by one for each task that completeOneTask reports as changed, so tasks
        // already at their target in its default branch add nothing.
        return changed;
    }

    // Debug helper: mark all tasks for a single species as completed
    public synchronized int completeTasksFor(UUID player, String speciesKeyRaw) {
        // Null or blank input changes nothing and reports 0.
        if (speciesKeyRaw == null || speciesKeyRaw.isBlank()) return 0;
        String key = speciesKeyRaw.toLowerCase(Locale.ROOT);
        SpeciesTasks st = getSpeciesTasks(key);
        if (st == null || st.tasks == null) return 0;
        PlayerMasteryData data = perPlayer.computeIfAbsent(player, k -> new PlayerMasteryData());
        // Unlike completeAllTasksFor, the entry is stored under the lowercased key exactly as
        // typed: "Pikachu" becomes "pikachu" with no namespace added, while the task lookup above
        // still uses the lenient variant matching.
        SpeciesMastery sm = data.getOrCreate(key);
        int changed = 0;
        for (TaskDefinition t : st.tasks) {
            changed += completeOneTask(sm, key, t);
        }
        return changed;
    }

    /**
     * Brings one task to its target and returns 1 if it counts as changed, otherwise 0. Progress
     * is only topped up by the missing difference: a friendship target of 160 with 40 recorded
     * adds 120. Friendship, capture and evolve tasks are also flagged completed and always return
     * 1; other types only get their progress raised and return 0 when already at or above target.
     */
    private int completeOneTask(SpeciesMastery sm, String speciesKey, TaskDefinition t) {
        if (t == null || t.type == null) return 0;
        int before = sm.getTaskProgress(t.id);
        switch (t.type) {
            case FRIENDSHIP_AT_LEAST: {
                // The explicit friendship threshold wins over the generic amount, and the target
                // is at least 1, so a zero or negative setting still needs one point.
                int target = Math.max(1, t.friendship != null ? t.friendship : t.getAmountOrDefault(1));
                if (before < target) sm.addTaskProgress(t.id, (target - before));
                sm.setTaskCompleted(t.id);
                return 1;
            }
            case CAPTURE_THIS:
            case EVOLVE_THIS: {
                // Capture and evolve use a target of 1 here whatever amount is configured; the
                // completed flag set next is what the completion checks read first.
                int target = 1;
                if (before < target) sm.addTaskProgress(t.id, (target - before));
                sm.setTaskCompleted(t.id);
                return 1;
            }
            default: {
                int target = Math.max(1, t.getAmountOrDefault(1));
                if (before < target) {
                    sm.addTaskProgress(t.id, (target - before));
                    return 1;
                }
                return 0;
            }
        }
    }

    /**
     * Loads reward configs in a set order: create the rewards folder, copy any missing bundled
     * defaults, read the global tiers file, then rebuild speciesRewards from every .json in the
     * species folder. A failure in the outer steps is logged and leaves whatever state was
     * reached; a bad species file is logged and skipped on its own.
     */
    private void loadRewardConfigs() {
        try {
            Path dir = ConfigManager.getRewardsDir();
            Files.createDirectories(dir);
            // Copy bundled defaults once
            ensureBundledRewardDefaults(dir);

            // Load global
            Path global = ConfigManager.getGlobalRewardsFile();
            if (Files.exists(global)) {
                try (Reader r = Files.newBufferedReader(global)) {
                    GlobalRewardsCfg g = gson.fromJson(r, GlobalRewardsCfg.class);
                    // A file that parses to null or has no tiers falls back to an empty config, so
                    // later tier lookups return null instead of throwing.
                    if (g != null && g.tiers != null) this.globalRewards = g; else this.globalRewards = new GlobalRewardsCfg();
                }
            } else {
                this.globalRewards = new GlobalRewardsCfg();
            }

            // Load species
            this.speciesRewards.clear();
            Path spDir = ConfigManager.getSpeciesRewardsDir();
            Files.createDirectories(spDir);
            try (Stream<Path> stream = Files.list(spDir)) {
                // Files.list gives no defined order, and keys below are added with putIfAbsent, so
                // when two files claim the same spelling the one listed first keeps it.
                stream.filter(p -> p.toString().endsWith(".json")).forEach(p -> {
                    try (Reader r = Files.newBufferedReader(p)) {
                        List<RewardItemCfg> items = new ArrayList<>();
                        JsonElement je = JsonParser.parseReader(r);
                        String speciesField = null;
                        // Accepted shapes are an object with a species field and a rewards or
                        // items array, or a bare array of items. A bare array is paired with an
                        // empty object, so the field checks miss and the array branch takes it.
                        if (je != null && (je.isJsonObject() || je.isJsonArray())) {
                            JsonObject obj = je.isJsonObject() ? je.getAsJsonObject() : new JsonObject();
                            if (obj.has("species") && obj.get("species").isJsonPrimitive()) {
                                speciesField = obj.get("species").getAsString();
                            }
                            JsonArray arr = null;
                            // rewards wins over items when a file has both.
                            if (obj.has("rewards") && obj.get("rewards").isJsonArray()) {
                                arr = obj.getAsJsonArray("rewards");
                            } else if (obj.has("items") && obj.get("items").isJsonArray()) {
                                arr = obj.getAsJsonArray("items");
                            } else if (obj.has("0")) {
                                // no-op
                            } else if (je.isJsonArray()) { // already array
                                arr = je.getAsJsonArray();
                            }
                            if (arr != null) {
                                for (JsonElement e : arr) {
                                    try {
                                        // Each entry needs an id; an entry that is not an object
                                        // or has no id throws and is dropped alone, leaving the
                                        // rest of the list intact.
                                        JsonObject o = e.getAsJsonObject();
                                        RewardItemCfg ri = new RewardItemCfg();
                                        ri.id = o.get("id").getAsString();
                                        // A count below 1, including 0 or a negative value, is
                                        // raised to 1, and a missing count means 1.
                                        ri.count = o.has("count") ? Math.max(1, o.get("count").getAsInt()) : 1;
                                        items.add(ri);
                                    } catch (Exception ignored) {}
                                }
                            }
                        }
                        // Register species key
                        List<String> variants = new ArrayList<>();
                        // With a species field, the name is registered in four spellings, each
                        // bare and with a namespace: "Mr Mime" gives "mr mime", "mr_mime",
                        // "mr-mime" and "mrmime", plus each one prefixed with "cobblemon:". A name
                        // that already has a namespace is registered as it is.
                        if (speciesField != null && !speciesField.isBlank()) {
                            // Normalize and register multiple variants
                            String s = speciesField.toLowerCase(Locale.ROOT).trim();
                            String unders = s.replace(' ', '_');
                            String hyph = s.replace(' ', '-');
                            String nospace = s.replace(" ", "");
                            String[] bases = new String[] { s, unders, hyph, nospace };
                            for (String b : bases) {
                                if (b == null || b.isBlank()) continue;
                                String withNs = b.contains(":") ? b : ("cobblemon:" + b);
                                speciesRewards.putIfAbsent(withNs, items);
                                speciesRewards.putIfAbsent(b, items);
                            }
                        } else {
                            // Without a species field the file name decides: the five characters
                            // of ".json" are cut off, then underscore and space variants are
                            // registered. For example "mr_mime.json" gives "mr_mime", "mrmime" and
                            // "mr-mime", each also with "cobblemon:".
                            String name = p.getFileName().toString();
                            String stem = name.substring(0, name.length() - 5).toLowerCase(Locale.ROOT);
                            variants.add(stem);
                            variants.add(stem.replace("_", ""));
                            variants.add(stem.replace("_", "-"));
                            variants.add(stem.replace(" ", ""));
                            variants.add(stem.replace(" ", "-"));
                            for (String v : variants) {
                                if (v == null || v.isBlank()) continue;
                                String withNs = v.contains(":") ? v : ("cobblemon:" + v);
                                speciesRewards.putIfAbsent(withNs, items);
                                speciesRewards.putIfAbsent(v, items);
                            }
                        }
                    } catch (Exception e) {
                        CobblemonResearchTasks.LOGGER.warn("Bad species rewards {}: {}", p.getFileName(), e.toString());
                    }
                });
            }
        } catch (Exception e) {
            CobblemonResearchTasks.LOGGER.warn("Failed to load rewards config", e);
        }
    }
    /**
     * Copies bundled reward files into the config folder only where no file exists yet, so edits
     * survive restarts. Species files come from names listed one per line in a bundled index.txt,
     * skipping blank lines, lines starting with # and anything not ending in .json; with no index,
     * only pikachu.json is copied. Exceptions are swallowed throughout, so a missing resource just
     * means no default file.
     */
    private void ensureBundledRewardDefaults(Path dir) {
        try {
            // global.json
            try (InputStream resG = ConnectorMod.getModResourceAsStream(MasteryManager.class, "/data/cobblemonresearchtasks/rewards/global.json")) {
                if (resG != null && !Files.exists(ConfigManager.getGlobalRewardsFile())) {
                    Files.createDirectories(dir);
                    Files.copy(resG, ConfigManager.getGlobalRewardsFile());
                }
            }
            // species index
            Path spDir = ConfigManager.getSpeciesRewardsDir();
            Files.createDirectories(spDir);
            try (InputStream indexStream = ConnectorMod.getModResourceAsStream(MasteryManager.class, "/data/cobblemonresearchtasks/rewards/species/index.txt")) {
                if (indexStream != null) {
                    String content = new String(indexStream.readAllBytes(), StandardCharsets.UTF_8);
                    // Splitting on newline and then trimming each line also removes a trailing
                    // carriage return left by Windows-style line endings.
                    for (String line : content.split("\n")) {
                        String name = line.trim();
                        if (name.isEmpty() || name.startsWith("#")) continue;
                        if (!name.endsWith(".json")) continue;
                        Path target = spDir.resolve(name);
                        if (Files.exists(target)) continue;
                        try (InputStream res = ConnectorMod.getModResourceAsStream(MasteryManager.class, "/data/cobblemonresearchtasks/rewards/species/" + name)) {
                            if (res != null) Files.copy(res, target);
                        } catch (Exception ignored) {}
                    }
                } else {
                    // fallback pikachu
                    try (InputStream resP = ConnectorMod.getModResourceAsStream(MasteryManager.class, "/data/cobblemonresearchtasks/rewards/species/pikachu.json")) {
                        Path targetP = spDir.resolve("pikachu.json");
                        if (resP != null && !Files.exists(targetP)) Files.copy(resP, targetP);
                    } catch (Exception ignored) {}
                }
            } catch (Exception ignored) {}
        } catch (Exception ignored) {}
    }

    /**
     * Emits exactly tiers 1 to 7, with an empty items array for tiers that have no rewards,
     * matching the range claimGlobalTier accepts; counts are written as at least 1.
     */
    private JsonElement buildGlobalRewardsJson() {
        JsonObject root = new JsonObject();
        JsonArray tiers = new JsonArray();
        for (int i=1;i<=7;i++) {
            JsonObject tier = new JsonObject();
            tier.addProperty("tier", i);
            JsonArray items = new JsonArray();
            List<RewardItemCfg> list = globalRewards.tiers.get(i);
            if (list != null) for (RewardItemCfg it : list) { JsonObject item = new JsonObject(); item.addProperty("id", it.id); item.addProperty("count", Math.max(1, it.count)); items.add(item);} 
            tier.add("items", items);
            tiers.add(tier);
        }
        root.add("tiers", tiers);
        return root;
    }

    /**
     * Writes one property per key in speciesRewards, so a list registered under several spellings
     * appears once per spelling, for example under both "pikachu" and "cobblemon:pikachu".
     */
    private JsonElement buildSpeciesRewardsJson() {
        JsonObject root = new JsonObject();
        for (Map.Entry<String, List<RewardItemCfg>> e : speciesRewards.entrySet()) {
            JsonArray items = new JsonArray();
            List<RewardItemCfg> list = e.getValue();
            if (list != null) for (RewardItemCfg it : list) { JsonObject item = new JsonObject(); item.addProperty("id", it.id); item.addProperty("count", Math.max(1, it.count)); items.add(item);} 
            root.add(e.getKey(), items);
        }
        return root;
    }

    /**
     * Pays out a global tier once per player when overall completion reaches that tier's
     * percentage. A tier outside 1 to 7, a null player or an already claimed tier returns with no
     * message. The claim is recorded only after items are given, so a tier with no configured
     * rewards stays unclaimed and can be claimed later.
     */
    public void claimGlobalTier(ServerPlayer sp, int tier) {
        if (sp == null || tier < 1 || tier > 7) return;
        UUID uuid = sp.getUUID();
        PlayerMasteryData data = perPlayer.computeIfAbsent(uuid, k -> new PlayerMasteryData());
        if (data.claimedGlobalTiers.contains(tier)) return;

    // Required completion percent for tiers 1 to 7, read at index tier-1; its length must stay in
    // step with the 1 to 7 range check above and with buildGlobalRewardsJson.
    int[] required = {10,25,40,55,70,85,95};
        float pct = computeOverallCompletionPercent(data);
        // The small tolerance lets a value that falls just short of the threshold through float
        // rounding still pass. For example 13 of 30 tasks done gives about 43.3, which meets tier
        // 3 at 40 but not tier 4 at 55.
        if (pct + 1e-6 < required[tier-1]) {
            sendActionBar(sp, "Not enough completion for tier " + tier);
            return;
        }
        List<RewardItemCfg> items = globalRewards.tiers.get(tier);
        if (items == null || items.isEmpty()) {
            sendActionBar(sp, "No rewards configured for tier " + tier);
            return;
        }
        giveRewards(sp, items);
        data.claimedGlobalTiers.add(tier);
        sendActionBar(sp, "Completed Tier " + tier + " of the Research Tasks");
    }

    /**
     * Pays out a species reward once per player after every task of that species counts as done.
     * The key is lowercased and gets "cobblemon:" if it has no namespace, so "Pikachu" is checked
     * and recorded as "cobblemon:pikachu", one of the spellings loadRewardConfigs registers.
     */
    public void claimSpeciesReward(ServerPlayer sp, String speciesKey) {
        if (sp == null || speciesKey == null) return;
        String key = speciesKey.toLowerCase(Locale.ROOT);
        if (!key.contains(":")) key = "cobblemon:" + key;
        UUID uuid = sp.getUUID();
        PlayerMasteryData data = perPlayer.computeIfAbsent(uuid, k -> new PlayerMasteryData());
        if (data.claimedSpeciesRewards.contains(key)) return;

        // require all tasks completed
        if (!isSpeciesComplete(uuid, key)) {
            sendActionBar(sp, "Complete all tasks first");
            return;
        }
        // Only this exact namespaced key is tried here, not the wider variant list used to find
        // tasks.
        List<RewardItemCfg> items = speciesRewards.get(key);
        if (items == null || items.isEmpty()) {
            sendActionBar(sp, "No rewards configured for this Pokémon");
            return;
        }
        giveRewards(sp, items);
        data.claimedSpeciesRewards.add(key);
        sendActionBar(sp, "Claimed species reward");
    }

    /**
     * Gives each configured item, skipping entries with no id, an id that does not parse, or an id
     * missing from the item registry; counts are at least 1.
     */
    private void giveRewards(ServerPlayer sp, List<RewardItemCfg> items) {
        for (RewardItemCfg it : items) {
            if (it == null || it.id == null) continue;
            ResourceLocation id = ResourceLocation.tryParse(it.id);
            if (id == null) continue;
            var opt = BuiltInRegistries.ITEM.getOptional(id);
            Item item = opt.orElse(null);
            if (item == null) continue;
            ItemStack stack = new ItemStack(item, Math.max(1, it.count));
            // The inventory receives a copy, so the stack held here is not changed by the insert
            // attempt; if add returns false, that stack is dropped into the world by the player
            // instead.
            boolean added = sp.getInventory().add(stack.copy());
            if (!added) sp.drop(stack, false);
        }
    }

    /**
     * A species counts as complete when each of its tasks is flagged completed or has progress at
     * its threshold. Friendship uses its own threshold and the listed counting types use amount,
     * while any other type, such as evolve, counts only through the flag. No task list, no player
     * data or no mastery entry means not complete. The same rule is written out again in
     * computeOverallCompletionPercent and twice in buildPlayerSnapshotJson, so a change must be
     * made in all four places.
     */
    private boolean isSpeciesComplete(UUID player, String speciesKey) {
        SpeciesTasks tasks = getSpeciesTasks(speciesKey);
        if (tasks == null || tasks.tasks == null || tasks.tasks.isEmpty()) return false;
        PlayerMasteryData data = perPlayer.get(player);
        if (data == null) return false;
        SpeciesMastery sm = resolveSpeciesMastery(data, speciesKey);
        if (sm == null) return false;
        Set<String> comp = sm.getTaskCompletedSetCopy();
        Map<String, Integer> prog = sm.getTaskProgressMapCopy();
        int completed = 0;
        for (TaskDefinition t : tasks.tasks) {
            boolean done = comp.contains(t.id);
            if (!done) {
                switch (t.type) {
                    case FRIENDSHIP_AT_LEAST -> {
                        int p = prog.getOrDefault(t.id, 0);
                        int thr = t.friendship != null ? t.friendship : t.getAmountOrDefault(1);
                        if (p >= Math.max(1, thr)) done = true;
                    }
                    case CAPTURE_THIS, DEFEAT_ANY_COUNT, DEFEAT_SPECIES, DEFEAT_TYPE_COUNT, LEVEL_UP_COUNT, FISH_THIS, RIDE_DISTANCE_BLOCKS -> {
                        int p = prog.getOrDefault(t.id, 0);
                        if (p >= Math.max(1, t.getAmountOrDefault(1))) done = true;
                    }
                    default -> {}
                }
            }
            if (done) completed++;
        }
        return completed >= tasks.tasks.size();
    }

    /**
     * Finds a player's mastery entry for a key by trying the lowercased key first and then every
     * buildKeyVariants form. Progress stored as "cobblemon:pikachu" is therefore found from a task
     * key "pikachu", and the reverse.
     */
    private SpeciesMastery resolveSpeciesMastery(PlayerMasteryData data, String key) {
        if (data == null || key == null) return null;
        String k = key.toLowerCase(Locale.ROOT);
        SpeciesMastery sm = data.species.get(k);
        if (sm != null) return sm;
        for (String v : buildKeyVariants(k)) {
            sm = data.species.get(v);
            if (sm != null) return sm;
        }
        return null;
    }

    /**
     * Overall completion as a percent of all configured tasks across every species, using the same
     * done rule as isSpeciesComplete. Species the player has never touched still add their tasks
     * to the total. For example 13 done out of 30 gives about 43.3, and zero configured tasks
     * gives 0 instead of dividing by zero.
     */
    private float computeOverallCompletionPercent(PlayerMasteryData data) {
        if (data == null) return 0f;
        int total = 0, completed = 0;
        for (Map.Entry<String, SpeciesTasks> entry : speciesTasks.entrySet()) {
            SpeciesTasks st = entry.getValue();
            if (st == null || st.tasks == null) continue;
            total += st.tasks.size();
            SpeciesMastery sm = resolveSpeciesMastery(data, entry.getKey());
            Set<String> compSet = sm != null ? sm.getTaskCompletedSetCopy() : Collections.emptySet();
            if (sm != null) {
                Map<String, Integer> prog = sm.getTaskProgressMapCopy();
                for (TaskDefinition t : st.tasks) {
                    boolean done = compSet.contains(t.id);
                    if (!done) {
                        switch (t.type) {
                            case FRIENDSHIP_AT_LEAST -> {
                                int p = prog.getOrDefault(t.id, 0);
                                int thr = t.friendship != null ? t.friendship : t.getAmountOrDefault(1);
                                if (p >= Math.max(1, thr)) done = true;
                            }
                            case CAPTURE_THIS, DEFEAT_ANY_COUNT, DEFEAT_SPECIES, DEFEAT_TYPE_COUNT, LEVEL_UP_COUNT, FISH_THIS, RIDE_DISTANCE_BLOCKS -> {
                                int p = prog.getOrDefault(t.id, 0);
                                if (p >= Math.max(1, t.getAmountOrDefault(1))) done = true;
                            }
                            default -> {}
                        }
                    }
                    if (done) completed++;
                }
            }
        }
        if (total <= 0) return 0f;
        return (completed * 100.0f) / total;
    }

    /**
     * Expands a species key into lookup spellings, in insertion order with duplicates removed. The
     * namespace is the part before the first colon, or cobblemon if there is none. Each path
     * spelling is added bare, with its namespace, and with cobblemon: when the namespace differs.
     * For example "mr mime" gives "mr mime", "cobblemon:mr mime", "mr_mime", "cobblemon:mr_mime",
     * "mr-mime", "cobblemon:mr-mime", "mrmime" and "cobblemon:mrmime". Null or blank input gives
     * an empty list.
     */
    private List<String> buildKeyVariants(String raw) {
        String k = raw == null ? "" : raw.toLowerCase(Locale.ROOT).trim();
        Set<String> out = new LinkedHashSet<>();
        if (k.isEmpty()) return new ArrayList<>();
        // Split namespace
        String base = k;
        String ns = base;
        String path = base;
        int c = base.indexOf(":");
        if (c >= 0) {
            ns = base.substring(0, c);
            path = base.substring(c+1);
        } else {
            ns = "cobblemon"; // default fallback
            path = base;
        }
        // Variants for path
        List<String> pathVars = new ArrayList<>();
        pathVars.add(path);
        pathVars.add(path.replace(' ', '_'));
        pathVars.add(path.replace(' ', '-'));
        pathVars.add(path.replace(" ", ""));
        // Space fallback from underscores/hyphens
        pathVars.add(path.replace('_', ' '));
        pathVars.add(path.replace('-', ' '));
        // Compact (remove separators) as an additional fallback
        pathVars.add(path.replace("_", ""));
        pathVars.add(path.replace("-", ""));
        for (String p : pathVars) {
            // Blank spellings are skipped: a key like "cobblemon:" has an empty path that adds
            // nothing here, though the normalized base is still added below.
            if (p == null || p.isBlank()) continue;
            out.add(p);
            out.add(ns + ":" + p);
            if (!"cobblemon".equals(ns)) {
                out.add("cobblemon:" + p);
            }
        }
        // Also include original normalized forms
        out.add(base);
        return new ArrayList<>(out);
    }

    /**
     * The true flag shows the text on the action bar above the hotbar rather than in chat.
     */
    public void sendActionBar(ServerPlayer sp, String msg) {
        if (sp == null || msg == null) return;
        sp.displayClientMessage(Component.literal(msg).withStyle(ChatFormatting.GOLD), true);
    }

    /**
     * Lowercases the key only, with no namespace or variant matching; speciesKey must not be null.
     */
    private SpeciesMastery getOrCreateSpeciesMastery(UUID player, String speciesKey) {
        PlayerMasteryData data = perPlayer.computeIfAbsent(player, k -> new PlayerMasteryData());
        return data.getOrCreate(speciesKey.toLowerCase(Locale.ROOT));
    }

    // ------------------- Helpers for labels and messaging -------------------
    private String prettifySpecies(String speciesKey) {
        if (speciesKey == null) return "this Pokémon";
        // Drops the namespace and capitalizes the first letter, so "cobblemon:pikachu" becomes
        // "Pikachu"; a null key or an empty path gives the generic "this Pokémon".
        int idx = speciesKey.indexOf(":");
        String path = idx >= 0 ? speciesKey.substring(idx + 1) : speciesKey;
        if (path.isEmpty()) return "this Pokémon";
        // Capitalize first letter
        return Character.toUpperCase(path.charAt(0)) + path.substring(1);
    }

    /**
     * Builds the text for completion messages. A non-blank task title wins; otherwise the text is
     * built from the type, the amount (default 1) and the species name. A DEFEAT_TYPE_COUNT task
     * with amount 5 and target type "fire" on "cobblemon:charmander" reads "Defeat 5 fire-type
     * Pokémon using Charmander".
     */
    private String buildTaskLabel(String speciesKey, TaskDefinition t) {
        if (t == null || t.type == null) return "Task";
        if (t.title != null && !t.title.isBlank()) return t.title;
        String s = prettifySpecies(speciesKey);
        int amt = t.getAmountOrDefault(1);
        String type = t.targetType != null ? t.targetType : "";
        String targetSpecies = t.targetSpecies != null ? t.targetSpecies : "target";
        return switch (t.type) {
            case FRIENDSHIP_AT_LEAST -> "Reach friendship " + (t.friendship != null ? t.friendship : amt) + "+ with " + s;
            case CAPTURE_THIS -> amt > 1 ? ("Capture this Pokémon " + amt + "×") : "Capture this Pokémon";
            case EVOLVE_THIS -> "Evolve this Pokémon";
            case DEFEAT_ANY_COUNT -> "Defeat " + amt + " Pokémon using " + s;
            case DEFEAT_SPECIES -> "Defeat " + targetSpecies + " " + amt + "× using " + s;
            case DEFEAT_TYPE_COUNT -> "Defeat " + amt + " " + type + "-type Pokémon using " + s;
            case LEVEL_UP_COUNT -> "Level up " + s + " " + amt + "×";
            case FISH_THIS -> "Fish up this Pokémon " + amt + "×";
            case RIDE_DISTANCE_BLOCKS -> "Ride " + s + " for " + Math.max(1, amt) + " blocks";
            default -> "Task";
        };
    }

    // Progress helpers (generic)
    public synchronized void handleDefeat(UUID player, String attackerSpecies, String targetSpecies, Set<String> targetTypesLower) {
        handleDefeatWithNotify(null, player, attackerSpecies, targetSpecies, targetTypesLower);
    }
    /**
     * Credits a defeat to the attacking species' tasks. Any-count tasks always gain one; species
     * tasks gain one when the defeated key equals a spelling of the configured target; type tasks
     * gain one when the defeated Pokémon's types include the configured type. Once the attacker
     * has tasks, its entry is created even if none match, and with a null sp no messages are sent.
     */
    public synchronized void handleDefeatWithNotify(ServerPlayer sp, UUID player, String attackerSpecies, String targetSpecies, Set<String> targetTypesLower) {
        if (attackerSpecies == null) return;
        String attackerKey = attackerSpecies.toLowerCase(Locale.ROOT);
        SpeciesTasks tasks = getSpeciesTasks(attackerKey);
        if (tasks == null || tasks.tasks == null) return;
        PlayerMasteryData data = perPlayer.computeIfAbsent(player, k -> new PlayerMasteryData());
        SpeciesMastery sm = data.getOrCreate(attackerKey);
        for (TaskDefinition t : tasks.tasks) {
            switch (t.type) {
                case DEFEAT_ANY_COUNT -> {
                    int before = sm.getTaskProgress(t.id);
                    sm.addTaskProgress(t.id, 1);
                    maybeNotifyCompleted(sp, attackerKey, t, before);
                }
                case DEFEAT_SPECIES -> {
                    if (targetSpecies != null && t.targetSpecies != null && !t.targetSpecies.isBlank()) {
                        String targetKey = t.targetSpecies.toLowerCase(Locale.ROOT).trim();
                        // Use variants to normalize separators and namespace
                        List<String> variants = buildKeyVariants(targetKey);
                        boolean matches = false;
                        String defeatedKey = targetSpecies.toLowerCase(Locale.ROOT);
                        for (String v : variants) {
                            if (defeatedKey.equals(v)) { matches = true; break; }
                        }
                        if (matches) {
                            int before = sm.getTaskProgress(t.id);
                            sm.addTaskProgress(t.id, 1);
                            maybeNotifyCompleted(sp, attackerKey, t, before);
                        }
                    }
                }
                case DEFEAT_TYPE_COUNT -> {
                    // The type set is compared as given, so callers must pass types that are
                    // already lowercase; only the configured type is lowercased and trimmed here.
                    if (t.targetType != null && !t.targetType.isBlank() && targetTypesLower != null && !targetTypesLower.isEmpty()) {
                        String type = t.targetType.toLowerCase(Locale.ROOT).trim();
                        if (targetTypesLower.contains(type)) {
                            int before = sm.getTaskProgress(t.id);
                            sm.addTaskProgress(t.id, 1);
                            maybeNotifyCompleted(sp, attackerKey, t, before);
                        }
                    }
                }
                default -> {}
            }
        }
    }

    public synchronized void handleEvolve(UUID player, String species) { handleEvolveWithNotify(null, player, species); }
    /**
     * Evolve tasks have no counter: each one for the species is flagged completed directly, and a
     * message is sent only when the flag first flips. species must not be null.
     */
    public synchronized void handleEvolveWithNotify(ServerPlayer sp, UUID player, String species) {
        String key = species.toLowerCase(Locale.ROOT);
        SpeciesTasks tasks = getSpeciesTasks(key);
        if (tasks == null || tasks.tasks == null) return;
        PlayerMasteryData data = perPlayer.computeIfAbsent(player, k -> new PlayerMasteryData());
        SpeciesMastery sm = data.getOrCreate(key);
        for (TaskDefinition t : tasks.tasks) if (t.type == TaskType.EVOLVE_THIS) {
            boolean was = sm.isTaskCompleted(t.id);
            sm.setTaskCompleted(t.id);
            if (!was && sp != null) sendActionBar(sp, "Completed: " + buildTaskLabel(key, t));
        }
    }

    public synchronized void handleLevelUp(UUID player, String species, int levelsGained) { handleLevelUpWithNotify(null, player, species, levelsGained); }
    public synchronized void handleLevelUpWithNotify(ServerPlayer sp, UUID player, String species, int levelsGained) {
        // A zero or negative gain is counted as one level, so each call adds at least 1; a gain of
        // 3 levels adds 3 to every level-up task.
        if (levelsGained <= 0) levelsGained = 1;
        String key = species.toLowerCase(Locale.ROOT);
        SpeciesTasks tasks = getSpeciesTasks(key);
        if (tasks == null || tasks.tasks == null) return;
        PlayerMasteryData data = perPlayer.computeIfAbsent(player, k -> new PlayerMasteryData());
        SpeciesMastery sm = data.getOrCreate(key);
        for (TaskDefinition t : tasks.tasks) {
            if (t.type == TaskType.LEVEL_UP_COUNT) {
                int before = sm.getTaskProgress(t.id);
                sm.addTaskProgress(t.id, levelsGained);
                maybeNotifyCompleted(sp, key, t, before);
            }
        }
    }

    /**
     * Sends a completion message only when this update moved progress across the target, comparing
     * the caller's before value with the progress stored now. With target 10, before 9 and after
     * 10 sends a message, while before 10 and after 11 does not. Progress is read through sp's own
     * UUID, so sp must be the player whose data was just changed.
     */
    private void maybeNotifyCompleted(ServerPlayer sp, String speciesKey, TaskDefinition t, int before) {
        if (sp == null) return;
        int target = 1;
        if (t.type == TaskType.FRIENDSHIP_AT_LEAST) target = Math.max(1, t.friendship != null ? t.friendship : t.getAmountOrDefault(1));
        else if (t.type == TaskType.EVOLVE_THIS) target = 1;
        else if (t.type == TaskType.CAPTURE_THIS) target = Math.max(1, t.getAmountOrDefault(1));
        else target = Math.max(1, t.getAmountOrDefault(1));
        PlayerMasteryData data = perPlayer.computeIfAbsent(sp.getUUID(), k -> new PlayerMasteryData());
        SpeciesMastery sm = data.getOrCreate(speciesKey);
        int after = sm.getTaskProgress(t.id);
        boolean completedNow = (before < target) && (after >= target);
        if (completedNow) sendActionBar(sp, "Completed: " + buildTaskLabel(speciesKey, t));
    }

    public synchronized void handleFishing(UUID player, String species) { handleFishingWithNotify(null, player, species); }
    /**
     * Adds one to every fishing task of the caught species; a null species is ignored.
     */
    public synchronized void handleFishingWithNotify(ServerPlayer sp, UUID player, String species) {
        if (species == null) return;
        String key = species.toLowerCase(Locale.ROOT);
        SpeciesTasks tasks = getSpeciesTasks(key);
        if (tasks == null || tasks.tasks == null) return;
        PlayerMasteryData data = perPlayer.computeIfAbsent(player, k -> new PlayerMasteryData());
        SpeciesMastery sm = data.getOrCreate(key);
        for (TaskDefinition t : tasks.tasks) if (t.type == TaskType.FISH_THIS) {
            int before = sm.getTaskProgress(t.id);
            sm.addTaskProgress(t.id, 1);
            maybeNotifyCompleted(sp, key, t, before);
        }
    }

    /**
     * Adds the whole blocks ridden to every riding-distance task of that species; a null species
     * or a distance of zero or less is ignored.
     */
    public synchronized void handleRidingDistanceWithNotify(ServerPlayer sp, UUID player, String species, int blocks) {
        if (species == null || blocks <= 0) return;
        String key = species.toLowerCase(Locale.ROOT);
        SpeciesTasks tasks = getSpeciesTasks(key);
        if (tasks == null || tasks.tasks == null) return;
        PlayerMasteryData data = perPlayer.computeIfAbsent(player, k -> new PlayerMasteryData());
        SpeciesMastery sm = data.getOrCreate(key);
        for (TaskDefinition t : tasks.tasks) if (t.type == TaskType.RIDE_DISTANCE_BLOCKS) {
            int before = sm.getTaskProgress(t.id);
            sm.addTaskProgress(t.id, blocks);
            maybeNotifyCompleted(sp, key, t, before);
        }
    }

    // Track riding progress per player (last rider position/species)
    private static class RideTrack { double lastX, lastY, lastZ; String species; double remainder; }
    /**
     * Last known position, species and leftover fraction of a block for each rider. An entry is
     * removed once the player is not riding a Pokémon whose species can be read, so a new ride
     * starts with no carried remainder.
     */
    private final Map<UUID, RideTrack> rideTracking = new HashMap<>();

    /**
     * Walks the online players once per call, measures horizontal movement since the previous call
     * while they ride a Pokémon, and credits whole blocks to the ridden species. An error for one
     * player is swallowed and the loop moves on to the next.
     */
    public void scanAndUpdateRiding(MinecraftServer server) {
        try {
            for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
                try {
                    Entity vehicle = sp.getVehicle();
                    if (vehicle == null) { rideTracking.remove(sp.getUUID()); continue; }
                    String species = resolveRiddenPokemonSpecies(vehicle);
                    if (species == null) { rideTracking.remove(sp.getUUID()); continue; }
                    // A first sighting records the current position, so the first call of a ride
                    // measures zero distance and credits nothing.
                    RideTrack rt = rideTracking.computeIfAbsent(sp.getUUID(), k -> {
                        RideTrack r = new RideTrack();
                        r.species = species;
                        r.lastX = sp.getX(); r.lastY = sp.getY(); r.lastZ = sp.getZ();
                        r.remainder = 0;
                        return r;
                    });
                    double x = sp.getX(); double y = sp.getY(); double z = sp.getZ();
                    double dx = x - rt.lastX; double dy = y - rt.lastY; double dz = z - rt.lastZ;
                    // Only horizontal distance counts, so climbing or falling in place adds
                    // nothing.
                    double dist = Math.hypot(dx, dz); // horizontal blocks only
                    // Always update last position and species
                    rt.lastX = x; rt.lastY = y; rt.lastZ = z; rt.species = species;
                    // Tiny movements are skipped without touching the remainder.
                    if (dist <= 0.0001) continue;
                    // Fractions carry over between calls: 0.6 then 0.7 blocks gives 1.3, which
                    // credits 1 block and keeps 0.3. The 1e-6 nudge lets a total like 2.9999999
                    // from float error count as 3, leaving a tiny negative remainder.
                    double total = rt.remainder + dist;
                    int fullBlocks = (int)Math.floor(total + 1e-6);
                    rt.remainder = total - fullBlocks;
                    if (fullBlocks > 0) {
                        handleRidingDistanceWithNotify(sp, sp.getUUID(), species, fullBlocks);
                    }
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Reads the species of a ridden entity by reflection, trying a public getPokemon(), then
     * getOriginalPokemon(), then a field named pokemon on the entity's own class, since
     * getDeclaredField does not search superclasses. The first non-null Pokémon found decides; if
     * every attempt fails, the null result makes scanAndUpdateRiding drop the player's track.
     */
    private String resolveRiddenPokemonSpecies(Object vehicle) {
        if (vehicle == null) return null;
        // Try common reflective paths: getPokemon(), getOriginalPokemon(), field pokemon
        try {
            Class<?> clazz = vehicle.getClass();
            try {
                Object pokemon = clazz.getMethod("getPokemon").invoke(vehicle);
                if (pokemon != null) return getSpeciesIdentifierFromPokemon(pokemon);
            } catch (Throwable ignore) {}
            try {
                Object pokemon = clazz.getMethod("getOriginalPokemon").invoke(vehicle);
                if (pokemon != null) return getSpeciesIdentifierFromPokemon(pokemon);
            } catch (Throwable ignore) {}
            try {
                Field f = clazz.getDeclaredField("pokemon");
                f.setAccessible(true);
                Object pokemon = f.get(vehicle);
                if (pokemon != null) return getSpeciesIdentifierFromPokemon(pokemon);
            } catch (Throwable ignore) {}
        } catch (Throwable ignored) {}
        return null;
    }

    public synchronized void updateFriendship(UUID player, String species, int friendship) {
        updateFriendshipWithNotify(null, player, species, friendship);
    }
    /**
     * Stores the highest friendship seen as the task's progress. A reading above the stored value
     * raises it to that reading and a lower one leaves it: stored 100 with a reading of 150 adds
     * 50. The task is flagged completed when the reading meets the threshold, and a message is
     * sent only on the first crossing for a task not yet flagged.
     */
    public synchronized void updateFriendshipWithNotify(ServerPlayer sp, UUID player, String species, int friendship) {
        String key = species.toLowerCase(Locale.ROOT);
        SpeciesTasks tasks = getSpeciesTasks(key);
        if (tasks == null || tasks.tasks == null) return;
        PlayerMasteryData data = perPlayer.computeIfAbsent(player, k -> new PlayerMasteryData());
        SpeciesMastery sm = data.getOrCreate(key);
        for (TaskDefinition t : tasks.tasks) {
            if (t.type == TaskType.FRIENDSHIP_AT_LEAST) {
                int before = sm.getTaskProgress(t.id);
                if (friendship > before) sm.addTaskProgress(t.id, friendship - before);
                int thr = t.friendship != null ? t.friendship : t.getAmountOrDefault(1);
                boolean wasCompleted = sm.isTaskCompleted(t.id);
                if (friendship >= thr) sm.setTaskCompleted(t.id);
                if (sp != null) {
                    int after = sm.getTaskProgress(t.id);
                    boolean crossed = before < thr && after >= thr;
                    if (!wasCompleted && crossed) sendActionBar(sp, "Completed: " + buildTaskLabel(key, t));
                }
            }
        }
    }

    /**
     * Reads each online player's party by reflection and passes every member's species and
     * friendship to updateFriendship. That overload passes no player, so completions found by this
     * scan send no message. Errors are swallowed per Pokémon, per player and overall, so one odd
     * party entry does not stop the rest.
     */
    public void scanAndUpdateFriendship(MinecraftServer server) {
        // Iterate online players and read their party Pokémon friendship via reflection
        try {
            List<ServerPlayer> playerList = server.getPlayerList().getPlayers();
            for (ServerPlayer sp : playerList) {
                try {
                    Object party = getParty(sp);
                    if (party == null) continue;
                    List<?> list = getPartyList(party);
                    if (list == null) continue;
                    for (Object p : list) {
                        try {
                            String speciesKey = getSpeciesIdentifierFromPokemon(p);
                            if (speciesKey == null) continue;
                            int fs = getFriendshipFromPokemon(p);
                            updateFriendship(sp.getUUID(), speciesKey, fs);
                        } catch (Throwable ignored) {}
                    }
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
    }

    // --- Reflection helpers for Cobblemon internals ---
    private Object getParty(ServerPlayer sp) {
        // Try static PartyProvider.get(ServerPlayer), then PartyProvider.Companion.get(ServerPlayer)
        try {
            // The class is looked up by name, so when it is absent Class.forName throws and the
            // outer catch returns null.
            Class<?> prov = Class.forName("com.cobblemon.mod.common.api.storage.party.PartyProvider");
            // First tries a static get(ServerPlayer); only a missing method falls through to the
            // Companion object, where Kotlin places companion functions. Any other failure in the
            // first call reaches the outer catch and returns null without trying the Companion.
            try {
                return prov.getMethod("get", ServerPlayer.class).invoke(null, sp);
            } catch (NoSuchMethodException ignored) {}
            try {
                Object comp = prov.getField("Companion").get(null);
                return comp.getClass().getMethod("get", ServerPlayer.class).invoke(comp, sp);
            } catch (Throwable ignored) {}
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Tries getAll() and then toList(), accepting a result only when it is a java.util.List;
     * otherwise null, which makes the friendship scan skip that player.
     */
    private List<?> getPartyList(Object party) {
        try {
            Object list = party.getClass().getMethod("getAll").invoke(party);
            if (list instanceof List) return (List<?>) list;
        } catch (Throwable ignored) {}
        // Try toList()
        try {
            Object arr = party.getClass().getMethod("toList").invoke(party);
            if (arr instanceof List) return (List<?>) arr;
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Numbers are narrowed with intValue, anything else is parsed from its string form, and any
     * failure reads as 0; a 0 reading does not raise stored progress that is already 0 or more.
     */
    private int getFriendshipFromPokemon(Object pokemon) {
        try {
            Object val = pokemon.getClass().getMethod("getFriendship").invoke(pokemon);
            if (val instanceof Number n) return n.intValue();
            return Integer.parseInt(String.valueOf(val));
        } catch (Throwable ignored) {}
        return 0;
    }

    /**
     * Prefers the species identifier, lowercased, such as "cobblemon:pikachu". If that call fails
     * or returns null, it falls back to the species name, lowercased and given "cobblemon:" when
     * it has no namespace. A failing getSpecies or a null species gives null, which callers treat
     * as no species.
     */
    private String getSpeciesIdentifierFromPokemon(Object pokemon) {
        try {
            Object species = pokemon.getClass().getMethod("getSpecies").invoke(pokemon);
            if (species == null) return null;
            // Try species.getIdentifier() : ResourceLocation
            try {
                Object idObj = species.getClass().getMethod("getIdentifier").invoke(species);
                if (idObj instanceof ResourceLocation id) return id.toString().toLowerCase(Locale.ROOT);
                if (idObj != null) return String.valueOf(idObj).toLowerCase(Locale.ROOT);
            } catch (Throwable ignored) {}
            // Try species.getName() : String
            try {
                String name = String.valueOf(species.getClass().getMethod("getName").invoke(species));
                if (name == null || name.isBlank()) return null;
                // Normalize to lower and ensure namespace
                String path = name.toLowerCase(Locale.ROOT);
                if (path.contains(":")) return path; else return "cobblemon:" + path;
            } catch (Throwable ignored) {}
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Load order matters: bundled species configs come first, then files from the config folder,
     * which replace bundled entries for the same species because the later put wins; then tasks,
     * and rewards last. An exception from loadSpeciesConfigs skips the rest of the chain, leaving
     * tasks and rewards unloaded, and is only logged.
     */
    private MasteryManager() {
        try { loadDefaultConfigs(); loadSpeciesConfigs(); refreshTasks(); loadRewardConfigs(); } catch (Exception e) { CobblemonResearchTasks.LOGGER.error("Failed loading mastery species configs", e); }
    }

    /**
     * Reads a fixed list of bundled species configs into bySpecies, lowercasing each species name
     * and filling in default levels; a missing or unreadable resource is logged at debug level and
     * skipped. Afterwards each loaded entry is written to the config folder if no file exists for
     * it yet.
     */
    private void loadDefaultConfigs() {
        try {
            // Load default configs from mod resources
            String[] defaultConfigs = {
                "pikachu.json",
                "charizard.json", 
                "mewtwo.json",
                "articuno.json",
                "bulbasaur.json",
                "squirtle.json",
                "charmander.json",
                "eevee.json",
                "lucario.json",
                "garchomp.json",
                "rayquaza.json",
                "dialga.json"
            };
            
            for (String configFile : defaultConfigs) {
                try (InputStream is = ConnectorMod.getModResourceAsStream(getClass(), "/data/cobblemonresearchtasks/pokemon_configs/" + configFile)) {
                    if (is != null) {
                        try (Reader r = new InputStreamReader(is)) {
                            SpeciesCfg cfg = gson.fromJson(r, SpeciesCfg.class);
                            if (cfg != null && cfg.species != null) {
                                cfg.species = cfg.species.toLowerCase(Locale.ROOT);
                                ensureDefaultLevels(cfg);
                                bySpecies.put(cfg.species, cfg);
                            }
                        }
                    }
                } catch (Exception e) {
                    CobblemonResearchTasks.LOGGER.debug("Couldn't load default config: {}", configFile);
                }
            }
            
            // Copy default configs to the config folder for editing
            copyDefaultConfigsToFolder();
            
        } catch (Exception e) {
            CobblemonResearchTasks.LOGGER.warn("Failed to load bundled defaults", e);
        }
    }
    
    /**
     * Writes each cached config as a file named after its lowercased species, and leaves existing
     * files untouched so user edits are kept.
     */
    private void copyDefaultConfigsToFolder() {
        try {
            Path configDir = ConfigManager.getPokemonConfigDir();
            Files.createDirectories(configDir);
            
            for (String speciesName : bySpecies.keySet()) {
                Path targetFile = configDir.resolve(speciesName + ".json");
                if (!Files.exists(targetFile)) {
                    try (Writer w = Files.newBufferedWriter(targetFile)) {
                        gson.toJson(bySpecies.get(speciesName), w);
                        CobblemonResearchTasks.LOGGER.info("Created default config: {}.json", speciesName);
                    }
                }
            }
        } catch (Exception e) {
            CobblemonResearchTasks.LOGGER.warn("Failed to copy default configs", e);
        }
    }

    /**
     * Legendary species get levels 1 to 3 and others 1 to 5; putIfAbsent keeps any level the file
     * already set, so a file defining only level 2 gets levels 1, 3, 4 and 5 from defaultLevel.
     */
    private void ensureDefaultLevels(SpeciesCfg cfg) {
        int maxLevel = cfg.is_legendary ? 3 : 5;
        for (int i=1;i<=maxLevel;i++) cfg.levels.putIfAbsent(i, defaultLevel(i, cfg.is_legendary));
    }

    /**
     * Gives the stock requirement and reward for a level index; an index outside the switch, such
     * as 4 for a legendary, keeps the LevelCfg field defaults.
     */
    private LevelCfg defaultLevel(int idx, boolean isLegendary) {
        LevelCfg l = new LevelCfg();
        if (isLegendary) {
            switch (idx) {
                case 1 -> { l.required_amount = 25; l.reward_id = "minecraft:diamond_block"; l.reward_count = 2; }
                case 2 -> { l.required_amount = 75; l.reward_id = "minecraft:netherite_ingot"; l.reward_count = 4; }
                case 3 -> { l.required_amount = 150; l.reward_id = "minecraft:nether_star"; l.reward_count = 1; }
            }
        } else {
            switch (idx) {
                case 1 -> { l.required_amount = 10; l.reward_id = "minecraft:iron_ingot"; l.reward_count = 8; }
                case 2 -> { l.required_amount = 25; l.reward_id = "minecraft:gold_ingot"; l.reward_count = 8; }
                case 3 -> { l.required_amount = 50; l.reward_id = "minecraft:diamond"; l.reward_count = 4; }
                case 4 -> { l.required_amount = 100; l.reward_id = "minecraft:emerald"; l.reward_count = 8; }
                case 5 -> { l.required_amount = 150; l.reward_id = "minecraft:netherite_scrap"; l.reward_count = 2; }
            }
        }
        return l;
    }

    /**
     * Reads every .json in the species config folder into bySpecies, overwriting any entry with
     * the same lowercased species name. A file that fails to parse is logged and skipped; one
     * without a species field is ignored without a log.
     */
    private void loadSpeciesConfigs() throws Exception {
        Path dir = ConfigManager.getPokemonConfigDir();
        Files.createDirectories(dir);
        try (Stream<Path> stream = Files.list(dir)) {
            stream.filter(p -> p.toString().endsWith(".json")).forEach(path -> {
                try (Reader r = Files.newBufferedReader(path)) {
                    SpeciesCfg cfg = gson.fromJson(r, SpeciesCfg.class);
                    if (cfg != null && cfg.species != null) {
                        cfg.species = cfg.species.toLowerCase(Locale.ROOT);
                        ensureDefaultLevels(cfg);
                        bySpecies.put(cfg.species, cfg);
                        CobblemonResearchTasks.LOGGER.debug("Loaded user config: {}", cfg.species);
                    }
                } catch (Exception e) {
                    CobblemonResearchTasks.LOGGER.warn("Bad species config {}: {}", path.getFileName(), e.toString());
                }
            });
        }
    }

    /**
     * Returns the cached config, or creates, caches and returns a non-legendary one with default
     * levels, so an unknown species gets five levels. dexIfKnown is only used when creating an
     * entry, and species must not be null.
     */
    public SpeciesCfg getSpeciesCfg(String species, int dexIfKnown) {
        String key = species.toLowerCase(Locale.ROOT);
        SpeciesCfg cfg = bySpecies.get(key);
        if (cfg == null) {
            cfg = new SpeciesCfg();
            cfg.species = key;
            cfg.dex = dexIfKnown;
            cfg.is_legendary = false;
            ensureDefaultLevels(cfg);
            bySpecies.put(key, cfg);
        }
        return cfg;
    }

    /**
     * Adds to the player's general progress for a species through PlayerMasteryData.addProgress;
     * task counters are not touched.
     */
    public synchronized void incrementProgress(UUID player, String species, int amount) {
        PlayerMasteryData data = perPlayer.computeIfAbsent(player, k -> new PlayerMasteryData());
        data.addProgress(species, amount);
    }

    public synchronized void handleCapture(UUID player, String species) { handleCaptureWithNotify(null, player, species); }
    /**
     * Adds one capture to every capture task of the species and flags a task completed once its
     * count reaches the configured amount, which is at least 1; an amount of 3 completes on the
     * third capture.
     */
    public synchronized void handleCaptureWithNotify(ServerPlayer sp, UUID player, String species) {
        String key = species.toLowerCase(Locale.ROOT);
        SpeciesTasks tasks = getSpeciesTasks(key);
        if (tasks == null || tasks.tasks == null) return;
        PlayerMasteryData data = perPlayer.computeIfAbsent(player, k -> new PlayerMasteryData());
        SpeciesMastery sm = data.getOrCreate(key);
        for (TaskDefinition t : tasks.tasks) {
            if (t.type == TaskType.CAPTURE_THIS) {
                int before = sm.getTaskProgress(t.id);
                sm.addTaskProgress(t.id, 1);
                int target = Math.max(1, t.getAmountOrDefault(1));
                if (sm.getTaskProgress(t.id) >= target) {
                    sm.setTaskCompleted(t.id);
                }
                maybeNotifyCompleted(sp, key, t, before);
            }
        }
    }

    /**
     * Builds a compact JSON snapshot for one player. It holds the progress map, completed ids and
     * an allCompleted flag for each species, the claimed tier and species lists, overall
     * totalTasks and completedTasks, and both reward configs. For a player with no data the
     * species object is empty and the claim arrays are left out, while totals and rewards are
     * still included.
     */
    public synchronized String buildPlayerSnapshotJson(UUID player) {
        PlayerMasteryData data = perPlayer.get(player);
        JsonObject root = new JsonObject();
        JsonObject speciesObj = new JsonObject();
        if (data != null) {
            for (Map.Entry<String, SpeciesMastery> e : data.species.entrySet()) {
                String species = e.getKey();
                SpeciesMastery sm = e.getValue();
                JsonObject sObj = new JsonObject();
                // progress map
                JsonObject prog = new JsonObject();
                for (Map.Entry<String, Integer> pe : sm.getTaskProgressMapCopy().entrySet()) {
                    prog.addProperty(pe.getKey(), pe.getValue());
                }
                sObj.add("progress", prog);
                // completed set
                JsonArray comp = new JsonArray();
                for (String id : sm.getTaskCompletedSetCopy()) comp.add(id);
                sObj.add("completed", comp);
                // all tasks completed? Resolve tasks using robust key matching
                boolean allCompleted = false;
                // Snapshot species keys are the stored mastery keys, which may be namespaced, so
                // the lenient lookup is needed to find their tasks.
                SpeciesTasks stasks = getSpeciesTasks(species);
                if (stasks != null && stasks.tasks != null && !stasks.tasks.isEmpty()) {
                    Set<String> compSet = sm.getTaskCompletedSetCopy();
                    Map<String, Integer> pmap = sm.getTaskProgressMapCopy();
                    int done = 0;
                    for (TaskDefinition t : stasks.tasks) {
                        boolean ok = compSet.contains(t.id);
                        if (!ok) {
                            switch (t.type) {
                                case FRIENDSHIP_AT_LEAST -> {
                                    int p = pmap.getOrDefault(t.id, 0);
                                    int thr = t.friendship != null ? t.friendship : t.getAmountOrDefault(1);
                                    if (p >= Math.max(1, thr)) ok = true;
                                }
                                case CAPTURE_THIS, DEFEAT_ANY_COUNT, DEFEAT_SPECIES, DEFEAT_TYPE_COUNT, LEVEL_UP_COUNT, FISH_THIS, RIDE_DISTANCE_BLOCKS -> {
                                    int p = pmap.getOrDefault(t.id, 0);
                                    if (p >= Math.max(1, t.getAmountOrDefault(1))) ok = true;
                                }
                                default -> {}
                            }
                        }
                        if (ok) done++;
                    }
                    allCompleted = done >= stasks.tasks.size();
                }
                sObj.addProperty("allCompleted", allCompleted);
                speciesObj.add(species, sObj);
            }
            // claims lists
            JsonArray claimedGlobal = new JsonArray();
            for (int tier : data.claimedGlobalTiers) claimedGlobal.add(tier);
            root.add("claimedGlobal", claimedGlobal);
            JsonArray claimedSpecies = new JsonArray();
            for (String sp : data.claimedSpeciesRewards) claimedSpecies.add(sp);
            root.add("claimedSpecies", claimedSpecies);
        }
        root.add("species", speciesObj);
        // Expose overall task totals
        int totalTasks = 0; int completedTasks = 0;
        // Per-player, per-species completion using task completions
        for (Map.Entry<String, SpeciesTasks> entry : speciesTasks.entrySet()) {
            SpeciesTasks st = entry.getValue();
            if (st == null || st.tasks == null) continue;
            totalTasks += st.tasks.size();
            SpeciesMastery sm = data != null ? resolveSpeciesMastery(data, entry.getKey()) : null;
            if (sm == null) continue;
            Set<String> compSet = sm.getTaskCompletedSetCopy();
            Map<String, Integer> prog = sm.getTaskProgressMapCopy();
            for (TaskDefinition t : st.tasks) {
                boolean done = compSet.contains(t.id);
                if (!done) {
                    switch (t.type) {
                        case FRIENDSHIP_AT_LEAST -> {
                            int p = prog.getOrDefault(t.id, 0);
                            int thr = t.friendship != null ? t.friendship : t.getAmountOrDefault(1);
                            if (p >= Math.max(1, thr)) done = true;
                        }
                        case CAPTURE_THIS, DEFEAT_ANY_COUNT, DEFEAT_SPECIES, DEFEAT_TYPE_COUNT, LEVEL_UP_COUNT, FISH_THIS, RIDE_DISTANCE_BLOCKS -> {
                            int p = prog.getOrDefault(t.id, 0);
                            if (p >= Math.max(1, t.getAmountOrDefault(1))) done = true;
                        }
                        default -> {}
                    }
                }
                if (done) completedTasks++;
            }
        }
        root.addProperty("totalTasks", totalTasks);
        root.addProperty("completedTasks", completedTasks);

        // Include rewards configs
        root.add("globalRewards", buildGlobalRewardsJson());
        root.add("speciesRewards", buildSpeciesRewardsJson());

        // A fresh Gson without pretty printing keeps the snapshot free of line breaks.
        return new Gson().toJson(root);
    }

    /**
     * An unknown player reads as 0 without an entry being created.
     */
    public synchronized int getProgress(UUID player, String species) {
        PlayerMasteryData data = perPlayer.get(player);
        if (data == null) return 0;
        return data.getProgress(species);
    }

    /**
     * Looks up only the exact lowercased key, without the variants resolveSpeciesMastery tries, so
     * "pikachu" and "cobblemon:pikachu" are different entries here; unknown players or species
     * give null.
     */
    public synchronized SpeciesMastery getPlayerMastery(UUID player, String species) {
        PlayerMasteryData data = perPlayer.get(player);
        if (data == null) return null;
        return data.species.get(species.toLowerCase(Locale.ROOT));
    }

    /**
     * Records a level claim when the species' progress meets that level's required amount and the
     * level was not claimed before. It gives no items itself; rewardStack builds the stack for a
     * level. An unknown level, such as level 4 on a legendary with default levels, returns false,
     * and a species with no config gets a default one cached by getSpeciesCfg.
     */
    public synchronized boolean claim(UUID player, String species, int level) {
        PlayerMasteryData data = perPlayer.computeIfAbsent(player, k -> new PlayerMasteryData());
        SpeciesMastery sm = data.getOrCreate(species);
        if (sm.isClaimed(level)) return false;
        SpeciesCfg cfg = getSpeciesCfg(species, 0);
        LevelCfg l = cfg.levels.get(level);
        if (l == null) return false;
        if (sm.getProgress() < l.required_amount) return false;
        sm.setClaimed(level);
        return true;
    }

    /**
     * Builds the item for a species level, or ItemStack.EMPTY when the level, the id or the
     * registry entry is missing; the count is at least 1.
     */
    public ItemStack rewardStack(String species, int level) {
        SpeciesCfg cfg = getSpeciesCfg(species, 0);
        LevelCfg l = cfg.levels.get(level);
        if (l == null) return ItemStack.EMPTY;
        ResourceLocation id = ResourceLocation.tryParse(l.reward_id);
        if (id == null) return ItemStack.EMPTY;
        var opt = BuiltInRegistries.ITEM.getOptional(id);
        Item item = opt.orElse(null);
        if (item == null) return ItemStack.EMPTY;
        return new ItemStack(item, Math.max(1, l.reward_count));
    }

    // Persistence per player
    public CompoundTag toNbt(UUID uuid) {
        // A player with no in-memory data is saved as an empty tag.
        PlayerMasteryData data = perPlayer.get(uuid);
        return (data == null) ? new CompoundTag() : data.toNbt();
    }

    /**
     * Replaces, rather than merges, any in-memory data for the player with what the tag holds.
     */
    public void fromNbt(UUID uuid, CompoundTag tag) {
        perPlayer.put(uuid, PlayerMasteryData.fromNbt(tag));
    }

    /**
     * Reads the player's UUID-named JSON file from the world's backup folder and, if it parses to
     * an object, replaces the player's in-memory data; a missing file leaves memory as it is, and
     * read errors are logged.
     */
    public void loadBackup(Path worldDir, UUID uuid) {
        try {
            Path dir = ConfigManager.getBackupPlayerDataDir(worldDir);
            Path file = dir.resolve(uuid.toString() + ".json");
            if (Files.exists(file)) {
                try (Reader r = Files.newBufferedReader(file)) {
                    PlayerMasteryData d = gson.fromJson(r, PlayerMasteryData.class);
                    if (d != null) perPlayer.put(uuid, d);
                }
            }
        } catch (Exception e) {
            CobblemonResearchTasks.LOGGER.warn("Failed to load backup for {}", uuid, e);
        }
    }

    /**
     * Writes the player's data as pretty JSON to a UUID-named file in the world's backup folder,
     * creating the folder first; a player with no in-memory data is skipped, so no empty file is
     * written.
     */
    public void saveBackup(Path worldDir, UUID uuid) {
        try {
            PlayerMasteryData d = perPlayer.get(uuid);
            if (d == null) return;
            Path dir = ConfigManager.getBackupPlayerDataDir(worldDir);
            Files.createDirectories(dir);
            Path file = dir.resolve(uuid.toString() + ".json");
            try (Writer w = Files.newBufferedWriter(file)) { gson.toJson(d, w); }
        } catch (Exception e) {
            CobblemonResearchTasks.LOGGER.warn("Failed to save backup for {}", uuid, e);
        }
    }

    /**
     * Backs up only players who are online at the time of the call.
     */
    public void autosave(MinecraftServer server) {
        Path worldDir = server.getWorldPath(LevelResource.ROOT);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            saveBackup(worldDir, player.getUUID());
        }
    }

    // Grant the research book exactly once per player (persisted via the backup file)
    public void ensureResearchBookGranted(ServerPlayer sp, Path worldDir) {
        if (sp == null) return;
        UUID uuid = sp.getUUID();
        PlayerMasteryData data = perPlayer.computeIfAbsent(uuid, k -> new PlayerMasteryData());
        if (data.gaveResearchBook) return;

        var opt = BuiltInRegistries.ITEM.getOptional(ResourceLocation.fromNamespaceAndPath("cobblemonresearchtasks", "research_book"));
        Item item = opt.orElse(null);
        // The flag is set only when the book item exists in the registry, so if it is missing
        // nothing is given and a later call tries again; the backup is written right away so the
        // grant is on disk before any autosave.
        if (item != null) {
            ItemStack stack = new ItemStack(item, 1);
            if (!sp.getInventory().add(stack.copy())) {
                sp.drop(stack, false);
            }
            data.gaveResearchBook = true;
            saveBackup(worldDir, uuid);
        }
    }

}
