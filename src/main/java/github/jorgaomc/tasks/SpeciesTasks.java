package github.jorgaomc.tasks;

import java.util.ArrayList;
import java.util.List;

public class SpeciesTasks {
    public String species; // species path/name or id, e.g. "pikachu" or "cobblemon:pikachu"
    public int dex; // for docs only
    public List<TaskDefinition> tasks = new ArrayList<>();
}
