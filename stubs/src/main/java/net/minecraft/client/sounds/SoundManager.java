// Stand-in for net.minecraft.client.sounds.SoundManager (Minecraft 1.20.1): sounds are not played in the stand-in.
package net.minecraft.client.sounds;

public class SoundManager {
}
