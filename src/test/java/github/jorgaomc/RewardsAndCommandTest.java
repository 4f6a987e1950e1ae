/*
 * Checks claims made through the book screen, where a book line prints the screen and a click line
 * presses a labelled button. It also checks the admin /cobblemonresearchtasks command with its
 * complete and reset forms, its suggestions and its permission check. All tests share one host
 * started for the class, so each uses its own player, and saved files are read straight from the
 * world folder.
 */
package github.jorgaomc;

import static github.jorgaomc.TestHost.mastery;
import static github.jorgaomc.TestHost.progress;
import static github.jorgaomc.TestHost.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Jobs 15-18: claims from the screen's buttons, and the admin command
class RewardsAndCommandTest {
    @BeforeAll
    static void start() throws Exception {
        TestHost.start();
    }

    /**
     * Reads the player's saved JSON, named by the name-based UUID of "OfflinePlayer:" plus the
     * name.
     */
    private static String saved(String player) throws Exception {
        return Files.readString(Path.of("world/cobblemonresearchtasks/playerdata",
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + player).getBytes()) + ".json"));
    }

    @Test
    void globalTierIsGivenOnceAtItsPercentage() {
        // 16 tasks in all (lapras and the pikachu example): one is 6 %, two are 12.5 %
        String out = run("join Ash", "capture Ash lapras", "book Ash", "click Claim tier 1", "inv Ash");
        // Capture alone falls short of tier 1's 10 %, so the click gives no items.
        assertTrue(out.contains("[action bar of Ash] Not enough completion for tier 1"), out);
        assertTrue(out.contains("Ash's inventory: 1 cobblemonresearchtasks:research_book\n"), out);
        // Fishing passes tier 1's 10 %. The second tier 1 click adds nothing, as only 8 iron
        // ingots end up held, and tier 2 is still refused.
        out = run("fish Ash lapras", "book Ash", "click Claim tier 1", "click Claim tier 1", "click Claim tier 2", "inv Ash");
        assertTrue(out.contains("Completed Tier 1 of the Research Tasks"), out);
        assertTrue(out.contains("Not enough completion for tier 2"), out);
        assertTrue(out.contains("Ash's inventory: 1 cobblemonresearchtasks:research_book, 8 minecraft:iron_ingot\n"), out);
        assertTrue(run("book Ash").contains("Tier 1 (10%): 8x minecraft:iron_ingot  Claimed"));
    }

    @Test
    void speciesRewardNeedsAllTasksAndIsGivenOnce() {
        run("join Misty", "capture Misty lapras");
        var misty = TestHost.host.player("Misty");
        // Called directly before lapras is finished, it prints only the refusal.
        String out = TestHost.captured(() -> github.jorgaomc.storage.MasteryManager.get().claimSpeciesReward(misty, "lapras"));
        assertEquals("[action bar of Misty] Complete all tasks first\n", out);
        // The admin complete finishes lapras. Of the two clicks only the first pays out, since the
        // inventory holds one set, and the last book screen ends with Reward claimed.
        out = run("/cobblemonresearchtasks Misty complete lapras", "book Misty", "click Claim lapras", "click Claim lapras", "inv Misty", "book Misty");
        assertTrue(out.contains("Reward: 8x minecraft:emerald, 1x minecraft:name_tag  [Claim lapras]"), out);
        assertTrue(out.contains("Claimed species reward"), out);
        assertTrue(out.contains("Misty's inventory: 1 cobblemonresearchtasks:research_book, 8 minecraft:emerald, 1 minecraft:name_tag\n"), out);
        assertTrue(out.endsWith("| Reward claimed\n"), out);
    }

    @Test
    void resetClearsTasksOrRewardsAndSaves() throws Exception {
        run("join Brock", "capture Brock lapras", "fish Brock lapras", "book Brock", "click Claim tier 1");
        // Resetting tasks empties progress and completion and saves at once, but the file keeps
        // claimed tier 1; only reset rewards empties that list.
        String out = run("/cobblemonresearchtasks Brock reset tasks");
        assertTrue(out.contains("Reset tasks for 1 player(s)"), out);
        assertEquals(0, progress("Brock", "lapras", "fish_1"));
        assertTrue(mastery("Brock", "lapras").getTaskCompletedSetCopy().isEmpty());
        assertTrue(saved("Brock").contains("\"taskProgress\": {}"));
        assertTrue(saved("Brock").contains("\"claimedGlobalTiers\": [\n    1\n  ]"), saved("Brock"));
        run("/cobblemonresearchtasks Brock reset rewards");
        assertTrue(saved("Brock").contains("\"claimedGlobalTiers\": []"));
    }

    @Test
    void commandNeedsPermissionAndAnOnlinePlayer() {
        // Gary, running the command as himself without permission, does not even see it, Nobody is
        // not online, and reset with nothing after it is incomplete. The null mastery shows that
        // none of these lines touched Gary's lapras data.
        String out = run("join Gary", "as Gary /cobblemonresearchtasks Gary complete all", "/cobblemonresearchtasks Nobody reset tasks",
                "/cobblemonresearchtasks Gary reset");
        assertTrue(out.contains("Error: Unknown or incomplete command at 'cobblemonresearchtasks'"), out);
        assertTrue(out.contains("Error: No player was found"), out);
        assertTrue(out.contains("Error: Unknown or incomplete command: cobblemonresearchtasks Gary reset"), out);
        assertEquals(null, mastery("Gary", "lapras"));
    }

    @Test
    void completeReachesTargetsReportsUpdatesAndSaves() throws Exception {
        // Lapras has eight tasks, all set despite the capital letter; an unknown species still
        // reports one player but 0 updates.
        String out = run("join Erika", "/cobblemonresearchtasks Erika complete Lapras", "/cobblemonresearchtasks Erika complete bogus");
        assertTrue(out.contains("Completed tasks (8 updates) for 1 player(s)"), out);
        assertTrue(out.contains("Completed tasks (0 updates) for 1 player(s)"), out);
        assertEquals(100, progress("Erika", "lapras", "ride_100"));
        assertTrue(mastery("Erika", "lapras").isTaskCompleted("friendship_160"));
        assertTrue(saved("Erika").contains("\"ride_100\": 100"));
        // again: count tasks are at their targets, capture/evolve/friendship are set anew
        assertTrue(run("/cobblemonresearchtasks Erika complete \"cobblemon:lapras\"").contains("(2 updates)"));
        assertTrue(run("/cobblemonresearchtasks Erika complete cobblemon:lapras").contains("(2 updates)"), "a suggested id, as it is");
        // All gives 10: the same 2 for lapras plus the 8 tasks of pikachu, none of them done yet,
        // the 16 tasks being split 8 and 8.
        out = run("/cobblemonresearchtasks Erika complete all");
        assertTrue(out.contains("(10 updates)"), out);
        assertEquals(25, progress("Erika", "pikachu", "defeat_any_25"));
    }

    @Test
    void completeSuggestsAllAndKnownSpecies() {
        run("join Koga", "capture Koga lapras", "capture Koga pichu");
        // Species come back as namespaced ids, the form the complete command accepts as typed; re
        // narrows the literals to reset.
        String out = run("suggest /cobblemonresearchtasks Koga complete ", "suggest /cobblemonresearchtasks Koga re");
        assertTrue(out.contains("Suggestions: [all, cobblemon:lapras, cobblemon:pichu]"), out);
        assertTrue(out.contains("Suggestions: [reset]"), out);
    }
}
