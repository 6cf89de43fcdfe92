// Stand-in for net.minecraft.world.entity.ai.village.poi.PoiManager (Minecraft 1.20.1): points of interest; the stand-in keeps none.
package net.minecraft.world.entity.ai.village.poi;

public class PoiManager {
}
