package zenratia.world;

import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The world's height and climate as a function of (x, z) for its seed.
 *  Heights are in cells; the sea fills everything up to SEA_LEVEL.  The same
 *  type and seed always give the same world.
 */
public class WorldFractal {

    static Logger log = LoggerFactory.getLogger(WorldFractal.class);

    public static final double SEA_LEVEL = 64;

    /**
     *  The kinds of ground the map shows, as its legend names them.
     */
    public enum Biome { Sea, Land, Desert, ColdDesert, SnowIce }

    private final String type;
    private final long seed;
    private final double landBias;
    private final double continentScale;
    private final Noise elevation;
    private final Noise detail;
    private final Noise temperature;
    private final Noise moisture;

    public WorldFractal( String type, long seed, double landBias, double continentScale ) {
        this.type = type;
        this.seed = seed;
        this.landBias = landBias;
        this.continentScale = continentScale;
        // Each function gets its own permutation from the seed
        Random rand = new Random(seed);
        this.elevation = new Noise(rand.nextLong());
        this.detail = new Noise(rand.nextLong());
        this.temperature = new Noise(rand.nextLong());
        this.moisture = new Noise(rand.nextLong());
    }

    public String getType() {
        return type;
    }

    public long getSeed() {
        return seed;
    }

    /**
     *  Returns the ground height at x, z in cells, at least 1.
     */
    public double getHeight( double x, double z ) {
        double e = elevation.fractal(x / continentScale, z / continentScale, 6) + landBias;
        e += detail.fractal(x / 1500, z / 1500, 4) * 0.08;
        double h = SEA_LEVEL + e * 320;
        return Math.max(1, h);
    }

    /**
     *  Returns the temperature at x, z: about -1 (freezing) to 1 (hot).  It
     *  drops with height above the sea.
     */
    public double getTemperature( double x, double z, double height ) {
        double t = temperature.fractal(x / 40000, z / 40000, 3) * 1.6;
        return t - Math.max(0, height - SEA_LEVEL) / 600;
    }

    /**
     *  Returns the moisture at x, z: about -1 (dry) to 1 (wet).
     */
    public double getMoisture( double x, double z ) {
        return moisture.fractal(x / 20000, z / 20000, 4) * 1.6;
    }

    public Biome getBiome( double x, double z ) {
        return getBiome(x, z, getHeight(x, z));
    }

    public Biome getBiome( double x, double z, double height ) {
        double t = getTemperature(x, z, height);
        if( height <= SEA_LEVEL ) {
            return t < -0.6 ? Biome.SnowIce : Biome.Sea;
        }
        if( t < -0.4 ) {
            return Biome.SnowIce;
        }
        double m = getMoisture(x, z);
        if( m < -0.15 ) {
            if( t < -0.1 ) {
                return Biome.ColdDesert;
            }
            if( t > 0.15 ) {
                return Biome.Desert;
            }
        }
        return Biome.Land;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + type + ", seed:" + seed + "]";
    }

    /**
     *  Seeded 2D gradient noise, about -1 to 1.
     */
    private static class Noise {
        private final int[] perm = new int[512];
        private final double offsetX;
        private final double offsetZ;

        public Noise( long seed ) {
            int[] p = new int[256];
            for( int i = 0; i < 256; i++ ) {
                p[i] = i;
            }
            Random rand = new Random(seed);
            // Moves the lattice so that no point of the world is always 0
            offsetX = rand.nextDouble() * 256;
            offsetZ = rand.nextDouble() * 256;
            for( int i = 255; i > 0; i-- ) {
                int j = rand.nextInt(i + 1);
                int swap = p[i];
                p[i] = p[j];
                p[j] = swap;
            }
            for( int i = 0; i < 512; i++ ) {
                perm[i] = p[i & 255];
            }
        }

        private static double grad( int hash, double x, double z ) {
            switch( hash & 7 ) {
                case 0: return x + z;
                case 1: return x - z;
                case 2: return -x + z;
                case 3: return -x - z;
                case 4: return x;
                case 5: return -x;
                case 6: return z;
                default: return -z;
            }
        }

        private static double fade( double t ) {
            return t * t * t * (t * (t * 6 - 15) + 10);
        }

        public double noise( double x, double z ) {
            double fx = Math.floor(x);
            double fz = Math.floor(z);
            int xi = (int)((long)fx & 255);
            int zi = (int)((long)fz & 255);
            x -= fx;
            z -= fz;
            double u = fade(x);
            double v = fade(z);
            int a = perm[xi] + zi;
            int b = perm[xi + 1] + zi;
            double n00 = grad(perm[a], x, z);
            double n10 = grad(perm[b], x - 1, z);
            double n01 = grad(perm[a + 1], x, z - 1);
            double n11 = grad(perm[b + 1], x - 1, z - 1);
            double n0 = n00 + u * (n10 - n00);
            double n1 = n01 + u * (n11 - n01);
            return n0 + v * (n1 - n0);
        }

        /**
         *  Sums octaves of halving size and strength.
         */
        public double fractal( double x, double z, int octaves ) {
            double sum = 0;
            double scale = 1;
            double strength = 1;
            double total = 0;
            for( int i = 0; i < octaves; i++ ) {
                sum += noise(x * scale + offsetX + i * 31.7, z * scale + offsetZ + i * 17.3) * strength;
                total += strength;
                scale *= 2;
                strength *= 0.5;
            }
            return sum / total;
        }
    }
}
