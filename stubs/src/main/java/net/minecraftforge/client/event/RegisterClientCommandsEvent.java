// Stand-in for net.minecraftforge.client.event.RegisterClientCommandsEvent (Forge 47): register client-side commands.
package net.minecraftforge.client.event;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.eventbus.api.Event;

public class RegisterClientCommandsEvent extends Event {
    /**
     * Holds only the dispatcher, unlike Forge, whose event also gives the command build context.
     */
    private final CommandDispatcher<CommandSourceStack> dispatcher;

    public RegisterClientCommandsEvent(CommandDispatcher<CommandSourceStack> dispatcher) {
        this.dispatcher = dispatcher;
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }
}
