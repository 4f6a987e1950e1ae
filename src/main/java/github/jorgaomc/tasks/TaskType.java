/*
 * Nine research task kinds, written by name in a task file's "type" field.
 */
package github.jorgaomc.tasks;

public enum TaskType {
    DEFEAT_ANY_COUNT,
    CAPTURE_THIS,
    EVOLVE_THIS,
    DEFEAT_SPECIES,
    DEFEAT_TYPE_COUNT,
    FRIENDSHIP_AT_LEAST,
    LEVEL_UP_COUNT,
    FISH_THIS,
    RIDE_DISTANCE_BLOCKS
}
