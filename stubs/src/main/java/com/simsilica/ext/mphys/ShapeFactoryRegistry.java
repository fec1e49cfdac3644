// Stand-in for com.simsilica.ext.mphys.ShapeFactoryRegistry of the unpublished Simsilica mphys
// extension library: picks a shape factory by the type of the shape name.
package com.simsilica.ext.mphys;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A ShapeFactory that hands each name to the factory registered for the
 *  name's type: the text before the first ':' ("fab:12" is "fab"), else the
 *  file extension ("Models/crate.blocks" is "blocks").  Add-ons in '[...]'
 *  after the name do not count.  Other names go to the default factory.
 */
public class ShapeFactoryRegistry<S> implements ShapeFactory<S> {

    static Logger log = LoggerFactory.getLogger(ShapeFactoryRegistry.class);

    private final Map<String, ShapeFactory<S>> factories = new ConcurrentHashMap<>();
    private volatile ShapeFactory<S> defaultFactory;

    public void registerFactory( String type, ShapeFactory<S> factory ) {
        factories.put(type, factory);
    }

    public ShapeFactory<S> getFactory( String type ) {
        return factories.get(type);
    }

    public void setDefaultFactory( ShapeFactory<S> factory ) {
        this.defaultFactory = factory;
    }

    public ShapeFactory<S> getDefaultFactory() {
        return defaultFactory;
    }

    public static String getType( String name ) {
        int addOns = name.indexOf('[');
        if( addOns >= 0 ) {
            name = name.substring(0, addOns);
        }
        int split = name.indexOf(':');
        if( split >= 0 ) {
            return name.substring(0, split);
        }
        int dot = name.lastIndexOf('.');
        if( dot > name.lastIndexOf('/') ) {
            return name.substring(dot + 1);
        }
        return null;
    }

    @Override
    public S createShape( String name, double scale, Object parms ) {
        String type = getType(name);
        ShapeFactory<S> factory = type == null ? null : factories.get(type);
        if( factory == null ) {
            factory = defaultFactory;
        }
        if( factory == null ) {
            throw new IllegalArgumentException("No shape factory for:" + name);
        }
        return factory.createShape(name, scale, parms);
    }
}
