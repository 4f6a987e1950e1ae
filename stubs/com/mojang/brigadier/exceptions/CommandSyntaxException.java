// Stand-in for Mojang Brigadier's CommandSyntaxException (not the real class): a command that can't be parsed or run.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) { super(message); }
}
