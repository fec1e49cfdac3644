/*
 * Splits an icon name into an image name and an optional cell column and row, and toString joins
 * them back together.
 */
package zenratia.shape;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An icon name: an image name, optionally followed by the column and row of one cell of that
 * image, as in "/Interface/line-styles.png(0,7)".
 */
public class IconName {

    static Logger log = LoggerFactory.getLogger(IconName.class);

    private final String imageName;
    private final Integer x;
    private final Integer y;

    public IconName( String imageName, Integer x, Integer y ) {
        this.imageName = imageName;
        this.x = x;
        this.y = y;
    }

    public static IconName parse( String name ) {
        // The last '(' is used, so parentheses earlier in the path stay part of the image name.
        int split = name.lastIndexOf('(');
        if( split < 0 || !name.endsWith(")") ) {
            return new IconName(name, null, null);
        }
        // For "/Interface/line-styles.png(0,7)" this gives image "/Interface/line-styles.png", x 0
        // and y 7. Parts that are not integers throw NumberFormatException.
        String[] cell = name.substring(split + 1, name.length() - 1).split(",");
        return new IconName(name.substring(0, split), Integer.valueOf(cell[0].trim()),
                            Integer.valueOf(cell[1].trim()));
    }

    public String getImageName() {
        return imageName;
    }

    public Integer getY() {
        return y;
    }

    @Override
    public String toString() {
        // Without x, only the image name is written.
        return x == null ? imageName : imageName + "(" + x + "," + y + ")";
    }
}
