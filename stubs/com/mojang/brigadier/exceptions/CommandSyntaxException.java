// Stand-in for the host's com.mojang.brigadier.exceptions.CommandSyntaxException (brigadier): only what evvovan_lite_map calls.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) { super(message); }
}
