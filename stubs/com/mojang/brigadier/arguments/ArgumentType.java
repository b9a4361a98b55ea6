// Stand-in for the host's com.mojang.brigadier.arguments.ArgumentType (brigadier): only what evvovan_lite_map calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    // Host side: parses one space-free word (brigadier reads a StringReader).
    T parse(String word) throws CommandSyntaxException;
}
