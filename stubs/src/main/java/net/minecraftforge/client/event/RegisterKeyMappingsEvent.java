// Stand-in for net.minecraftforge.client.event.RegisterKeyMappingsEvent (Forge 47): key bindings (MOD bus); the host reads what was registered.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping> mappings = new ArrayList<>();

    public RegisterKeyMappingsEvent() {}

    public void register(KeyMapping key) {
        mappings.add(key);
    }
}
