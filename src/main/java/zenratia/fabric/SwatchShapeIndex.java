package zenratia.fabric;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zenratia.fabric.io.SwatchShapeData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The swatch shapes the clothing uses; a shape's id is its position in the list.
 */
public class SwatchShapeIndex {

    static Logger log = LoggerFactory.getLogger(SwatchShapeIndex.class);

    private static List<SwatchShape> shapes = new ArrayList<>();

    public static List<SwatchShape> getShapes() {
        return shapes;
    }

    public static void initialize( SwatchShapeData data ) {
        shapes = Arrays.asList(new Gson().fromJson(data.getJson(), SwatchShape[].class));
    }

    public static void reset() {
        shapes = new ArrayList<>();
    }

    /**
     *  Returns the id of the shape that the transform, applied count times, makes
     *  of the shape; a shape whose image has no shape of its own stays itself.
     */
    public static int transform( Transform transform, int shape, int count ) {
        for( int n = 0; n < count; n++ ) {
            String[] mask = shapes.get(shape).mask.clone();
            for( int i = 0; i < mask.length; i++ ) {
                if( transform == Transform.ReflectX ) {
                    mask[i] = new StringBuilder(mask[i]).reverse().toString();
                } else {
                    mask[i] = shapes.get(shape).mask[mask.length - 1 - i];
                }
            }
            for( int i = 0; i < shapes.size(); i++ ) {
                if( Arrays.equals(mask, shapes.get(i).mask) ) {
                    shape = i;
                    break;
                }
            }
        }
        return shape;
    }
}
