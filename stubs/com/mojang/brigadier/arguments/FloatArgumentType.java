// Stand-in for the host's com.mojang.brigadier.arguments.FloatArgumentType (brigadier): only what evvovan_lite_map calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class FloatArgumentType implements ArgumentType<Float> {
    private FloatArgumentType() {}
    public static FloatArgumentType floatArg() { return new FloatArgumentType(); }

    public Float parse(String word) throws CommandSyntaxException {
        try {
            float v = word.matches("[0-9.-]+") ? Float.parseFloat(word) : Float.NaN;
            if (Float.isFinite(v)) return v;
        } catch (NumberFormatException ignored) {}
        throw new CommandSyntaxException("Invalid float '" + word + "'");
    }
}
