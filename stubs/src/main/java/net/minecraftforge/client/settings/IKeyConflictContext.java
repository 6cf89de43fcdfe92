// Stand-in for net.minecraftforge.client.settings.IKeyConflictContext (Forge 47): when a key binding is active.
package net.minecraftforge.client.settings;

public interface IKeyConflictContext {
}
