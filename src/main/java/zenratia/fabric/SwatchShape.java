package zenratia.fabric;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The outline of a swatch within its cell: a mask of rows, top row first,
 *  where any character but '.' is covered.
 */
public class SwatchShape {

    static Logger log = LoggerFactory.getLogger(SwatchShape.class);

    private String name;
    String[] mask;

    /**
     *  True when the pixel i, j (from the bottom left) of a swatch size pixels
     *  wide is covered.
     */
    boolean covers( int i, int j, int size ) {
        String row = mask[(size - 1 - j) * mask.length / size];
        return row.charAt(i * row.length() / size) != '.';
    }

    @Override
    public String toString() {
        return name;
    }
}
