/*
 * Each test starts from an empty config folder, writes task files into the pokemon folder, runs
 * TaskConfigLoader.loadAll and checks the task ids kept for each species key. The loader also
 * rewrites user files and adds the bundled lapras and pikachu files and a README, and later loads
 * read these back.
 */
package github.jorgaomc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import github.jorgaomc.config.ConfigManager;
import github.jorgaomc.tasks.SpeciesTasks;
import github.jorgaomc.tasks.TaskConfigLoader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Job 3: the task files in config/cobblemonresearchtasks/pokemon/ and how user files get the bundled tasks
class TaskConfigLoaderTest {
    private final Path dir = ConfigManager.getPokemonConfigDir();

    @BeforeEach
    void freshConfig() throws IOException {
        // Wipes the whole config folder, so files written by an earlier test do not carry over.
        TestHost.wipe(ConfigManager.getConfigDir());
        Files.createDirectories(dir);
    }

    private static List<String> ids(SpeciesTasks st) {
        return st.tasks.stream().map(t -> t.id).toList();
    }

    @Test
    void userFileGetsUnseenBundledTasksAppendedOnce() throws IOException {
        // Only capture is the user's; the seven bundled lapras tasks follow it, and the file on
        // disk is rewritten with them.
        Files.writeString(dir.resolve("lapras.json"), "{\"species\": \"Lapras\", \"tasks\": [{\"id\": \"capture\", \"type\": \"CAPTURE_THIS\", \"amount\": 3}]}");
        SpeciesTasks lapras = new TaskConfigLoader().loadAll().get("lapras");
        assertEquals(List.of("capture", "defeat_any_10", "defeat_species_magikarp", "defeat_type_fire_5", "level_up_5",
                "friendship_160", "fish_1", "ride_100"), ids(lapras));
        assertEquals(3, lapras.tasks.get(0).amount, "the user's own task is kept as it is");

        // The user removes a task: it has been seen, so it is not appended again
        var root = JsonParser.parseString(Files.readString(dir.resolve("lapras.json"))).getAsJsonObject();
        // Index 6 is fish_1 in the list above; only the tasks array changes, so the next load
        // appends nothing and seven tasks remain.
        root.getAsJsonArray("tasks").remove(6);
        Files.writeString(dir.resolve("lapras.json"), root.toString());
        assertEquals(7, new TaskConfigLoader().loadAll().get("lapras").tasks.size());
        assertTrue(Files.exists(dir.resolve("pikachu.json")) && Files.exists(dir.resolve("README.md")));
    }

    @Test
    void knownDefeatSpeciesOrTypeTaskKeepsBundledOnesOfThatKindOut() throws IOException {
        Files.writeString(dir.resolve("lapras.json"), "{\"species\": \"cobblemon:lapras\", \"tasks\": ["
                + "{\"id\": \"defeat_species_pidgey\", \"type\": \"DEFEAT_SPECIES\", \"targetSpecies\": \"pidgey\"}]}");
        // The map key is the species exactly as written, cobblemon:lapras here.
        List<String> ids = ids(new TaskConfigLoader().loadAll().get("cobblemon:lapras"));
        // The user's defeat-species task keeps the bundled magikarp task out, while the bundled
        // fire task, another kind, is still added.
        assertTrue(ids.contains("defeat_type_fire_5") && ids.contains("defeat_species_pidgey"), ids.toString());
        assertTrue(!ids.contains("defeat_species_magikarp"), ids.toString());
    }

    @Test
    void brokenFilesAndUnknownTypesAreSkipped() throws IOException {
        Files.writeString(dir.resolve("broken.json"), "{\"species\": \"eevee\", \"tasks\": [");
        Files.writeString(dir.resolve("nospecies.json"), "{\"tasks\": []}");
        Files.writeString(dir.resolve("ditto.json"), "{\"species\": \"ditto\", \"tasks\": ["
                + "{\"id\": \"capture\", \"type\": \"CAPTURE_THIS\"}, {\"id\": \"dance\", \"type\": \"DANCE\"}]}");
        Map<String, SpeciesTasks> all = new HashMap<>();
        String log = TestHost.captured(() -> all.putAll(new TaskConfigLoader().loadAll()));
        assertTrue(log.contains("Skipped task config broken.json"), log);
        // Broken JSON is logged and skipped, a file without species is dropped, and ditto keeps
        // only capture because DANCE is unknown. Lapras and pikachu come from the bundled files,
        // and sorting makes the check independent of HashMap order.
        assertEquals(List.of("ditto", "lapras", "pikachu"), all.keySet().stream().sorted().toList());
        assertEquals(List.of("capture"), ids(all.get("ditto")));
    }
}
