package zenratia.world;


import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The world's clock: world seconds since midnight of day 1.  A world day has
 * DAY_LENGTH seconds.
 */
public class WorldTime {

    static Logger log = LoggerFactory.getLogger(WorldTime.class);

    public static final double DAY_LENGTH = 24 * 60 * 60;

    private volatile double time;

    public WorldTime() {
    }

    public void setTime( double time ) {
        this.time = time;
    }

    public double getTime() {
        return time;
    }

    /**
     * The day, counting from 1.
     */
    public int getDay() {
        return (int)Math.floor(time / DAY_LENGTH) + 1;
    }

    /**
     * The part of the day gone by: 0 at midnight, 0.5 at noon.
     */
    public double getTimeOfDay() {
        double t = time / DAY_LENGTH;
        return t - Math.floor(t);
    }

    /**
     * For example "Day 3, 06:00".
     */
    public String asFullString() {
        int minutes = (int)(getTimeOfDay() * 24 * 60);
        return String.format("Day %d, %02d:%02d", getDay(), minutes / 60, minutes % 60);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + asFullString() + "]";
    }
}
