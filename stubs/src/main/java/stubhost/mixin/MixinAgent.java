// Stand-in for the loader's Mixin launch (Forge/ModLauncher's mixin launch plugin): a java agent that hands each class being loaded to the real Mixin transformer.
package stubhost.mixin;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.Manifest;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;

/**
 * Use: {@code -javaagent:serverworldmap_k-stubs-1.0.jar[=config1.json,config2.json]}. Without
 * arguments, as Forge does, the configs named by the {@code MixinConfigs} manifest attribute of the
 * jars on the class path are loaded, or else the mod's {@code serverworldmap_k.mixins.json}. With
 * {@code -Dstubhost.mixin.verbose=true} every woven class is printed.
 */
public class MixinAgent {
    public static final String DEFAULT_CONFIG = "serverworldmap_k.mixins.json";

    private static volatile IMixinTransformer transformer;

    public static void premain(String args, Instrumentation inst) throws Exception {
        MixinBootstrap.init();
        Set<String> configs = new LinkedHashSet<>();
        if (args != null && !args.isBlank()) {
            addNames(configs, args);
        } else {
            Enumeration<URL> manifests = ClassLoader.getSystemClassLoader().getResources("META-INF/MANIFEST.MF");
            while (manifests.hasMoreElements()) {
                try (var in = manifests.nextElement().openStream()) {
                    addNames(configs, new Manifest(in).getMainAttributes().getValue("MixinConfigs"));
                } catch (java.io.IOException e) {
                    // unreadable manifest: not a mod jar
                }
            }
            // Falling back to the mod's own config when no manifest names any is this agent's own
            // step. Forge loads only the configs that its mods declare.
            if (configs.isEmpty()) {
                configs.add(DEFAULT_CONFIG);
            }
        }
        configs.forEach(Mixins::addConfiguration);

        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        IMixinTransformerFactory factory = StandInMixinService.getTransformerFactory();
        if (factory == null) {
            throw new IllegalStateException("Mixin did not offer a transformer factory to the stand-in service");
        }
        transformer = factory.createTransformer();
        inst.addTransformer(new Weaver(Boolean.getBoolean("stubhost.mixin.verbose")), false);
    }

    private static void addNames(Set<String> into, String list) {
        if (list != null) {
            Arrays.stream(list.split(",")).map(String::trim).filter(s -> !s.isEmpty()).forEach(into::add);
        }
    }

    private static final class Weaver implements ClassFileTransformer {
        private final ThreadLocal<Boolean> busy = ThreadLocal.withInitial(() -> false);
        private final boolean verbose;

        Weaver(boolean verbose) {
            this.verbose = verbose;
        }

        @Override
        public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
                                ProtectionDomain domain, byte[] bytes) {
            // Several kinds of class pass through unwoven: redefined or retransformed classes,
            // classes of the bootstrap loader, and classes loaded on this thread while another
            // class is being woven.
            if (loader == null || className == null || redefined != null || busy.get()) {
                return null;
            }
            // Mixin's and ASM's own classes are never handed to the transformer.
            if (className.startsWith("org/spongepowered/") || className.startsWith("org/objectweb/asm/")) {
                return null;
            }
            busy.set(true);
            try {
                String name = className.replace('/', '.');
                byte[] result = transformer.transformClassBytes(name, name, bytes);
                if (result == null || result == bytes || Arrays.equals(result, bytes)) {
                    return null;
                }
                if (verbose) {
                    System.err.println("[stubhost.mixin] woven " + name);
                }
                return result;
            } catch (Throwable t) {
                System.err.println("[stubhost.mixin] failed to weave " + className + ": " + t);
                t.printStackTrace();
                return null;
            } finally {
                busy.set(false);
            }
        }
    }
}
