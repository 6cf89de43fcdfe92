// Stand-in for net.minecraft.client.renderer.ShaderInstance (Minecraft 1.20.1): a shader program (none exists in the stand-in).
package net.minecraft.client.renderer;

public class ShaderInstance {
}
