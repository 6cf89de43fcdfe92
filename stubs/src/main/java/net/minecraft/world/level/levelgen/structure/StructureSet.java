// Stand-in for net.minecraft.world.level.levelgen.structure.StructureSet (Minecraft 1.20.1): structures sharing one placement.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/** f_210003_ is structures, f_210004_ is placement */
public record StructureSet(List<StructureSelectionEntry> f_210003_, StructurePlacement f_210004_) {
    /** f_210026_ is structure */
    public record StructureSelectionEntry(Holder<Structure> f_210026_, int weight) {
    }
}
