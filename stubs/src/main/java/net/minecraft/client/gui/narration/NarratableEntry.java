// Stand-in for net.minecraft.client.gui.narration.NarratableEntry (Minecraft 1.20.1): an element the narrator can read.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
