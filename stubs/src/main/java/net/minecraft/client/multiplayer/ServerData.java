// Stand-in for net.minecraft.client.multiplayer.ServerData (Minecraft 1.20.1): the multiplayer server entry (name and address).
package net.minecraft.client.multiplayer;

public class ServerData {
    /** name */
    public String f_105362_;
    /** ip (address) */
    public String f_105363_;

    public ServerData(String name, String ip, boolean lan) {
        this.f_105362_ = name;
        this.f_105363_ = ip;
    }
}
