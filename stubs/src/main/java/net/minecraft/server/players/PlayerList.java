// Stand-in for net.minecraft.server.players.PlayerList (Minecraft 1.20.1): the online players.
package net.minecraft.server.players;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    /** getPlayers */
    public List<ServerPlayer> m_11314_() { return players; }

    /** getPlayer(uuid) */
    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer p : players) if (p.m_20148_().equals(id)) return p;
        return null;
    }

    /** host: joins a player */
    public void add(ServerPlayer player) { players.add(player); }

    /** host: removes a player */
    public void remove(ServerPlayer player) { players.remove(player); }
}
