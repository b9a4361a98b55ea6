// Stand-in for the host's com.mojang.brigadier.arguments.IntegerArgumentType (brigadier): only what evvovan_lite_map calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class IntegerArgumentType implements ArgumentType<Integer> {
    private IntegerArgumentType() {}
    public static IntegerArgumentType integer() { return new IntegerArgumentType(); }

    public Integer parse(String word) throws CommandSyntaxException {
        try {
            if (word.matches("-?[0-9]+")) return Integer.valueOf(word);
        } catch (NumberFormatException ignored) {}
        throw new CommandSyntaxException("Invalid integer '" + word + "'");
    }
}
