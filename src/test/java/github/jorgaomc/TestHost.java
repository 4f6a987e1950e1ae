package github.jorgaomc;

import example.Host;

import github.jorgaomc.storage.MasteryManager;
import github.jorgaomc.storage.SpeciesMastery;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

// Starts the mod as the example host does, in fresh config/ and world/ folders of the test working folder (target/test-run)
final class TestHost {
    static Host host;

    /**
     * Wipes before loading the mod, so each test class starts with no saved players or task files.
     */
    static Host start() throws Exception {
        wipe(Path.of("config"));
        wipe(Path.of("world"));
        Host.loadMod();
        return host = new Host(Path.of("world"));
    }

    static void wipe(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse order puts files before their folders, since a folder must be empty to be
            // deleted.
            for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }

    /** What the lines print, run one by one on the host. */
    static String run(String... lines) {
        return captured(() -> {
            for (String line : lines) host.run(line);
        });
    }

    /** What the action prints, log lines included. */
    static String captured(Runnable action) {
        PrintStream old = System.out;
        PrintStream oldErr = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        // Errors go to the same buffer, so log lines are part of the output.
        System.setErr(System.out);
        try {
            action.run();
        } finally {
            System.setOut(old);
            System.setErr(oldErr);
        }
        // The captured text is echoed to the real output, so it still shows in the test log.
        System.out.print(out);
        return out.toString();
    }

    static SpeciesMastery mastery(String player, String species) {
        // Tests pass bare species names; the mod keys them with the cobblemon: prefix.
        return MasteryManager.get().getPlayerMastery(host.player(player).getUUID(), "cobblemon:" + species);
    }

    static int progress(String player, String species, String taskId) {
        SpeciesMastery sm = mastery(player, species);
        // A species the player never touched reads as 0 progress.
        return sm == null ? 0 : sm.getTaskProgress(taskId);
    }
}
