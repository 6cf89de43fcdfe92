// Stand-in for net.minecraft.client.OptionInstance (Minecraft 1.20.1): one option value.
package net.minecraft.client;

public class OptionInstance<T> {
    private volatile T value;

    /** Host constructor: the initial value. */
    public OptionInstance(T value) {
        this.value = value;
    }

    /** get */
    public T m_231551_() {
        return value;
    }
}
