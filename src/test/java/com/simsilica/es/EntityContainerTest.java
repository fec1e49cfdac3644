/*
 * Checks that an EntityContainer built from an EntityCriteria holds only entities that pass both a
 * CreatedBy filter and a Name filter, that swapping the criteria rebuilds its set, and that
 * component changes move entities in or out. NameContainer keeps each entity's name string as its
 * object and records every add, update and remove hook in the shared calls list. The tests clear
 * that list before each checked step and compare it as an ordered list. JUnit makes a new instance
 * for each test method, so each test starts with empty entity data and an empty calls list.
 */
package com.simsilica.es;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import com.simsilica.es.base.DefaultEntityData;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * EntityContainer with EntityCriteria: filters on two component types and swapping the criteria.
 */
public class EntityContainerTest {

    private final DefaultEntityData ed = new DefaultEntityData();
    private final List<String> calls = new ArrayList<>();

    private class NameContainer extends EntityContainer<String> {
        public NameContainer( EntityCriteria criteria ) {
            super(ed, criteria);
        }

        @SafeVarargs
        public NameContainer( ComponentFilter<?> filter, Class<? extends EntityComponent>... types ) {
            super(ed, filter, types);
        }

        public void showOnly( String name ) {
            EntityCriteria criteria = getCriteria();
            // Adds a Name filter next to the existing CreatedBy filter and passes the criteria
            // back through setCriteria, so the container re-evaluates its whole set against both
            // filters.
            criteria.setFilter(Name.class, Filters.fieldEquals(Name.class, "name", name));
            setCriteria(criteria);
        }

        public Set<String> names() {
            // A TreeSet makes the comparison with Set.of independent of the array's order.
            return new TreeSet<>(Arrays.asList(getArray()));
        }

        @Override
        protected String addObject( Entity e ) {
            // The returned name becomes the object the container keeps for this entity;
            // updateObject, removeObject and getObject all work with it.
            calls.add("add " + e.get(Name.class).getName());
            return e.get(Name.class).getName();
        }

        @Override
        protected void updateObject( String object, Entity e ) {
            calls.add("update " + object);
        }

        @Override
        protected void removeObject( String object, Entity e ) {
            calls.add("remove " + object);
        }
    }

    private EntityId create( String name, EntityId creator ) {
        EntityId id = ed.createEntity();
        // Both components are set, so the entity can meet criteria that need a Name and a
        // CreatedBy.
        ed.setComponents(id, new Name(name), new CreatedBy(creator));
        return id;
    }

    @Test
    public void criteriaSwapAndSecondFilter() {
        // These two bare entities serve only as creator ids.
        EntityId player = ed.createEntity();
        EntityId other = ed.createEntity();
        EntityId a = create("a", player);
        EntityId b = create("b", player);
        create("c", other);

        // Only entities created by player and carrying a Name qualify, so "c", created by other,
        // never enters.
        NameContainer container = new NameContainer(new EntityCriteria()
                .add(Filters.fieldEquals(CreatedBy.class, "creatorId", player))
                .add(Name.class));
        container.start();
        assertEquals(Set.of("a", "b"), container.names());

        // Swapping criteria rebuilds the set: now both filters apply
        container.showOnly("b");
        assertEquals(Set.of("b"), container.names());
        assertEquals(1, container.size());

        // A change can bring an entity in or out through the second filter
        calls.clear();
        // Renaming a to "b" lets it pass the name filter, while renaming b to "x" makes it fail.
        // The expected calls show entity b's removal ("remove b") coming before entity a's add,
        // whose object is also "b".
        ed.setComponent(a, new Name("b"));
        ed.setComponent(b, new Name("x"));
        // update reports true because the set changed.
        assertTrue(container.update());
        assertEquals(Set.of("b"), container.names());
        assertNotNull(container.getObject(a));
        assertNull(container.getObject(b));
        assertEquals(List.of("remove b", "add b"), calls);

        calls.clear();
        // a now fails the CreatedBy filter and leaves; its object is "b" from its add above.
        ed.setComponent(a, new CreatedBy(other));
        container.update();
        assertEquals(0, container.size());
        assertEquals(List.of("remove b"), calls);

        // The container is already empty, so stop adds no calls.
        container.stop();
        assertEquals(List.of("remove b"), calls);
    }

    @Test
    public void servedConstructorWithFilter() {
        EntityId player = ed.createEntity();
        create("a", player);
        create("b", ed.createEntity());

        // The varargs constructor takes one filter plus the component types an entity must have;
        // only the entity created by player matches.
        NameContainer container = new NameContainer(Filters.fieldEquals(CreatedBy.class, "creatorId", player),
                                                    Name.class, CreatedBy.class);
        container.start();
        assertEquals(Set.of("a"), container.names());

        calls.clear();
        // stop reports a removal for each object the container still holds.
        container.stop();
        assertEquals(List.of("remove a"), calls);
    }
}
