// Stand-in for net.minecraftforge.client.event.RenderLevelStageEvent (Forge 47): a stage of the world render.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraftforge.eventbus.api.Event;

public class RenderLevelStageEvent extends Event {
    private final Stage stage;
    private final PoseStack poseStack;
    private final Camera camera;
    /**
     * Stored without a getter, unlike Forge, whose event offers getPartialTick.
     */
    private final float partialTick;

    public RenderLevelStageEvent(Stage stage, PoseStack poseStack, Camera camera, float partialTick) {
        this.stage = stage;
        this.poseStack = poseStack;
        this.camera = camera;
        this.partialTick = partialTick;
    }

    public Stage getStage() {
        return stage;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    public Camera getCamera() {
        return camera;
    }

    /**
     * Only three stages exist here, unlike Forge, which defines many more between the sky and the
     * end of the level.
     */
    public static class Stage {
        public static final Stage AFTER_SKY = new Stage("after_sky");
        public static final Stage AFTER_PARTICLES = new Stage("after_particles");
        public static final Stage AFTER_LEVEL = new Stage("after_level");

        private final String name;

        private Stage(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
