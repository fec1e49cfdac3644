package zenratia.shape;

import com.simsilica.ext.mphys.ShapeFactory;
import com.simsilica.ext.mphys.ShapeFactoryRegistry;
import com.simsilica.mblock.phys.MBlockShape;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A ShapeFactory that creates each shape once per name and scale through
 *  a registry and keeps it.  Safe to call from worker threads.
 */
public class ShapeCache implements ShapeFactory<MBlockShape> {

    static Logger log = LoggerFactory.getLogger(ShapeCache.class);

    private final ShapeFactoryRegistry<MBlockShape> registry;
    private final Map<String, MBlockShape> cache = new ConcurrentHashMap<>();

    public ShapeCache( ShapeFactoryRegistry<MBlockShape> registry ) {
        this.registry = registry;
    }

    @Override
    public MBlockShape createShape( String name, double scale, Object parms ) {
        return cache.computeIfAbsent(name + "@" + scale, k -> registry.createShape(name, scale, parms));
    }
}
