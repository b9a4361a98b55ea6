// Stand-in for the host's com.mojang.brigadier.tree.LiteralCommandNode (brigadier): only what evvovan_lite_map calls.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;

public class LiteralCommandNode<S> extends CommandNode<S> {
    public LiteralCommandNode(String literal, Command<S> command) { super(literal, command); }
}
