// Stand-in for com.obdenix.kozhin_lib_k.functions_k.NameProcessor_k (kozhin_lib_k): a dimension's folder inside the world, as Minecraft lays it out.
package com.obdenix.kozhin_lib_k.functions_k;

public class NameProcessor_k {
    /** "" for the overworld (the world folder itself), DIM-1 / DIM1 for the nether / end, dimensions/ns/path otherwise. */
    public static String getDimensionFolderPath(String dimensionId) {
        String id = dimensionId.contains(":") ? dimensionId : "minecraft:" + dimensionId;
        return switch (id) {
            case "minecraft:overworld" -> "";
            case "minecraft:the_nether" -> "DIM-1";
            case "minecraft:the_end" -> "DIM1";
            default -> {
                int i = id.indexOf(':');
                yield "dimensions/" + id.substring(0, i) + "/" + id.substring(i + 1);
            }
        };
    }
}
