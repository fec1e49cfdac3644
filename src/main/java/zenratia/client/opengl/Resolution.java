/*
 * Holds a width and height in pixels as a value that is equal and hashed by both fields, sorted by
 * width and then height, and printed as "width x height".
 */
package zenratia.client.opengl;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A display width and height in pixels.
 */
public class Resolution implements Comparable<Resolution> {

    static Logger log = LoggerFactory.getLogger(Resolution.class);

    private int width;
    private int height;

    public Resolution( int width, int height ) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     *  Sorts by width and then by height, smallest first.
     */
    @Override
    public int compareTo( Resolution other ) {
        // Width decides first, so 1280 x 1024 sorts before 1920 x 1080, and height breaks ties, so
        // 1920 x 1080 sorts before 1920 x 1200; Integer.compare avoids the overflow that
        // subtraction could give.
        int result = Integer.compare(width, other.width);
        if( result == 0 ) {
            result = Integer.compare(height, other.height);
        }
        return result;
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( !(o instanceof Resolution) ) {
            return false;
        }
        Resolution other = (Resolution)o;
        // compareTo returns 0 exactly when this is true, so the ordering agrees with equals in
        // sorted sets and maps.
        return width == other.width && height == other.height;
    }

    @Override
    public int hashCode() {
        return Objects.hash(width, height);
    }

    @Override
    public String toString() {
        return width + " x " + height;
    }
}
