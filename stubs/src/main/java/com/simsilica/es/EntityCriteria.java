/*
 * Stands in for com.simsilica.es.EntityCriteria of a newer, unreleased Zay-ES/SiO2 build (absent
 * from zay-es 1.4.0 and sio2 1.8.0): what an EntityContainer watches.
 */
package com.simsilica.es;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The component types an entity must have, plus at most one ComponentFilter per component type
 * that the entity's component of that type must pass. Adding a filter also adds its component
 * type. Types and filters keep the order they were added in.
 */
public class EntityCriteria {

    static Logger log = LoggerFactory.getLogger(EntityCriteria.class);

    private final Set<Class<? extends EntityComponent>> types = new LinkedHashSet<>();
    private final Map<Class<? extends EntityComponent>, ComponentFilter<?>> filters = new LinkedHashMap<>();

    public EntityCriteria() {
    }

    public EntityCriteria add( Class<? extends EntityComponent> type ) {
        types.add(type);
        return this;
    }

    public EntityCriteria add( ComponentFilter<?> filter ) {
        setFilter(filter.getComponentType(), filter);
        return this;
    }

    /**
     * Replaces the whole criteria with the given types and the filter, which may be null.
     */
    @SafeVarargs
    public final EntityCriteria set( ComponentFilter<?> filter, Class<? extends EntityComponent>... types ) {
        this.types.clear();
        this.filters.clear();
        this.types.addAll(Arrays.asList(types));
        if( filter != null ) {
            add(filter);
        }
        return this;
    }

    /**
     * Sets the filter for the given component type, replacing any earlier filter for it.
     */
    public void setFilter( Class<? extends EntityComponent> type, ComponentFilter<?> filter ) {
        types.add(type);
        filters.put(type, filter);
    }

    @SuppressWarnings("unchecked")
    public Class<EntityComponent>[] getComponentTypes() {
        return types.toArray(new Class[types.size()]);
    }

    public ComponentFilter<?>[] getFilters() {
        return filters.values().toArray(new ComponentFilter<?>[filters.size()]);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[types=" + types + ", filters=" + filters.values() + "]";
    }
}
