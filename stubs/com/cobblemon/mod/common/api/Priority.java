// Stand-in for Cobblemon's Priority (not the real enum): the order of an event's subscribers.
package com.cobblemon.mod.common.api;

public enum Priority { NORMAL }
