// Stand-in for the host's com.mojang.brigadier.CommandDispatcher (brigadier): only what evvovan_lite_map calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new LiteralCommandNode<>("", null);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    // Words split on spaces; a literal child matches by name, else the first argument child whose type parses the word.
    public int execute(String input, S source) throws CommandSyntaxException {
        CommandNode<S> node = root;
        Map<String, Object> arguments = new HashMap<>();
        // Unlike brigadier, which tries every branch that fits and keeps the best, each word here
        // commits to one child with no backing up, and no argument spans a space.
        for (String word : input.trim().split(" +")) {
            if (word.isEmpty()) break;
            CommandNode<S> next = node.getChildren().stream().filter(n -> n instanceof LiteralCommandNode && n.getName().equals(word)).findFirst().orElse(null);
            CommandSyntaxException error = new CommandSyntaxException("Unknown command at '" + word + "' in: " + input);
            for (CommandNode<S> child : node.getChildren()) {
                if (next != null) break;
                if (child instanceof ArgumentCommandNode<S, ?> argument) try {
                    arguments.put(child.getName(), argument.getType().parse(word));
                    next = child;
                } catch (CommandSyntaxException e) {
                    error = e;
                }
            }
            if (next == null) throw error;
            node = next;
        }
        if (node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
