// Stand-in for net.minecraftforge.network.PacketDistributor (Forge 47): who a server->client packet goes to.
package net.minecraftforge.network;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Only ALL and PLAYER exist here, unlike Forge, which also targets dimensions, nearby players,
 * entity trackers and more.
 */
public class PacketDistributor<T> {
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>(s -> {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? List.of() : List.copyOf(server.m_6846_().m_11314_());
    });
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(s -> {
        ServerPlayer p = s.get();
        return p == null ? List.of() : List.of(p);
    });

    private final Function<Supplier<T>, List<ServerPlayer>> targets;

    private PacketDistributor(Function<Supplier<T>, List<ServerPlayer>> targets) {
        this.targets = targets;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(() -> targets.apply(input));
    }

    public PacketTarget noArg() {
        return new PacketTarget(() -> targets.apply(() -> null));
    }

    public static class PacketTarget {
        private final Supplier<List<ServerPlayer>> players;

        PacketTarget(Supplier<List<ServerPlayer>> players) {
            this.players = players;
        }

        /** Host: the players this target reaches. */
        public List<ServerPlayer> hostPlayers() {
            return players.get();
        }
    }
}
