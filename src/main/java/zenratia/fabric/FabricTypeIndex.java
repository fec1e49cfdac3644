package zenratia.fabric;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import zenratia.fabric.io.FabricTypeData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The fabric types the clothing uses; a type's id is its position in the list.
 */
public class FabricTypeIndex {

    static Logger log = LoggerFactory.getLogger(FabricTypeIndex.class);

    private static List<FabricType> types = new ArrayList<>();

    /**
     *  Returns the id of the type with the name and variation, or -1.
     */
    public static int findType( String name, String variation ) {
        for( int i = 0; i < types.size(); i++ ) {
            if( types.get(i).name.equals(name) && Objects.equals(types.get(i).variation, variation) ) {
                return i;
            }
        }
        return -1;
    }

    public static List<FabricType> getTypes() {
        return types;
    }

    public static void initialize( FabricTypeData data ) {
        types = Arrays.asList(new Gson().fromJson(data.getJson(), FabricType[].class));
    }

    public static void reset() {
        types = new ArrayList<>();
    }
}
