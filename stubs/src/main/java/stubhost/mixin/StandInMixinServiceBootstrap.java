// Stand-in for the loader's Mixin service bootstrap (Forge/ModLauncher): names the stand-in Mixin service.
package stubhost.mixin;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public class StandInMixinServiceBootstrap implements IMixinServiceBootstrap {
    @Override
    public String getName() {
        return StandInMixinService.NAME;
    }

    @Override
    public String getServiceClassName() {
        return StandInMixinService.class.getName();
    }

    @Override
    public void bootstrap() {
    }
}
