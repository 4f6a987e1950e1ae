/*
 * Loads per-species task lists from the JSON files in the Pokémon config directory and returns
 * them keyed by lowercased species. Each load first puts bundled default files listed in a
 * resource index, an example file and a readme into the directory, then caches the bundled
 * defaults in memory by normalized species key. Each .json file is parsed raw, and bundled tasks
 * whose ids are missing from its "_known_tasks" list are appended. If anything changed, the file
 * is rewritten. It is then read again into SpeciesTasks. Both maps are instance state rebuilt on
 * every loadAll call, and a failing file is logged and skipped without stopping the others.
 */
package github.jorgaomc.tasks;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import github.jorgaomc.CobblemonResearchTasks;
import github.jorgaomc.config.ConfigManager;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.sinytra.connector.mod.ConnectorMod;

public class TaskConfigLoader {
    /**
     * Pretty printing keeps the rewritten user files and the generated example indented and
     * readable.
     */
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Result of the current load, keyed by the species field lowercased as written but not
     * normalized, so "pikachu" and "cobblemon:pikachu" are separate keys.
     */
    private final Map<String, SpeciesTasks> bySpecies = new HashMap<>();
    /**
     * Parsed bundled resource files, keyed by normalized species key and also by the path after
     * the namespace; consulted only to find default tasks to append.
     */
    private final Map<String, JsonObject> bundledDefaultsBySpecies = new HashMap<>();

    /**
     * The order of steps matters: the directory must exist before files are copied into it, and
     * the bundled defaults must be in memory before files are listed, or getBundledDefaultsFor
     * would find nothing. If an outer step throws, whatever was loaded so far is still returned.
     */
    public Map<String, SpeciesTasks> loadAll() {
        // Both maps are cleared so species whose files or resources have gone do not survive a
        // reload.
        bySpecies.clear();
        bundledDefaultsBySpecies.clear();
        try {
            Path dir = ConfigManager.getPokemonConfigDir();
            Files.createDirectories(dir);
            // Runs before listing, so defaults copied in now are loaded in this same call.
            ensureBundledDefaults(dir);
            ensureExample(dir);
            ensureReadme(dir);
            // Load bundled defaults into memory so we can auto-append new tasks
            loadBundledDefaultsIntoMemory();
            try (Stream<Path> stream = Files.list(dir)) {
                // The extension check ignores case, so "A.JSON" is loaded too; README.md and other
                // files are skipped.
                stream.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                        .forEach(p -> {
                            try {
                                // Parse raw JSON to allow auto-appending defaults
                                JsonObject root;
                                try (Reader r = Files.newBufferedReader(p)) {
                                    // A root that is an array, a primitive or empty input makes
                                    // getAsJsonObject throw, which lands in the per-file catch and
                                    // skips the file.
                                    root = JsonParser.parseReader(r).getAsJsonObject();
                                }
                                if (root == null || !root.has("species")) return;
                                String speciesRaw = safeAsString(root.get("species"));
                                if (speciesRaw == null || speciesRaw.isBlank()) return;
                                // Used only to look up bundled defaults, e.g. " Pikachu " becomes
                                // "cobblemon:pikachu".
                                String speciesKey = normalizeSpeciesKey(speciesRaw);

                                boolean changed = false;

                                // Ensure tasks array exists
                                JsonArray tasksArr = root.has("tasks") && root.get("tasks").isJsonArray() ? root.getAsJsonArray("tasks") : new JsonArray();
                                // A "tasks" value that is missing or not an array is replaced by
                                // an empty array, and the file is marked for rewriting.
                                if (!root.has("tasks") || !root.get("tasks").isJsonArray()) {
                                    root.add("tasks", tasksArr);
                                    changed = true;
                                }

                                // Build current task IDs set from file
                                Set<String> currentIds = new LinkedHashSet<>();
                                // Entries that are not objects or that have no id contribute
                                // nothing, and duplicate ids collapse into one.
                                for (JsonElement el : tasksArr) {
                                    if (el != null && el.isJsonObject()) {
                                        JsonObject t = el.getAsJsonObject();
                                        String id = safeAsString(t.get("id"));
                                        if (id != null) currentIds.add(id);
                                    }
                                }

                                // Read known tasks stored in file (IDs user has seen)
                                Set<String> known = new LinkedHashSet<>();
                                // A "_known_tasks" value that is not an array is treated as
                                // absent, and its non-primitive elements are ignored.
                                if (root.has("_known_tasks") && root.get("_known_tasks").isJsonArray()) {
                                    for (JsonElement el : root.getAsJsonArray("_known_tasks")) {
                                        if (el.isJsonPrimitive()) known.add(el.getAsString());
                                    }
                                }
                                // If this is first time we see this file, seed known from current
                                if (known.isEmpty()) {
                                    known.addAll(currentIds);
                                    JsonArray kArr = new JsonArray();
                                    for (String id : known) kArr.add(id);
                                    root.add("_known_tasks", kArr);
                                    changed = true;
                                }

                                JsonObject bundled = getBundledDefaultsFor(speciesKey);
                                if (bundled != null && bundled.has("tasks") && bundled.get("tasks").isJsonArray()) {
                                    JsonArray defTasks = bundled.getAsJsonArray("tasks");
                                    // Once any defeat_species_/defeat_type_ id is known, further defaults with that prefix are skipped
                                    boolean knownAnyDefeatSpecies = hasAnyWithPrefix(known, "defeat_species_");
                                    boolean knownAnyDefeatType = hasAnyWithPrefix(known, "defeat_type_");
                                    for (JsonElement el : defTasks) {
                                        if (!el.isJsonObject()) continue;
                                        JsonObject src = el.getAsJsonObject();
                                        String id = safeAsString(src.get("id"));

                                        // safeAsString turns a JSON null id into the text "null",
                                        // which is not blank, so such an entry is still treated as
                                        // an id.
                                        if (id == null || id.isBlank()) continue;
                                        if (knownAnyDefeatSpecies && id.startsWith("defeat_species_")) continue;
                                        if (knownAnyDefeatType && id.startsWith("defeat_type_")) continue;
                                        // Append if not already known
                                        if (!known.contains(id)) {
                                            // Copy object as-is; TaskDefinition will ignore extra fields
                                            tasksArr.add(src.deepCopy());
                                            // Recording the id here means a duplicate id inside
                                            // the bundled list is appended only once.
                                            known.add(id);
                                            changed = true;
                                        }
                                    }
                                }

                                // Persist updated known list
                                if (changed) {
                                    // Rebuilt from the set in insertion order, so the ids the file
                                    // already had stay first and newly appended ids follow.
                                    JsonArray kArr = new JsonArray();
                                    for (String id : known) kArr.add(id);
                                    root.add("_known_tasks", kArr);
                                    // Overwrites the user's file in full, reformatted by the
                                    // pretty-printing Gson.
                                    try (Writer w = Files.newBufferedWriter(p, StandardCharsets.UTF_8)) {
                                        gson.toJson(root, w);
                                    }
                                }

                                // Now deserialize into POJO for the loader
                                SpeciesTasks tasks;
                                // Reads the file from disk again, after any rewrite, so the object
                                // built matches what is now stored.
                                try (Reader tasksReader = Files.newBufferedReader(p)) {
                                    tasks = gson.fromJson(tasksReader, SpeciesTasks.class);
                                }
                                if (tasks != null && tasks.species != null && !tasks.species.isBlank()) {
                                    // Gson maps a type name it does not recognise to null, so
                                    // tasks with a missing or unknown type are dropped, along with
                                    // null entries.
                                    if (tasks.tasks != null) tasks.tasks.removeIf(t -> t == null || t.type == null);
                                    String key = tasks.species.toLowerCase(Locale.ROOT);
                                    // A later file with the same lowercased species replaces an
                                    // earlier one, and Files.list gives no fixed order between
                                    // them.
                                    bySpecies.put(key, tasks);
                                }
                            } catch (Exception e) {
                                // Catching here keeps one malformed file from stopping the rest;
                                // only the exception's text is logged, not its stack trace.
                                CobblemonResearchTasks.LOGGER.warn("Skipped task config {}: {}", p.getFileName(), e.toString());
                            }
                        });
            }
        } catch (Exception e) {
            CobblemonResearchTasks.LOGGER.warn("Failed loading task configs", e);
        }
        // A copy is returned, so callers cannot change bySpecies.
        return new HashMap<>(bySpecies);
    }

    /**
     * Copies each bundled file named in the index only when no file of that name exists yet, so
     * files that users edit are never overwritten. A missing index copies nothing, and all errors
     * are swallowed.
     */
    private void ensureBundledDefaults(Path dir) {
        try {
            String indexPath = "/data/cobblemonresearchtasks/pokemon_tasks/index.txt";
            InputStream is = ConnectorMod.getModResourceAsStream(TaskConfigLoader.class, indexPath);
            try (InputStream index = is) {
                if (index == null) return;
                String content = new String(index.readAllBytes(), StandardCharsets.UTF_8);
                // trim strips the trailing \r of CRLF lines; blank lines, lines starting with "#"
                // and names not ending in .json are skipped.
                for (String line : content.split("\n")) {
                    String name = line.trim();
                    if (name.isEmpty() || name.startsWith("#")) continue;
                    if (!name.endsWith(".json")) continue;
                    Path target = dir.resolve(name);
                    if (!Files.exists(target)) {
                        try (InputStream resource = ConnectorMod.getModResourceAsStream(
                                TaskConfigLoader.class, "/data/cobblemonresearchtasks/pokemon_tasks/" + name)) {
                            if (resource != null) {
                                Files.copy(resource, target);
                            }
                        } catch (Exception ignored) {}
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Reads the same index as ensureBundledDefaults, but parses each listed resource in memory
     * instead of copying it, so this works even for files the user already has.
     */
    private void loadBundledDefaultsIntoMemory() {
        try {
            String indexPath = "/data/cobblemonresearchtasks/pokemon_tasks/index.txt";
            InputStream is = ConnectorMod.getModResourceAsStream(TaskConfigLoader.class, indexPath);
            try (InputStream index = is) {
                if (index == null) return;
                String content = new String(index.readAllBytes(), StandardCharsets.UTF_8);
                for (String line : content.split("\n")) {
                    String name = line.trim();
                    if (name.isEmpty() || name.startsWith("#")) continue;
                    if (!name.endsWith(".json")) continue;
                    String resPath = "/data/cobblemonresearchtasks/pokemon_tasks/" + name;
                    InputStream res = ConnectorMod.getModResourceAsStream(TaskConfigLoader.class, resPath);
                    // A listed name with no matching resource is skipped, and a resource that
                    // fails to parse is dropped by the inner catch without affecting the others.
                    if (res == null) continue;
                    try (InputStreamReader r = new InputStreamReader(res, StandardCharsets.UTF_8)) {
                        JsonObject obj = JsonParser.parseReader(r).getAsJsonObject();
                        if (obj != null && obj.has("species")) {
                            String species = safeAsString(obj.get("species"));
                            if (species != null && !species.isBlank()) {
                                String key = normalizeSpeciesKey(species);
                                bundledDefaultsBySpecies.put(key, obj);
                                // Also map without namespace for convenience
                                int c = key.indexOf(":");
                                if (c >= 0) {
                                    String path = key.substring(c + 1);
                                    bundledDefaultsBySpecies.putIfAbsent(path, obj);
                                }
                            }
                        }
                    } catch (Exception ignored) {}
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Tries keys in this order: the lowercased input, the part after its first colon, then that
     * part with spaces removed, with underscores removed, or with hyphens removed, one kind at a
     * time. For example, "cobblemon:mr_mime" misses, then "mr_mime" misses, and then "mrmime" can
     * match. Returns null when nothing matches.
     */
    private JsonObject getBundledDefaultsFor(String speciesRaw) {
        if (speciesRaw == null) return null;
        String k = speciesRaw.toLowerCase(Locale.ROOT);
        JsonObject o = bundledDefaultsBySpecies.get(k);
        if (o != null) return o;
        int c = k.indexOf(':');
        String path = c >= 0 ? k.substring(c + 1) : k;
        o = bundledDefaultsBySpecies.get(path);
        if (o != null) return o;
        // Try simple variations
        String[] vars = new String[]{ path.replace(" ", ""), path.replace("_", ""), path.replace("-", "") };
        for (String v : vars) {
            o = bundledDefaultsBySpecies.get(v);
            if (o != null) return o;
        }
        return null;
    }

    private static boolean hasAnyWithPrefix(Set<String> set, String prefix) {
        // A null or empty set, or a null or blank prefix, gives false.
        if (set == null || set.isEmpty() || prefix == null || prefix.isBlank()) return false;
        for (String s : set) {
            if (s != null && s.startsWith(prefix)) return true;
        }
        return false;
    }

    private static String normalizeSpeciesKey(String raw) {
        if (raw == null) return "";
        String k = raw.toLowerCase(Locale.ROOT).trim();
        // Only keys without a colon get the "cobblemon:" namespace, so "pikachu" and
        // "cobblemon:pikachu" normalize to the same key.
        if (!k.contains(":")) k = "cobblemon:" + k;
        return k;
    }

    private static String safeAsString(JsonElement el) {
        if (el == null) return null;
        // Numbers and booleans come back as text, e.g. 25 becomes "25".
        if (el.isJsonPrimitive()) return el.getAsString();
        // JsonNull is not a primitive, so it becomes "null"; objects and arrays become their JSON
        // text.
        return String.valueOf(el);
    }

    /**
     * Writes the readme only when none exists, so an edited readme is kept.
     */
    private void ensureReadme(Path dir) {
        try {
            Path readme = dir.resolve("README.md");
            if (!Files.exists(readme)) {
                try (Writer w = Files.newBufferedWriter(readme, StandardCharsets.UTF_8)) {
                    w.write(readmeText());
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Runs after ensureBundledDefaults, so a bundled pikachu.json that was copied takes precedence
     * over this generated example.
     */
    private void ensureExample(Path dir) {
        try {
            Path example = dir.resolve("pikachu.json");
            if (!Files.exists(example)) {
                SpeciesTasks ex = examplePikachu();
                try (Writer w = Files.newBufferedWriter(example, StandardCharsets.UTF_8)) {
                    gson.toJson(ex, w);
                }
            }
        } catch (Exception ignored) {}
    }

    private SpeciesTasks examplePikachu() {
        SpeciesTasks s = new SpeciesTasks();
        s.species = "pikachu";
        s.dex = 25;
        // A friendship value of 0 means unset in task(), so only the friendship task passes a real
        // value.
        s.tasks.add(task("capture", TaskType.CAPTURE_THIS, 1, null, null, null, 0));
        s.tasks.add(task("evolve", TaskType.EVOLVE_THIS, 1, null, null, null, 0));
        s.tasks.add(task("defeat_any_25", TaskType.DEFEAT_ANY_COUNT, 25, null, null, null, 0));
        s.tasks.add(task("defeat_species_geodude", TaskType.DEFEAT_SPECIES, 5, "geodude", null, null, 0));
        s.tasks.add(task("defeat_type_water_15", TaskType.DEFEAT_TYPE_COUNT, 15, null, "water", null, 0));
        // The threshold 200 is passed both as amount and as friendship.
        s.tasks.add(task("friendship_200", TaskType.FRIENDSHIP_AT_LEAST, 200, null, null, null, 200));
        s.tasks.add(task("fish_1", TaskType.FISH_THIS, 1, null, null, null, 0));
        s.tasks.add(task("level_up_10", TaskType.LEVEL_UP_COUNT, 10, null, null, null, 0));
        return s;
    }

    private TaskDefinition task(String id, TaskType type, int amount, String targetSpecies, String targetType, String move, int friendship) {
        TaskDefinition t = new TaskDefinition();
        t.id = id;
        t.type = type;
        t.amount = amount;
        t.targetSpecies = targetSpecies;
        t.targetType = targetType;
        t.move = move;
        // Values of zero or below become null; Gson omits null fields by default, so they do not
        // appear in the written example.
        t.friendship = friendship > 0 ? friendship : null;
        return t;
    }

    /**
     * Written verbatim to README.md by ensureReadme.
     */
    private String readmeText() {
        return "# Cobblemon Mastery Species Tasks\n" +
                "Place one JSON per species in this folder. The filename is not important, but set the 'species' field.\n\n" +
                "Example: see pikachu.json.\n\n" +
                "Schema (Java-ish):\n\n" +
                "{\n" +
                "  \"species\": \"pikachu\",            // required. Use species path/name (e.g., 'pikachu', 'cobblemon:pikachu')\n" +
                "  \"dex\": 25,                     // optional dex number (for docs only)\n" +
                "  \"tasks\": [\n" +
                "    {\n" +
                "      \"id\": \"capture\",            // required unique id per species\n" +
                "      \"type\": \"CAPTURE_THIS\",     // one of: DEFEAT_ANY_COUNT, CAPTURE_THIS, EVOLVE_THIS, DEFEAT_SPECIES, DEFEAT_TYPE_COUNT, FRIENDSHIP_AT_LEAST, LEVEL_UP_COUNT, FISH_THIS, RIDE_DISTANCE_BLOCKS\n" +
                "      \"title\": \"Catch a Pikachu\", // optional label override for UI\n" +
                "      \"amount\": 1,                  // for *_COUNT tasks: how many. For FRIENDSHIP_AT_LEAST: threshold (or use 'friendship'). For RIDE_DISTANCE_BLOCKS: blocks to ride.\n" +
                "      \"targetSpecies\": \"geodude\", // for DEFEAT_SPECIES only (optional)\n" +
                "      \"targetType\": \"water\",      // for DEFEAT_TYPE_COUNT only (pokemon type in lowercase)\n" +
                "      \"friendship\": 200              // FRIENDSHIP_AT_LEAST threshold (alternative to amount)\n" +
                "    }\n" +
                "  ]\n" +
                "}\n\n" +
                "Task types explained:\n" +
                "- CAPTURE_THIS: Capture this Pokémon X times (set 'amount', default 1).\n" +
                "- EVOLVE_THIS: Evolve this Pokémon once (e.g., Pikachu -> Raichu).\n" +
                "- DEFEAT_ANY_COUNT: Defeat X Pokémon using this species.\n" +
                "- DEFEAT_SPECIES: Defeat X of a specific target species (set targetSpecies).\n" +
                "- DEFEAT_TYPE_COUNT: Defeat X Pokémon of a given type (set targetType).\n" +
                "- FRIENDSHIP_AT_LEAST: Reach the given friendship value (set friendship or amount).\n" +
                "- LEVEL_UP_COUNT: Level up this Pokémon X times.\n" +
                "- FISH_THIS: Catch this Pokémon via fishing X times (Cobblemon's BOBBER_SPAWN_POKEMON_POST).\n" +
                "- RIDE_DISTANCE_BLOCKS: Travel X blocks while riding this Pokémon (Cobblemon 1.7 ride/mount).\n\n" +
                "Notes:\n" +
                "- Do NOT assign tasks to specific individual Pokémon here. These tasks apply to the species as a whole for the player.\n" +
                "- Defeat tracking credits only the killer Pokémon using Cobblemon's BATTLE_FAINTED context.origin.\n" +
                "- Friendship thresholds are checked against the Pokémon's friendship stat.\n" +
                "- Evolving or Capturing this Pokémon completes those tasks once.\n" +
                "- All fields are optional unless marked required; irrelevant fields for a type are ignored.\n";
    }
}
