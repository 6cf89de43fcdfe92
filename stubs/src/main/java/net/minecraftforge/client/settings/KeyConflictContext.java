// Stand-in for net.minecraftforge.client.settings.KeyConflictContext (Forge 47): in game (no screen open), in GUI, or always.
package net.minecraftforge.client.settings;

public enum KeyConflictContext implements IKeyConflictContext {
    IN_GAME;
}
