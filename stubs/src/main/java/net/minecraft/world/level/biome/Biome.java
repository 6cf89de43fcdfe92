// Stand-in for net.minecraft.world.level.biome.Biome (Minecraft 1.20.1): climate and colours of a biome.
package net.minecraft.world.level.biome;

public class Biome {
    /** climateSettings (private in vanilla; the mod reads it directly) */
    public final ClimateSettings f_47437_;
    private final BiomeSpecialEffects specialEffects;

    public Biome(ClimateSettings climate, BiomeSpecialEffects effects) {
        this.f_47437_ = climate;
        this.specialEffects = effects;
    }

    public Biome(boolean precipitation, float temperature, float downfall, BiomeSpecialEffects effects) {
        this(new ClimateSettings(precipitation, temperature, downfall), effects);
    }

    /** getBaseTemperature */
    public float m_47554_() { return f_47437_.temperature(); }

    /** getSpecialEffects */
    public BiomeSpecialEffects m_47557_() { return specialEffects; }

    /** hasPrecipitation */
    public boolean m_264473_() { return f_47437_.hasPrecipitation(); }

    /** climate: f_47683_ is downfall */
    public record ClimateSettings(boolean hasPrecipitation, float temperature, float f_47683_) {
    }
}
