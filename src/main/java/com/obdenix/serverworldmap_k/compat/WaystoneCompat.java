/*
 * Mirrors the player's activated waystones, as returned by WaystonesAPI, into a waypoint group
 * named "Waystones" for the dimension the map is showing. That dimension is
 * ClientMapStorage.dummyDimension when it is set, and otherwise the client level's dimension.
 * getCount only counts those waystones. Both sync methods create or update one waypoint per
 * waystone, matched by x and z, and register its x,z in the group. syncClientWaystones works on
 * lists passed in and prunes stale group entries, while syncWaystonesToGroup goes through
 * MapScreen and rebuilds the group from scratch.
 */
package com.obdenix.serverworldmap_k.compat;

import com.obdenix.serverworldmap_k.ServerWorldMap_k;
import com.obdenix.serverworldmap_k.cache.ClientMapStorage;
import com.obdenix.serverworldmap_k.cache.PreviewMapStorage;
import com.obdenix.serverworldmap_k.client.gui.MapScreen;
import com.obdenix.serverworldmap_k.client.gui.WaypointScreens;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.blay09.mods.waystones.api.IWaystone;
import net.blay09.mods.waystones.api.WaystonesAPI;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class WaystoneCompat {

    /**
     * Returns 0 when no dimension can be resolved or when no activated waystone lies in the viewed
     * one; waystones in other dimensions are skipped by comparing their dimension with the viewed
     * one.
     */
    public static int getCount(Minecraft minecraft) {
        ResourceKey<Level> viewedDim = ClientMapStorage.dummyDimension != null ? ClientMapStorage.dummyDimension : (minecraft.f_91073_ != null ? minecraft.f_91073_.m_46472_() : null);
        int counter = 0;
        if (viewedDim != null) {
            List<IWaystone> knownWaystones = WaystonesAPI.getActivatedWaystones(minecraft.f_91074_).stream().toList();
            for (IWaystone waystone : knownWaystones) {
                if (waystone.getDimension() == viewedDim) {
                    counter++;
                }
            }
        }
        return counter;
    }

    public static void syncClientWaystones(List<MapScreen.Waypoint> waypoints, List<WaypointScreens.WaypointGroup> waypointGroups, MapScreen mapScreen) {

        if (PreviewMapStorage.currentPreviewPath != null) return;

        Minecraft mc = Minecraft.m_91087_();

        ResourceKey<Level> viewedDim = ClientMapStorage.dummyDimension != null
                ? ClientMapStorage.dummyDimension
                : (mc.f_91073_ != null ? mc.f_91073_.m_46472_() : null);

        if (viewedDim == null) return;

        // The group is found by the exact name "Waystones", so an existing group of that name is
        // reused rather than duplicated, and the first match wins.
        WaypointScreens.WaypointGroup waystonesGroup = null;
        for (WaypointScreens.WaypointGroup group : waypointGroups) {
            if ("Waystones".equals(group.name)) {
                waystonesGroup = group;
                break;
            }
        }

        // A freshly built group is only added to waypointGroups after the loop, and only if it
        // ended up with entries.
        boolean isNewGroup = (waystonesGroup == null);
        if (isNewGroup) {
            waystonesGroup = new WaypointScreens.WaypointGroup("Waystones");
            waystonesGroup.color = 0xFFAA00FF;
        }

        // Collects an "x_z" key for each waystone seen in this pass, e.g. "10_-4" for x=10, z=-4;
        // the removeIf below drops every group entry whose key is not in this set.
        Set<String> foundPositions = new HashSet<>();

        List<IWaystone> knownWaystones = WaystonesAPI.getActivatedWaystones(mc.f_91074_).stream().toList();

        for (IWaystone waystone : knownWaystones) {

            if (waystone.getDimension() != viewedDim) {
                continue;
            }

            String name = waystone.getName();
            if (name == null || name.isEmpty()) name = "Waystone";

            BlockPos pos = waystone.getPos();
            // A waystone without a position leaves no key, so any earlier group entry for it is
            // pruned.
            if (pos == null) continue;

            int x = pos.m_123341_();
            int y = pos.m_123342_();
            int z = pos.m_123343_();

            foundPositions.add(x + "_" + z);

            // Matching ignores y and the waypoint's group, so any waypoint already at the same x
            // and z is taken over: its name and y are overwritten and its colour is kept.
            MapScreen.Waypoint existingWp = null;
            for (MapScreen.Waypoint wp : waypoints) {
                if (wp.x == x && wp.z == z) {
                    existingWp = wp;
                    break;
                }
            }

            if (existingWp == null) {
                existingWp = new MapScreen.Waypoint(x, y, z, name, waystonesGroup.color);
                waypoints.add(existingWp);
            } else {
                existingWp.name = name;
                existingWp.y = y;
            }

            waystonesGroup.addWaypoint(x, z);
        }

        waystonesGroup.waypointIds.removeIf(key -> !foundPositions.contains(key));

        if (isNewGroup && !waystonesGroup.waypointIds.isEmpty()) {
            waypointGroups.add(waystonesGroup);
        }

        // The config is saved only when at least one waystone was found in the viewed dimension.
        if (!foundPositions.isEmpty()) {
            mapScreen.saveConfig();
        }
    }

    /**
     * Unlike syncClientWaystones, this clears the group's ids and refills them rather than pruning
     * by key, and it registers a new group even if the group stays empty. An exception from the
     * Waystones calls stops the refill where it happened and is logged in red.
     */
    public static void syncWaystonesToGroup(MapScreen mapScreen) {

        if (PreviewMapStorage.currentPreviewPath != null) return;

        Minecraft mc = Minecraft.m_91087_();

        ResourceKey<Level> viewedDim = ClientMapStorage.dummyDimension != null
                ? ClientMapStorage.dummyDimension
                : (mc.f_91073_ != null ? mc.f_91073_.m_46472_() : null);

        if (viewedDim == null) return;

        WaypointScreens.WaypointGroup waystonesGroup = null;
        for (WaypointScreens.WaypointGroup group : mapScreen.getWaypointGroups()) {
            if ("Waystones".equals(group.name)) {
                waystonesGroup = group;
                break;
            }
        }

        boolean isNewGroup = (waystonesGroup == null);
        if (isNewGroup) {
            waystonesGroup = new WaypointScreens.WaypointGroup("Waystones");
            waystonesGroup.color = 0xFFAA00FF;
        }

        waystonesGroup.waypointIds.clear();

        try {
            List<IWaystone> knownWaystones = WaystonesAPI.getActivatedWaystones(mc.f_91074_).stream().toList();

            for (IWaystone waystone : knownWaystones) {

                if (waystone.getDimension() != viewedDim) continue;

                String name = waystone.getName();
                if (name == null || name.isEmpty()) name = "Waystone";

                int x = waystone.getPos().m_123341_();
                int y = waystone.getPos().m_123342_();
                int z = waystone.getPos().m_123343_();

                MapScreen.Waypoint existingWp = null;
                for (MapScreen.Waypoint wp : mapScreen.getWaypoints()) {
                    if (wp.x == x && wp.z == z) {
                        existingWp = wp;
                        break;
                    }
                }

                if (existingWp == null) {
                    existingWp = new MapScreen.Waypoint(x, y, z, name, waystonesGroup.color);
                    mapScreen.addWaypoint(existingWp);
                } else {
                    existingWp.name = name;
                    existingWp.y = y;
                }

                waystonesGroup.addWaypoint(x, z);
            }

            // saveConfig is called only for a group that was already registered; a new group is
            // handed to addWaypointGroup instead.
            if (isNewGroup) {
                mapScreen.addWaypointGroup(waystonesGroup);
            } else {
                mapScreen.saveConfig();
            }

        } catch (Exception e) {
            ServerWorldMap_k.LOGGER.SendToLoggerInfo("Failed to sync waystones: " + e, ChatFormatting.RED);
        }
    }
}
