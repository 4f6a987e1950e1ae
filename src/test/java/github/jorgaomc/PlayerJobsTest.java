/*
 * Drives the mod through TestHost with command lines such as join, capture, defeat, levelup, fish
 * or ride, then checks stored progress, completion flags, printed messages and saved files. All
 * tests share one host whose world is not wiped between them, so each test uses its own player
 * name. Two tests build a new Host on the same world folder to show that state comes back from
 * disk.
 */
package github.jorgaomc;

import static github.jorgaomc.TestHost.mastery;
import static github.jorgaomc.TestHost.progress;
import static github.jorgaomc.TestHost.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.api.storage.party.PartyProvider;
import com.mojang.authlib.GameProfile;

import example.Host;

import github.jorgaomc.storage.MasteryManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Jobs 5, 7-14 and 19: the book on first join, the Cobblemon events, completion messages and saved progress
class PlayerJobsTest {
    @BeforeAll
    static void start() throws Exception {
        TestHost.start();
    }

    /**
     * Sums the stack sizes of non-empty slots whose item prints as the given namespaced id, so an
     * item split over several stacks counts in full.
     */
    private static int count(String player, String itemId) {
        var inv = TestHost.host.player(player).getInventory();
        int n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty() && s.getItem().toString().equals(itemId)) n += s.getCount();
        }
        return n;
    }

    /**
     * The new Host on the same folder starts with no in-memory state, so a count still at one
     * after rejoining shows the grant is remembered on disk.
     */
    @Test
    void researchBookIsGivenOnceAlsoAfterRestart() throws Exception {
        run("join Ash", "leave Ash", "join Ash");
        assertEquals(1, count("Ash", "cobblemonresearchtasks:research_book"));
        TestHost.host.stop();
        TestHost.host = new Host(Path.of("world"));
        run("join Ash");
        assertEquals(1, count("Ash", "cobblemonresearchtasks:research_book"));
    }

    @Test
    void researchBookIsDroppedWhenInventoryIsFull() {
        // Made directly rather than by a join line, so join handling cannot hand out the book
        // before the inventory is full.
        ServerPlayer full = new ServerPlayer(TestHost.host.server, TestHost.host.server.overworld(), new GameProfile(UUID.randomUUID(), "Full"));
        var star = BuiltInRegistries.ITEM.getOptional(ResourceLocation.tryParse("minecraft:nether_star")).orElseThrow();
        while (full.getInventory().add(new ItemStack(star, 64))) {}
        String out = TestHost.captured(() -> {
            // Two calls but one expected drop line, so the grant must be recorded even when the
            // book is dropped.
            MasteryManager.get().ensureResearchBookGranted(full, Path.of("world"));
            MasteryManager.get().ensureResearchBookGranted(full, Path.of("world"));
        });
        assertEquals("[Full dropped 1 cobblemonresearchtasks:research_book]\n", out);
    }

    @Test
    void captureCountsUpAndCompletesWithOneMessage() {
        // Equal first and last positions mean the second capture does not print the message again.
        String out = run("join Brock", "capture Brock lapras", "capture Brock lapras");
        assertEquals(2, progress("Brock", "lapras", "capture"));
        assertTrue(mastery("Brock", "lapras").isTaskCompleted("capture"));
        assertEquals(out.indexOf("Completed: Catch a Lapras"), out.lastIndexOf("Completed: Catch a Lapras"), out);
    }

    @Test
    void defeatCountsAnyMatchingSpeciesAndMatchingType() {
        // Progress lands on lapras, the species named first. All three defeats count for
        // defeat_any_10 (3), magikarp counts for its species task (1), and charmander and ponyta
        // count for the fire task (2), so type matching ignores case.
        run("join Misty", "capture Misty lapras",
                "defeat Misty lapras magikarp water", "defeat Misty lapras charmander fire", "defeat Misty lapras ponyta Fire");
        assertEquals(3, progress("Misty", "lapras", "defeat_any_10"));
        assertEquals(1, progress("Misty", "lapras", "defeat_species_magikarp"));
        assertEquals(2, progress("Misty", "lapras", "defeat_type_fire_5"));
    }

    @Test
    void evolveCompletesTheSpeciesOfTheEvolvedPokemon() {
        // Completion goes to pikachu, the species after evolving, not to pichu.
        String out = run("join Gary", "capture Gary pichu", "evolve Gary pichu pikachu");
        assertTrue(mastery("Gary", "pikachu").isTaskCompleted("evolve"));
        assertTrue(out.contains("[action bar of Gary] Completed: Evolve this Pokémon"), out);
    }

    @Test
    void levelUpCountsLevelsGainedOnce() {
        // Only levels gained count: 5 to 8 adds 3 and 8 to 8 adds none, and 8 to 10 then adds 2,
        // reaching the target of 5.
        run("join Erika", "capture Erika lapras", "levelup Erika lapras 5 8", "levelup Erika lapras 8 8");
        assertEquals(3, progress("Erika", "lapras", "level_up_5"));
        String out = run("levelup Erika lapras 8 10");
        assertEquals(5, progress("Erika", "lapras", "level_up_5"));
        assertTrue(out.contains("Completed: Level up Lapras 5×"), out);
    }

    @Test
    void friendshipCompletesFromEventAndFromPartyScan() {
        // 120 is below 160; 165 completes the task, and the later 90 leaves the stored value at
        // 165.
        run("join Sabrina", "capture Sabrina lapras", "friendship Sabrina lapras 120");
        assertFalse(mastery("Sabrina", "lapras").isTaskCompleted("friendship_160"));
        String out = run("friendship Sabrina lapras 165", "friendship Sabrina lapras 90");
        assertTrue(mastery("Sabrina", "lapras").isTaskCompleted("friendship_160"));
        assertEquals(165, progress("Sabrina", "lapras", "friendship_160"));
        assertTrue(out.contains("Completed: Reach friendship 160+ with Lapras"), out);

        // Friendship is set on the party Pokémon with no event posted, so only a scan of the party
        // during the ten ticks can complete the task.
        run("join Koga", "capture Koga lapras");
        PartyProvider.get(TestHost.host.player("Koga")).getAll().get(0).setFriendship(200);
        TestHost.host.tick(10);
        assertTrue(mastery("Koga", "lapras").isTaskCompleted("friendship_160"));
    }

    @Test
    void fishingCountsTheHookedSpecies() {
        // Lance never captured lapras, so a hooked Pokémon counts without being owned.
        String out = run("join Lance", "fish Lance lapras", "fish Lance magikarp");
        assertEquals(1, progress("Lance", "lapras", "fish_1"));
        assertTrue(out.contains("Completed: Fish up this Pokémon 1×"), out);
    }

    @Test
    void ridingCountsWholeHorizontalBlocks() {
        // The ride line adds 42 at once; the live ride then moves 0.6 sideways twice with a
        // 30-block climb between, and only the whole block out of 1.2 is added.
        run("join Surge", "capture Surge lapras", "ride Surge lapras 42");
        assertEquals(42, progress("Surge", "lapras", "ride_100"));
        var p = TestHost.host.player("Surge");
        p.startRiding(PartyProvider.get(p).getAll().get(0).getEntity());
        TestHost.host.tick(20);
        p.setPos(p.getX() + 0.6, p.getY() + 30, p.getZ());
        TestHost.host.tick(20);
        p.setPos(p.getX() + 0.6, p.getY(), p.getZ());
        TestHost.host.tick(20);
        assertEquals(43, progress("Surge", "lapras", "ride_100"), "1.2 horizontal blocks count 1, height not at all");
        p.stopRiding();
    }

    @Test
    void progressIsSavedOnLeaveAndReadBackAfterRestart() throws Exception {
        // Leaving alone writes the file, named by the name-based UUID of "OfflinePlayer:Blaine",
        // before any restart.
        run("join Blaine", "capture Blaine lapras", "fish Blaine lapras", "leave Blaine");
        Path file = Path.of("world/cobblemonresearchtasks/playerdata",
                UUID.nameUUIDFromBytes("OfflinePlayer:Blaine".getBytes()) + ".json");
        assertTrue(Files.readString(file).contains("\"fish_1\": 1"));
        TestHost.host.stop();
        TestHost.host = new Host(Path.of("world"));
        run("join Blaine");
        assertEquals(1, progress("Blaine", "lapras", "fish_1"));
        assertTrue(mastery("Blaine", "lapras").isTaskCompleted("capture"));
    }
}
