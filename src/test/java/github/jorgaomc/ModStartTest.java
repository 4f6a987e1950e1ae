/*
 * Starts the host once through TestHost and checks what loading the mod leaves behind: the
 * registered book item, creative tab and network receivers, the config, task and reward files on
 * disk, the autosave interval read from the properties file, and the screen the Research Book
 * opens. All tests share one running server and one client screen, so each test joins under its
 * own player name.
 */
package github.jorgaomc;

import static github.jorgaomc.TestHost.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import github.jorgaomc.client.gui.MasteryScreen;
import github.jorgaomc.config.ConfigManager;
import github.jorgaomc.item.ResearchBookItem;
import github.jorgaomc.network.ClaimGlobalRewardPayload;
import github.jorgaomc.network.OpenUiPayload;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Jobs 1-4 and 6: the mod loads, writes its files, and the Research Book opens the screen
class ModStartTest {
    @BeforeAll
    static void start() throws Exception {
        TestHost.start();
    }

    @Test
    void entrypointsRegisterItemTabPayloadsAndReceivers() {
        ResourceLocation book = ResourceLocation.fromNamespaceAndPath("cobblemonresearchtasks", "research_book");
        assertInstanceOf(ResearchBookItem.class, BuiltInRegistries.ITEM.getOptional(book).orElseThrow());
        var tab = BuiltInRegistries.CREATIVE_MODE_TAB.getOptional(ResourceLocation.fromNamespaceAndPath("cobblemonresearchtasks", "main")).orElseThrow();
        assertEquals(book, BuiltInRegistries.ITEM.getKey(tab.getDisplayItems().get(0).getItem()));
        assertEquals("itemGroup.cobblemonresearchtasks.main", tab.getDisplayName().getString());
        // Registering a second receiver for a type returns false, so false here shows that the mod
        // already registered one.
        assertFalse(ServerPlayNetworking.registerGlobalReceiver(ClaimGlobalRewardPayload.TYPE, (p, c) -> {}), "claim receiver registered");
        assertFalse(ClientPlayNetworking.registerGlobalReceiver(OpenUiPayload.TYPE, (p, c) -> {}), "screen opener registered");
    }

    @Test
    void configTasksAndRewardFilesAreWritten() throws Exception {
        // The path is relative to the working directory, where the config was written at start.
        Path cfg = Path.of("config/cobblemonresearchtasks");
        assertTrue(Files.readString(cfg.resolve("cobblemonresearchtasks.properties")).contains("autosave_seconds=60"));
        for (String f : new String[] {"pokemon/lapras.json", "pokemon/pikachu.json", "pokemon/README.md",
                "rewards/global.json", "rewards/species/lapras.json", "rewards/species/pikachu.json"}) {
            assertTrue(Files.exists(cfg.resolve(f)), f);
        }
        assertTrue(Files.readString(cfg.resolve("pokemon/lapras.json")).contains("_known_tasks"));
    }

    @Test
    void changedAutosaveIntervalIsUsed() throws Exception {
        run("join Oak");
        // Joining writes the player's backup file, so it is deleted to see whether a later
        // autosave brings it back.
        Path saved = ConfigManager.getBackupPlayerDataDir(TestHost.host.server.getWorldPath(LevelResource.ROOT))
                .resolve(TestHost.host.player("Oak").getUUID() + ".json");
        Files.delete(saved);
        // Twenty ticks make one second, too few for the 60-second default to save.
        TestHost.host.tick(20);
        assertFalse(Files.exists(saved), "60 s interval: no save after one second");
        Files.writeString(ConfigManager.getConfigDir().resolve("cobblemonresearchtasks.properties"), "autosave_seconds=1\n");
        // load() rereads the properties, so the next second of ticks now triggers a save.
        ConfigManager.load();
        TestHost.host.tick(20);
        assertTrue(Files.exists(saved));
        // The 60-second value is written back so that later tests run with the default.
        Files.writeString(ConfigManager.getConfigDir().resolve("cobblemonresearchtasks.properties"), "autosave_seconds=60\n");
        ConfigManager.load();
    }

    @Test
    void researchBookOpensScreenWithProgressTiersAndSpecies() {
        // Capturing a Lapras completes one of 16 known tasks, so the heading shows 1/16, and 100 /
        // 16 rounds down to 6%. The expected transcript shows buttons beside their line and
        // species tasks prefixed with |.
        String out = run("join Red", "capture Red lapras", "book Red");
        assertInstanceOf(MasteryScreen.class, Minecraft.getInstance().screen);
        assertTrue(out.contains("Research Tasks: 1/16 tasks (6%)"), out);
        assertTrue(out.contains("Tier 1 (10%): 8x minecraft:iron_ingot  [Claim tier 1]"), out);
        assertTrue(out.contains("Tier 7 (95%): 1x minecraft:nether_star  [Claim tier 7]"), out);
        assertTrue(out.contains("cobblemon:lapras\n| Catch a Lapras: 1/1 (done)\n| defeat_any_10: 0/10"), out);
    }

    @Test
    void unreadableSnapshotStillOpensAnEmptyScreen() {
        run("join Blue");
        // Three bytes that are not JSON still open a MasteryScreen, but one with no buttons.
        ServerPlayNetworking.send(TestHost.host.player("Blue"), new OpenUiPayload(new byte[] {1, 2, 3}));
        assertInstanceOf(MasteryScreen.class, Minecraft.getInstance().screen);
        assertTrue(Minecraft.getInstance().screen.children().isEmpty());
    }
}
