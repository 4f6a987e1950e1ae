/*
 * Tracks one species' progress total, claimed levels, per-task counters and completed task ids,
 * and saves them to and restores them from an NBT compound. Task counters and completions are kept
 * as separate collections, each written under its own child tag.
 */
package github.jorgaomc.storage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;

public class SpeciesMastery {
    private int progress;
    private final Set<Integer> claimed = new HashSet<>();

    public int getProgress() { return progress; }
    /**
     * Negative amounts are clamped to zero, so -5 adds nothing and 7 adds 7.
     */
    public void addProgress(int amt) { progress += Math.max(0, amt); }
    public boolean isClaimed(int level) { return claimed.contains(level); }
    public void setClaimed(int level) { claimed.add(level); }

    // Task progress tracking
    final Map<String, Integer> taskProgress = new HashMap<>();
    final Set<String> taskCompleted = new HashSet<>();

    public int getTaskProgress(String taskId) { return taskProgress.getOrDefault(taskId, 0); }
    /**
     * Uses the same clamping as progress; an unknown task starts from 0, so addTaskProgress("t",
     * 3) called twice gives 6.
     */
    public void addTaskProgress(String taskId, int amt) { taskProgress.put(taskId, getTaskProgress(taskId) + Math.max(0, amt)); }
    public boolean isTaskCompleted(String taskId) { return taskCompleted.contains(taskId); }
    public void setTaskCompleted(String taskId) { taskCompleted.add(taskId); }
    /**
     * The copies let callers read the state without changing the stored collections.
     */
    public Map<String, Integer> getTaskProgressMapCopy() { return new HashMap<>(taskProgress); }
    public Set<String> getTaskCompletedSetCopy() { return new HashSet<>(taskCompleted); }

    public CompoundTag toNbt() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("progress", progress);
        // Claimed level 2 is stored as the boolean key c2.
        for (int lvl : claimed) tag.putBoolean("c"+lvl, true);
        // Persist task progress
        CompoundTag tasksTag = new CompoundTag();
        for (Map.Entry<String,Integer> e : taskProgress.entrySet()) tasksTag.putInt(e.getKey(), e.getValue());
        tag.put("tasks", tasksTag);
        CompoundTag completedTag = new CompoundTag();
        for (String id : taskCompleted) completedTag.putBoolean(id, true);
        tag.put("tasks_completed", completedTag);
        return tag;
    }
    public static SpeciesMastery fromNbt(CompoundTag tag) {
        SpeciesMastery s = new SpeciesMastery();
        if (tag == null) return s;
        s.progress = tag.getInt("progress");
        // Only levels 1 through 5 are looked up here; other c keys in the tag are not read.
        for (int lvl = 1; lvl <= 5; lvl++) {
            if (tag.getBoolean("c"+lvl)) s.claimed.add(lvl);
        }
        if (tag.contains("tasks")) {
            CompoundTag tasks = tag.getCompound("tasks");
            for (String key : tasks.getAllKeys()) s.taskProgress.put(key, tasks.getInt(key));
        }
        if (tag.contains("tasks_completed")) {
            CompoundTag comp = tag.getCompound("tasks_completed");
            // Only ids flagged true are restored.
            for (String key : comp.getAllKeys()) if (comp.getBoolean(key)) s.taskCompleted.add(key);
        }
        return s;
    }
}
