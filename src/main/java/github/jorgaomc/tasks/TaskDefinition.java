package github.jorgaomc.tasks;

import java.util.List;

public class TaskDefinition {
    public String id;
    public TaskType type;
    public String title;
    public Integer amount; // for *_COUNT and FRIENDSHIP_AT_LEAST fallback
    public String targetSpecies; // for DEFEAT_SPECIES
    public String targetType; // for DEFEAT_TYPE_COUNT
    public String move;
    public Integer friendship; // for FRIENDSHIP_AT_LEAST
    public List<String> aspects;
    /**
     * An explicit 0 is returned as is; only a missing amount falls back to def.
     */
    public int getAmountOrDefault(int def) { return amount != null ? amount : def; }
}
