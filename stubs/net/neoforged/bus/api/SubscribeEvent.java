// Stand-in for the host's net.neoforged.bus.api.SubscribeEvent (NeoForge): only what evvovan_lite_map calls.
package net.neoforged.bus.api;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SubscribeEvent {
}
