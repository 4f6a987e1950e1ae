/*
 * Reads the autosave interval in seconds from a properties file and supplies the fixed folder
 * layout for config, rewards and per-world player data backups. Until load() runs, or if it fails,
 * getAutosaveSeconds() returns the default 60.
 */
package github.jorgaomc.config;

import github.jorgaomc.CobblemonResearchTasks;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class ConfigManager {
    private static int autosaveSeconds = 60;

    public static void load() {
        try {
            Path cfgDir = getConfigDir();
            Files.createDirectories(cfgDir);
            Path props = cfgDir.resolve("cobblemonresearchtasks.properties");
            if (Files.exists(props)) {
                Properties p = new Properties();
                try (InputStream in = Files.newInputStream(props)) { p.load(in); }
                // A non-numeric value throws here, and the catch below keeps the previous value.
                autosaveSeconds = Integer.parseInt(p.getProperty("autosave_seconds", String.valueOf(autosaveSeconds)));
            } else {
                Properties p = new Properties();
                p.setProperty("autosave_seconds", String.valueOf(autosaveSeconds));
                // On first run the default is written out so the file can be edited later.
                try (OutputStream out = Files.newOutputStream(props)) { p.store(out, "CobblemonMastery config"); }
            }
        } catch (Exception e) {
            CobblemonResearchTasks.LOGGER.warn("Failed to load config, using defaults", e);
        }
    }

    public static int getAutosaveSeconds() {
        return autosaveSeconds;
    }

    public static Path getConfigDir() {
        // The path is relative, so it resolves against the process working directory.
        return Path.of("config").resolve("cobblemonresearchtasks");
    }

    public static Path getPokemonConfigDir() {
        return getConfigDir().resolve("pokemon");
    }

    public static Path getBackupPlayerDataDir(Path worldDir) {
        // This folder lives inside the given world folder rather than the shared config folder.
        return worldDir.resolve("cobblemonresearchtasks").resolve("playerdata");
    }

    public static Path getRewardsDir() {
        return getConfigDir().resolve("rewards");
    }

    public static Path getGlobalRewardsFile() {
        return getRewardsDir().resolve("global.json");
    }

    public static Path getSpeciesRewardsDir() {
        return getRewardsDir().resolve("species");
    }
}
