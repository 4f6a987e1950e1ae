/*
 * Exercises MasteryManager directly, with random UUIDs and no joined player: task counting from
 * the event handlers, mastery-level progress and claims, the NBT round trip, and claims that have
 * nothing to give. The setup wipes the config folder and writes a global reward file whose first
 * tier is empty, plus a ditto task file with no reward file, all before the first
 * MasteryManager.get(). Every test shares that one manager.
 */
package github.jorgaomc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import github.jorgaomc.config.ConfigManager;
import github.jorgaomc.storage.MasteryManager;
import github.jorgaomc.storage.SpeciesMastery;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Job 20 and the rules under the jobs: MasteryManager's public calls without a player, mastery levels, NBT, and
// the claims that find nothing to give
class MasteryManagerTest {
    /**
     * One manager serves all tests; each test works on fresh random UUIDs, so their progress never
     * mixes.
     */
    private static MasteryManager mm;

    @BeforeAll
    static void start() throws Exception {
        TestHost.wipe(ConfigManager.getConfigDir());
        // A user's global rewards with an empty first tier, and tasks for a species without a reward file
        Files.createDirectories(ConfigManager.getPokemonConfigDir());
        Files.createDirectories(ConfigManager.getRewardsDir());
        // Tier 1 is an empty list and tier 2 a diamond without a count, so claiming tier 1 finds
        // nothing configured.
        Files.writeString(ConfigManager.getGlobalRewardsFile(), "{\"tiers\": {\"1\": [], \"2\": [{\"id\": \"minecraft:diamond\"}]}}");
        // Ditto gets one capture task and no reward file, which the last test claims against.
        Files.writeString(ConfigManager.getPokemonConfigDir().resolve("ditto.json"),
                "{\"species\": \"ditto\", \"tasks\": [{\"id\": \"capture\", \"type\": \"CAPTURE_THIS\"}]}");
        mm = MasteryManager.get();
    }

    @Test
    void handleAndUpdateCallsWithoutPlayerCountTasks() {
        UUID u = UUID.randomUUID();
        mm.handleCapture(u, "cobblemon:lapras");
        // Species ids match ignoring case: the Cobblemon:Lapras defeat counts toward lapras just
        // as the lowercase one does, which brings defeat_any_10 to 2.
        mm.handleDefeat(u, "Cobblemon:Lapras", "cobblemon:magikarp", Set.of("water"));
        mm.handleDefeat(u, "cobblemon:lapras", "cobblemon:gyarados", Set.of("fire"));
        mm.handleEvolve(u, "cobblemon:pikachu");
        mm.handleLevelUp(u, "cobblemon:lapras", 0);
        mm.handleFishing(u, "cobblemon:lapras");
        // Friendship 170 followed by 100 leaves 170, since only a higher value replaces the kept
        // one.
        mm.updateFriendship(u, "cobblemon:lapras", 170);
        mm.updateFriendship(u, "cobblemon:lapras", 100);
        mm.handleCapture(u, "cobblemon:eevee");
        SpeciesMastery lapras = mm.getPlayerMastery(u, "cobblemon:lapras");
        assertEquals(2, lapras.getTaskProgress("defeat_any_10"));
        assertEquals(1, lapras.getTaskProgress("defeat_species_magikarp"));
        assertEquals(1, lapras.getTaskProgress("defeat_type_fire_5"));
        assertEquals(1, lapras.getTaskProgress("level_up_5"), "a level-up of no levels counts one");
        assertEquals(170, lapras.getTaskProgress("friendship_160"), "friendship keeps the highest value");
        assertTrue(lapras.isTaskCompleted("capture") && lapras.isTaskCompleted("friendship_160") && lapras.getTaskProgress("fish_1") == 1);
        assertTrue(mm.getPlayerMastery(u, "cobblemon:pikachu").isTaskCompleted("evolve"));
        assertNull(mm.getPlayerMastery(u, "cobblemon:eevee"), "no tasks, nothing kept");
    }

    @Test
    void masteryLevelsNeedProgressAndAreClaimedOnce() {
        UUID u = UUID.randomUUID();
        // Nine points is one short of level 1's ten, so the first claim fails; the tenth point,
        // given under LAPRAS, lands on the same species.
        mm.incrementProgress(u, "lapras", 9);
        assertFalse(mm.claim(u, "lapras", 1));
        mm.incrementProgress(u, "LAPRAS", 1);
        assertEquals(10, mm.getProgress(u, "lapras"));
        assertTrue(mm.claim(u, "lapras", 1));
        // A claimed level can't be claimed again, and level 2 is not reached at 10 points.
        assertFalse(mm.claim(u, "lapras", 1));
        assertFalse(mm.claim(u, "lapras", 2));
        assertEquals("8 minecraft:iron_ingot", mm.rewardStack("lapras", 1).toString());
        assertTrue(mm.rewardStack("lapras", 6).isEmpty());
    }

    @Test
    void nbtKeepsProgressCompletionsAndClaims() {
        UUID u = UUID.randomUUID(), copy = UUID.randomUUID();
        mm.handleCapture(u, "cobblemon:lapras");
        mm.handleFishing(u, "cobblemon:lapras");
        mm.incrementProgress(u, "cobblemon:lapras", 30);
        // At 30 points only level 2 is claimed, so the round trip has to keep exactly which levels
        // were claimed, not just the highest.
        mm.claim(u, "cobblemon:lapras", 2);
        CompoundTag tag = mm.toNbt(u);
        // The tag is read into a second UUID, so the asserts see only what NBT carried across.
        mm.fromNbt(copy, tag);
        SpeciesMastery sm = mm.getPlayerMastery(copy, "cobblemon:lapras");
        assertEquals(30, sm.getProgress());
        assertTrue(sm.isClaimed(2) && !sm.isClaimed(1));
        assertEquals(1, sm.getTaskProgress("fish_1"));
        assertTrue(sm.isTaskCompleted("capture"));
        assertTrue(mm.toNbt(UUID.randomUUID()).getAllKeys().isEmpty());
    }

    @Test
    void claimsWithNothingConfiguredGiveNothing() {
        // This player is made outside any host and never joins a player list; its messages reach
        // the captured output as action-bar lines.
        MinecraftServer server = new MinecraftServer(Path.of("world"));
        ServerPlayer p = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Dee"));
        // Completing every task first means the species claims can fail only for want of rewards.
        mm.completeTasksFor(p.getUUID(), "cobblemon:ditto");
        mm.completeTasksFor(p.getUUID(), "cobblemon:lapras");
        String out = TestHost.captured(() -> {
            mm.claimGlobalTier(p, 1);
            // Tier 8 adds no line to the expected output; only tier 1 and ditto produce messages.
            mm.claimGlobalTier(p, 8);
            mm.claimSpeciesReward(p, "ditto");
        });
        assertEquals("[action bar of Dee] No rewards configured for tier 1\n[action bar of Dee] No rewards configured for this Pokémon\n", out);
        assertTrue(p.getInventory().getItem(0).isEmpty());
        assertNotNull(mm.getSpeciesTasks("ditto"));
    }
}
