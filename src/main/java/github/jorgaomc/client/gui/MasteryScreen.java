/*
 * Turns a JSON research snapshot received from the server into a screen of text lines and claim
 * buttons. The constructor parses the snapshot once; init() walks it top to bottom with a running
 * y, adding the overall count, one line per global tier, and each species' tasks, whose
 * definitions come from the local MasteryManager while progress, completions, claims and rewards
 * come from the snapshot. render() draws the widgets and then the stored lines. Claim buttons only
 * send a tier number or a species key to the server.
 */
package github.jorgaomc.client.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import github.jorgaomc.network.ClaimGlobalRewardPayload;
import github.jorgaomc.network.ClaimSpeciesRewardPayload;
import github.jorgaomc.storage.MasteryManager;
import github.jorgaomc.tasks.SpeciesTasks;
import github.jorgaomc.tasks.TaskDefinition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

// Research progress built from the server's snapshot: overall completion, the global tiers and each species' tasks
public class MasteryScreen extends Screen {
    /**
     * The threshold for tier t sits at index t - 1, so tier 1 shows 10% and tier 7 shows 95%; a
     * tier number outside 1 to 7 in the snapshot makes init() throw.
     */
    private static final int[] TIER_PERCENT = {10, 25, 40, 55, 70, 85, 95};
    private static final int WHITE = 0xFFFFFF, GREEN = 0x55FF55;

    /**
     * One piece of text at a fixed place and colour; init() lays these out and render() only draws
     * them.
     */
    private record Line(String text, int x, int y, int color) {}

    private final JsonObject snapshot;
    private final List<Line> lines = new ArrayList<>();

    /**
     * Unparsable or non-object JSON becomes an empty object, so the screen still opens, showing
     * only the heading with 0/0 tasks (0%) and no buttons.
     */
    public MasteryScreen(String snapshotJson) {
        super(Component.literal("Research Tasks"));
        JsonObject parsed;
        try {
            parsed = JsonParser.parseString(snapshotJson).getAsJsonObject();
        } catch (Exception e) {
            parsed = new JsonObject();
        }
        this.snapshot = parsed;
    }

    @Override
    protected void init() {
        // init() can run more than once for one screen, so old lines are dropped before laying out
        // again.
        lines.clear();
        int total = intOf(snapshot, "totalTasks"), completed = intOf(snapshot, "completedTasks");
        int y = 10;
        // The percentage is rounded down: 1 of 16 gives 100 / 16 = 6%; with no tasks it shows 0%
        // instead of dividing by zero.
        lines.add(new Line(title.getString() + ": " + completed + "/" + total + " tasks (" + (total > 0 ? completed * 100 / total : 0) + "%)", 10, y, WHITE));
        y += 16;

        // Global tiers
        Set<String> claimedGlobal = strings(snapshot.get("claimedGlobal"));
        JsonArray tiers = snapshot.has("globalRewards") ? snapshot.getAsJsonObject("globalRewards").getAsJsonArray("tiers") : new JsonArray();
        for (JsonElement el : tiers) {
            JsonObject tier = el.getAsJsonObject();
            int t = tier.get("tier").getAsInt();
            lines.add(new Line("Tier " + t + " (" + TIER_PERCENT[t - 1] + "%): " + itemsText(tier.getAsJsonArray("items")), 10, y, WHITE));
            // Claimed tiers arrive as strings, hence the comparison against the tier number's
            // text.
            if (claimedGlobal.contains(String.valueOf(t))) {
                lines.add(new Line("Claimed", 300, y, GREEN));
            } else {
                // The button only sends the tier number to the server; nothing on this screen
                // marks the tier claimed.
                addRenderableWidget(Button.builder(Component.literal("Claim tier " + t), b -> ClientPlayNetworking.send(new ClaimGlobalRewardPayload(t)))
                        .bounds(300, y, 100, 16).build());
            }
            y += 18;
        }

        // Species with their tasks
        Set<String> claimedSpecies = strings(snapshot.get("claimedSpecies"));
        JsonObject speciesRewards = snapshot.has("speciesRewards") ? snapshot.getAsJsonObject("speciesRewards") : new JsonObject();
        // Copying into a TreeMap orders species by key, so they appear alphabetically whatever
        // order the snapshot used.
        Map<String, JsonElement> species = new TreeMap<>(snapshot.has("species") ? snapshot.getAsJsonObject("species").asMap() : Map.of());
        for (Map.Entry<String, JsonElement> e : species.entrySet()) {
            String key = e.getKey();
            JsonObject s = e.getValue().getAsJsonObject();
            JsonObject progress = s.getAsJsonObject("progress");
            Set<String> done = strings(s.get("completed"));
            SpeciesTasks tasks = MasteryManager.get().getSpeciesTasks(key);
            // Species the local task definitions don't know are left off, even when the snapshot
            // has progress for them.
            if (tasks == null) continue;
            y += 6;
            lines.add(new Line(key, 10, y, WHITE));
            y += 12;
            for (TaskDefinition t : tasks.tasks) {
                // A friendship threshold, when set, is the target; otherwise the task amount with
                // a default of 1, and never below 1. Friendship 160 gives 160, and a task with no
                // amount gives 1.
                int target = Math.max(1, t.friendship != null ? t.friendship : t.getAmountOrDefault(1));
                int p = progress.has(t.id) ? progress.get(t.id).getAsInt() : 0;
                // A task listed as completed shows as done even if its count is lower, and the
                // shown progress is capped at the target: 170 friendship against 160 reads 160/160
                // (done).
                boolean ok = done.contains(t.id) || p >= target;
                String label = t.title != null && !t.title.isBlank() ? t.title : t.id;
                lines.add(new Line(label + ": " + (ok ? target : Math.min(p, target)) + "/" + target + (ok ? " (done)" : ""), 20, y, ok ? GREEN : WHITE));
                y += 12;
            }
            // Keys without a namespace are compared as cobblemon:<key> against the claim set; the
            // reward lookup tries that form before the raw key.
            String speciesKey = key.contains(":") ? key : "cobblemon:" + key;
            if (claimedSpecies.contains(speciesKey)) {
                lines.add(new Line("Reward claimed", 20, y, GREEN));
                y += 12;
            } else if (s.has("allCompleted") && s.get("allCompleted").getAsBoolean()) {
                JsonElement rewards = speciesRewards.has(speciesKey) ? speciesRewards.get(speciesKey) : speciesRewards.get(key);
                lines.add(new Line("Reward: " + (rewards != null ? itemsText(rewards.getAsJsonArray()) : "none"), 20, y, WHITE));
                // The label drops the namespace, so cobblemon:lapras shows as Claim lapras, while
                // the payload carries the key exactly as the snapshot had it.
                addRenderableWidget(Button.builder(Component.literal("Claim " + key.substring(key.indexOf(':') + 1)), b -> ClientPlayNetworking.send(new ClaimSpeciesRewardPayload(key)))
                        .bounds(300, y, 100, 16).build());
                y += 18;
            }
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // super.render() draws the widgets first, and the text lines are drawn over them.
        for (Line l : lines) graphics.drawString(font, l.text(), l.x(), l.y(), l.color());
    }

    private static int intOf(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsInt() : 0;
    }

    /**
     * A missing or non-array value counts as an empty set, so an absent claim list means nothing
     * is claimed.
     */
    private static Set<String> strings(JsonElement arr) {
        Set<String> out = new HashSet<>();
        if (arr != null && arr.isJsonArray()) for (JsonElement el : arr.getAsJsonArray()) out.add(el.getAsString());
        return out;
    }

    /**
     * Each item reads as count, x, id, e.g. 8x minecraft:iron_ingot; an absent or empty list reads
     * none.
     */
    private static String itemsText(JsonArray items) {
        if (items == null || items.isEmpty()) return "none";
        List<String> parts = new ArrayList<>();
        for (JsonElement el : items) {
            JsonObject it = el.getAsJsonObject();
            parts.add(it.get("count").getAsInt() + "x " + it.get("id").getAsString());
        }
        return String.join(", ", parts);
    }
}
