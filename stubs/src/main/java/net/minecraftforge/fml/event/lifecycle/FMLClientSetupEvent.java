// Stand-in for net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent (Forge 47): client setup, on the MOD bus.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.Event;

public class FMLClientSetupEvent extends Event {
    public FMLClientSetupEvent() {}
}
