// Stand-in for the host's net.minecraft.client.OptionInstance (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.client;

public final class OptionInstance<T> {
    private volatile T value;

    public OptionInstance(T value) { this.value = value; }

    public T get() { return value; }
    public void set(T value) { this.value = value; }
}
