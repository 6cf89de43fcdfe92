// Stand-in for net.minecraftforge.eventbus.api.Event (Forge EventBus): base of all events.
package net.minecraftforge.eventbus.api;

public class Event {
    private boolean canceled;

    public boolean isCanceled() {
        return canceled;
    }
}
