// Stand-in for net.minecraft.world.level.biome.Climate (Minecraft 1.20.1): the climate sampler, here seeded value noise.
package net.minecraft.world.level.biome;

/**
 * Vanilla Climate.Sampler is a record of density functions sampled at (x, y, z) into a target
 * point; this stub instead hashes the seed into smooth 2D value noise, summing octaves that halve
 * in weight.
 */
public class Climate {
    /** Samples the smooth noise fields (continentalness, temperature, humidity, detail) of one world seed. */
    public static final class Sampler {
        private final long seed;

        public Sampler(long seed) {
            this.seed = seed;
        }

        /** large-scale land (> -0.2) / ocean (< -0.2) field, about -1..1 */
        public double continentalness(double x, double z) { return fbm(x / 640.0, z / 640.0, 1, 4); }

        /** about -1..1 */
        public double temperature(double x, double z) { return fbm(x / 512.0, z / 512.0, 2, 3); }

        /** about -1..1 */
        public double humidity(double x, double z) { return fbm(x / 384.0, z / 384.0, 3, 3); }

        /** small terrain detail, about -1..1 */
        public double detail(double x, double z) { return fbm(x / 48.0, z / 48.0, 4, 3); }

        /** a further field (channel >= 5) at the given scale */
        public double field(double x, double z, double scale, int channel) { return fbm(x / scale, z / scale, channel, 3); }

        private double fbm(double x, double z, int channel, int octaves) {
            double sum = 0, amp = 1, norm = 0;
            for (int o = 0; o < octaves; o++) {
                sum += amp * noise(x, z, channel * 31 + o);
                norm += amp;
                amp *= 0.5;
                x *= 2.03;
                z *= 2.03;
            }
            return sum / norm * 1.6;
        }

        private double noise(double x, double z, int salt) {
            int x0 = (int) Math.floor(x), z0 = (int) Math.floor(z);
            double fx = x - x0, fz = z - z0;
            double u = fx * fx * (3 - 2 * fx), v = fz * fz * (3 - 2 * fz);
            double a = lattice(x0, z0, salt), b = lattice(x0 + 1, z0, salt);
            double c = lattice(x0, z0 + 1, salt), d = lattice(x0 + 1, z0 + 1, salt);
            return (a + (b - a) * u) + ((c + (d - c) * u) - (a + (b - a) * u)) * v;
        }

        private double lattice(int x, int z, int salt) {
            long h = seed ^ (x * 0x9E3779B97F4A7C15L) ^ (z * 0xC2B2AE3D27D4EB4FL) ^ (salt * 0x165667B19E3779F9L);
            h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
            h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
            h ^= h >>> 31;
            return ((h >>> 11) * 0x1.0p-53) * 2.0 - 1.0;
        }
    }
}
