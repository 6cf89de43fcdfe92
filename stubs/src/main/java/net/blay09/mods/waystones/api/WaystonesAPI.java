// Stand-in for net.blay09.mods.waystones.api.WaystonesAPI (Waystones mod API, 1.20.1): the waystones a player activated (the host adds them).
package net.blay09.mods.waystones.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class WaystonesAPI {
    /** Host: the activated waystones (the same for every player in this stand-in). */
    public static final List<IWaystone> hostActivated = new CopyOnWriteArrayList<>();

    public static List<IWaystone> getActivatedWaystones(Player player) {
        return List.copyOf(hostActivated);
    }

    /** Host: adds an activated waystone and returns it. */
    public static IWaystone hostAdd(String name, ResourceKey<Level> dimension, BlockPos pos) {
        IWaystone w = new IWaystone() {
            public String getName() {
                return name;
            }

            public ResourceKey<Level> getDimension() {
                return dimension;
            }

            public BlockPos getPos() {
                return pos;
            }
        };
        hostActivated.add(w);
        return w;
    }
}
