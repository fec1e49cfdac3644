/*
 * Replaces the com.simsilica.es.EntityContainer served in sio2-1.8.0.jar (same package, so this
 * class shadows the served one). It keeps the served constructors and members and adds what the
 * newer API has: the EntityContainer(EntityData, EntityCriteria) constructor and
 * getCriteria()/setCriteria(). Within sio2 only DecaySystem's container uses the class, through
 * members kept here with the same signatures.
 */
package com.simsilica.es;

import java.lang.reflect.Array;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps one object of type T for each entity that matches an EntityCriteria. start() creates the
 * objects for the entities that match then, update() adds, updates and removes objects as the
 * entities change and stop() removes them all.
 *
 * <p>A Zay-ES EntitySet takes one filter, so the criteria's first filter goes to the entity set
 * and any further filters (on other component types) are checked here.</p>
 */
public abstract class EntityContainer<T> {

    static Logger log = LoggerFactory.getLogger(EntityContainer.class);

    private final EntityData ed;
    private EntityCriteria criteria;
    private EntitySet entities;
    private ComponentFilter<?>[] extraFilters;
    private T[] array;
    private final Map<EntityId, T> objects = new HashMap<>();
    private Class<?> parameter;

    @SafeVarargs
    protected EntityContainer( EntityData ed, Class<? extends EntityComponent>... componentTypes ) {
        this(ed, null, componentTypes);
    }

    @SafeVarargs
    protected EntityContainer( EntityData ed, ComponentFilter<?> filter, Class<? extends EntityComponent>... componentTypes ) {
        this(ed, new EntityCriteria().set(filter, componentTypes));
    }

    protected EntityContainer( EntityData ed, EntityCriteria criteria ) {
        this.ed = ed;
        this.criteria = criteria;
        this.parameter = findParameter();
    }

    /**
     * The class of T as the subclass declares it, needed to create the array of getArray().
     */
    private Class<?> findParameter() {
        Type type = getClass().getGenericSuperclass();
        while( type != null ) {
            if( type instanceof ParameterizedType ) {
                ParameterizedType pt = (ParameterizedType)type;
                if( pt.getRawType() == EntityContainer.class ) {
                    Type arg = pt.getActualTypeArguments()[0];
                    if( arg instanceof ParameterizedType ) {
                        return (Class<?>)((ParameterizedType)arg).getRawType();
                    }
                    return (Class<?>)arg;
                }
                type = ((Class<?>)pt.getRawType()).getGenericSuperclass();
            } else if( type instanceof Class ) {
                type = ((Class<?>)type).getGenericSuperclass();
            } else {
                type = null;
            }
        }
        return null;
    }

    protected EntityData getEntityData() {
        return ed;
    }

    protected EntityCriteria getCriteria() {
        return criteria;
    }

    /**
     * Sets the criteria. Once started, the old entity set is released and its objects removed,
     * then a new set is made from the criteria and objects are added for its entities. Callers may
     * change the criteria from getCriteria() and pass the same object back.
     */
    protected void setCriteria( EntityCriteria criteria ) {
        this.criteria = criteria;
        if( entities != null ) {
            stop();
            start();
        }
    }

    /**
     * Sets the filter for the filter's component type.
     */
    protected void setFilter( ComponentFilter<?> filter ) {
        criteria.setFilter(filter.getComponentType(), filter);
        if( entities != null ) {
            setCriteria(criteria);
        }
    }

    protected void addComponentTypes( Class<? extends EntityComponent>... types ) {
        for( Class<? extends EntityComponent> type : types ) {
            criteria.add(type);
        }
    }

    public int size() {
        return objects.size();
    }

    public T getObject( EntityId id ) {
        return objects.get(id);
    }

    @SuppressWarnings("unchecked")
    protected T[] getArray() {
        if( array == null ) {
            array = objects.values().toArray((T[])Array.newInstance(parameter, objects.size()));
        }
        return array;
    }

    protected abstract T addObject( Entity e );

    protected abstract void updateObject( T object, Entity e );

    protected abstract void removeObject( T object, Entity e );

    protected void addObjects( Set<Entity> set ) {
        if( set.isEmpty() ) {
            return;
        }
        for( Entity e : set ) {
            objects.put(e.getId(), addObject(e));
        }
        array = null;
    }

    protected void updateObjects( Set<Entity> set ) {
        for( Entity e : set ) {
            T object = objects.get(e.getId());
            if( object == null ) {
                log.warn("Update: No matching object for entity:" + e);
                continue;
            }
            updateObject(object, e);
        }
    }

    protected void removeObjects( Set<Entity> set ) {
        if( set.isEmpty() ) {
            return;
        }
        for( Entity e : set ) {
            T object = objects.remove(e.getId());
            if( object == null ) {
                log.warn("Remove: No matching object for entity:" + e);
                continue;
            }
            removeObject(object, e);
        }
        array = null;
    }

    /**
     * True when the entity passes the filters that the entity set does not apply itself.
     */
    @SuppressWarnings("unchecked")
    private boolean matches( Entity e ) {
        for( ComponentFilter filter : extraFilters ) {
            if( !filter.evaluate(e.get(filter.getComponentType())) ) {
                return false;
            }
        }
        return true;
    }

    private Set<Entity> matching( Set<Entity> set ) {
        Set<Entity> result = new HashSet<>();
        for( Entity e : set ) {
            if( matches(e) ) {
                result.add(e);
            }
        }
        return result;
    }

    private Set<Entity> withObjects( Set<Entity> set ) {
        Set<Entity> result = new HashSet<>();
        for( Entity e : set ) {
            if( objects.containsKey(e.getId()) ) {
                result.add(e);
            }
        }
        return result;
    }

    public void start() {
        ComponentFilter<?>[] filters = criteria.getFilters();
        ComponentFilter<?> mainFilter = filters.length == 0 ? null : filters[0];
        extraFilters = filters.length == 0 ? filters : Arrays.copyOfRange(filters, 1, filters.length);
        entities = ed.getEntities(mainFilter, criteria.getComponentTypes());
        entities.applyChanges();
        addObjects(matching(entities));
    }

    public boolean update() {
        if( !entities.applyChanges() ) {
            return false;
        }
        Set<Entity> removed = withObjects(entities.getRemovedEntities());
        Set<Entity> added = matching(entities.getAddedEntities());
        Set<Entity> changed = new HashSet<>();

        // A changed entity can also start or stop passing the filters checked here
        for( Entity e : entities.getChangedEntities() ) {
            boolean known = objects.containsKey(e.getId());
            boolean match = matches(e);
            if( known && match ) {
                changed.add(e);
            } else if( known ) {
                removed.add(e);
            } else if( match ) {
                added.add(e);
            }
        }
        removeObjects(removed);
        addObjects(added);
        updateObjects(changed);
        return true;
    }

    public void stop() {
        removeObjects(withObjects(entities));
        entities.release();
        entities = null;
    }

    @Override
    public String toString() {
        return getClass().getName() + "[criteria=" + criteria + "]";
    }
}
