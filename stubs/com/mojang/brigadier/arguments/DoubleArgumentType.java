// Stand-in for the host's com.mojang.brigadier.arguments.DoubleArgumentType (brigadier): only what evvovan_lite_map calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class DoubleArgumentType implements ArgumentType<Double> {
    private DoubleArgumentType() {}
    public static DoubleArgumentType doubleArg() { return new DoubleArgumentType(); }

    public Double parse(String word) throws CommandSyntaxException {
        try {
            double v = word.matches("[0-9.-]+") ? Double.parseDouble(word) : Double.NaN;
            if (Double.isFinite(v)) return v;
        } catch (NumberFormatException ignored) {}
        throw new CommandSyntaxException("Invalid double '" + word + "'");
    }
}
