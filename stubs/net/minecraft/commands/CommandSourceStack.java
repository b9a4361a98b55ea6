// Stand-in for the host's net.minecraft.commands.CommandSourceStack (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.commands;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;

public class CommandSourceStack {
    public final List<String> successes = new CopyOnWriteArrayList<>(), failures = new CopyOnWriteArrayList<>();

    /**
     * Only records the text; nothing is sent, and allowLogging is ignored.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        successes.add(message.get().getString());
    }

    public void sendFailure(Component message) {
        failures.add(message.getString());
    }
}
