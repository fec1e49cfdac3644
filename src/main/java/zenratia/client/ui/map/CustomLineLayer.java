/*
 * Shows the avatar's own custom map lines as textured quads under one node and lets the user draw,
 * move, edit and delete them. A LineContainer tracks entities that have a CustomMapLine owned by
 * the avatar and lie in the visible tiles, and it builds a LineView for each line; start, a
 * per-frame update and stop drive it. Hovering a line selects it and shows a LineWidget on its
 * ends. A left drag draws a new widget and sends "create" on release, while a right drag moves a
 * widget end and sends "move" for the selected line. A left click opens the editor popup, whose
 * delete callback sends "delete".
 */
package zenratia.client.ui.map;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityCriteria;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.TileId;

import java.util.List;
import java.util.Objects;

import zenratia.es.CustomMapLine;
import zenratia.es.OwnedBy;
import zenratia.net.GameSession;
import zenratia.shape.IconName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Map tool layer where the user can create custom lines on the game map.
 *
 */
public class CustomLineLayer extends DefaultMapToolLayer {

    static Logger log = LoggerFactory.getLogger(CustomLineLayer.class);

    private GameSession gameSession;
    private EntityData ed;
    private MapToolState parent;
    private AssetManager assets;

    private Node root;
    private EntityId avatarId;
    /**
     * Viewport radius handed to each line material and widget; updateViewPort writes into this one
     * instance rather than replacing it.
     */
    private Vector2f clipRadius = new Vector2f(100, 100);

    private LineContainer lines;
    private VersionedReference<List<TileId>> visibleTilesRef;
    /**
     * Line under the mouse, or null; clicks and move actions work on this line.
     */
    private LineView selected;
    private LineWidget lineWidget;

    /**
     * Widget end being dragged. dragOffset is the vector from the grab point to that end, so the
     * end keeps its distance from the mouse instead of jumping onto it.
     */
    private MapPoint draggedEnd;
    private Vec3d dragOffset;

    private CustomMapLineEditor editor;

    private Label helpText;

    public CustomLineLayer( GameSession gameSession, EntityData ed, MapToolState parent, AssetManager assets ) {
        this.gameSession = gameSession;
        this.ed = ed;
        this.parent = parent;
        this.avatarId = gameSession.getAvatar();

        this.root = new Node("customLineRoot");
        this.assets = assets;
        root.move(0, 0, 0.5f);
        parent.getToolRoot().attachChild(root);

        visibleTilesRef = parent.createVisibleTilesRef();
        lines = new LineContainer(avatarId, ed);
        // The current tile filter is applied now, before start() is called on the container.
        lines.setVisibleTiles(visibleTilesRef.get());
        this.helpText = new Label("Line tool tips:\nLeft Mouse: Create\nRight Mouse: Move", new ElementId("help.tips.label"));
    }

    /**
     * Created on first use and reused after that, with this layer's tool id.
     */
    protected CustomMapLineEditor getEditor() {
        if( editor != null )
            return editor;

        editor = new CustomMapLineEditor(getToolId());
        return editor;
    }

    @Override
    public EntityId getEntityIdForCollision( Spatial collision ) {
        LineView v = getLineView(collision);
        // Maps a picked spatial to the entity of the line it belongs to, or null when it is not
        // part of a line.
        return v == null ? null : v.entity.getId();
    }

    @Override
    protected void onActivate() {
        parent.setLayerEditor(helpText);
    }

    @Override
    protected void onDeactivate() {
        // Remove the help text
        parent.setLayerEditor(null);
    }

    @Override
    public void updateViewPort( Vector2f viewRadius ) {
        this.clipRadius.set(viewRadius);
    }

    @Override
    public void start() {
        lines.start();
    }

    @Override
    public void update() {
        // update() returns true only when the visible tile list has changed since the last check,
        // so the criteria are rebuilt only then.
        if( visibleTilesRef.update() ) {
            lines.setVisibleTiles(visibleTilesRef.get());
        }
        // Applies entity adds, changes and removals through addObject, updateObject and
        // removeObject below; each view then rebuilds its quad only if one of its ends moved.
        lines.update();
        for( LineView v : lines.getArray() ) {
            v.updatePosition();
        }
    }

    @Override
    public void stop() {
        lines.stop();
    }

    @Override
    public void hover( Vec3d world, Spatial collision ) {
        if( collision.hasAncestor(lineWidget) ) {
            // Don't change the selection state at all if the mouse
            // is over our selection widget.
            return;
        }

        // Hovering where no line is found passes null, which clears the selection and its widget.
        setSelected(getLineView(collision));
    }

    @Override
    public void click( int button, Vec3d world, Spatial collision ) {

        // Clicks do nothing unless a line is selected, and only button 0 opens the editor.
        if( selected == null )
            return;

        if( button == 0 ) {
            log.info("edit:" + selected);
            GuiGlobals.getInstance().getPopupState().centerInGui(getEditor());
            // The editor receives the selected entity along with doUpdate and doDelete as its
            // callbacks.
            getEditor().edit(getToolId(), selected.entity, this::doUpdate, this::doDelete);
        }
    }

    @Override
    public void startDrag( int button, Vec3d start, Vec3d end, Spatial collision ) {

        // Reset first, so a drag that grabs no widget end moves nothing.
        draggedEnd = null;

        if( button == 0 ) {
            // A left drag always starts a new line: the selection is dropped and a fresh widget
            // spans start to end, and its second end tracks the mouse with a zero offset.
            setSelected(null);
            showLineWidget(parent.createMapPoint(start), parent.createMapPoint(end));

            dragOffset = new Vec3d();
            draggedEnd = lineWidget.getEnd2();
        } else {
            if( lineWidget != null ) {
                // Other buttons grab whichever end of the current widget was hit, if any. Example:
                // an end at (10,0,5) grabbed at (9,0,5) gives offset (1,0,0), and dragging to
                // (20,0,5) puts the end at (21,0,5).
                draggedEnd = lineWidget.findEnd(collision);
                if( draggedEnd != null ) {
                    // Figure out the offset between the current end and
                    // the point in space being grabbed.
                    dragOffset = draggedEnd.getWorld().subtract(start);
                    draggedEnd.setWorld(end.add(dragOffset));
                }
            }
        }
    }

    @Override
    public void drag( int button, Vec3d start, Vec3d end, Spatial collision ) {
        if( draggedEnd != null ) {
            draggedEnd.setWorld(end.add(dragOffset));
        }
    }

    @Override
    public void endDrag( int button, Vec3d start, Vec3d end, Spatial collision ) {

        draggedEnd = null;

        // A selected line that has a widget means a move: cloned copies of the widget's end
        // positions are sent as the new ends of that entity.
        if( selected != null && lineWidget != null ) {
            gameSession.runAction(getToolId(), "move",
                                  selected.entity.getId(),
                                  lineWidget.getEnd1().getWorld().clone(),
                                  lineWidget.getEnd2().getWorld().clone());
        } else {
            // With nothing selected, only a left drag makes a line, from the drag start to its
            // end, in a fixed line style; other buttons send nothing.
            if( button == 0 ) {
                // Just make a new line
                gameSession.runAction(getToolId(), "create", CustomMapLine.create(start, end, "/Interface/line-styles.png(0,7)", ed), null);
            }
        }

        // The widget is always removed after a drag. Because selected may still be set,
        // setSelected checks lineWidget so that the next hover can rebuild it.
        clearLineWidget();
    }

    protected void setSelected( LineView selected ) {

        // If we are already selected then we don't need to do anything, unless a drag has
        // dropped the widget since
        if( this.selected == selected && lineWidget != null )
            return;

        this.selected = selected;

        if( this.selected == null ) {
            clearLineWidget();
        } else {
            showLineWidget(selected.end1, selected.end2);
            root.attachChild(lineWidget);
        }
    }

    protected LineWidget showLineWidget( MapPoint end1, MapPoint end2 ) {
        // Only one widget exists at a time; the previous one is detached before the new one
        // replaces it.
        if( lineWidget != null )
            lineWidget.removeFromParent();

        lineWidget = new LineWidget("lineSelectionTool", end1, end2, assets);
        lineWidget.setClipRadius(clipRadius);
        // Raised 20 along z, apart from the line geometries under the same root.
        lineWidget.move(0, 0, 20);

        root.attachChild(lineWidget);

        return lineWidget;
    }

    protected void clearLineWidget() {
        if( lineWidget != null ) {
            lineWidget.removeFromParent();
            lineWidget = null;
        }
    }

    protected LineView getLineView( Spatial collision ) {

        EntityId hit = getEntityId(collision);
        if( hit == null )
            return null;

        return lines.getObject(hit);
    }

    protected EntityId getEntityId( Spatial spatial ) {

        // Walks up from the hit spatial to the first ancestor that carries an "oid" user value,
        // which each LineView sets on its geometry.
        for( Spatial s = spatial; s != null; s = s.getParent() ) {
            // Stop if we hit our own root or the map root.
            if( s == root || s == parent.getMapRoot() )
                return null;

            Long id = s.getUserData("oid");
            if( id != null )
                return new EntityId(id);
        }

        return null;
    }

    /**
     * Editor callbacks: create and update only log, while delete sends the "delete" action for the
     * entity being edited.
     */
    protected void doCreate( CustomMapLineEditor editor ) {
        log.info("doCreate()");
    }

    protected void doUpdate( CustomMapLineEditor editor ) {
        log.info("doUpdate()");
    }

    protected void doDelete( CustomMapLineEditor editor ) {
        log.info("doDelete()");

        gameSession.runAction(getToolId(), "delete", editor.getEditing());
    }

    /**
     * Draws one line entity as a LineQuad mesh with its own material, plus two MapPoints for the
     * ends whose version references tell updatePosition when to rebuild the quad.
     */
    private class LineView {
        private Entity entity;
        private CustomMapLine mapLine;
        private String styleName;
        private LineQuad lineQuad;
        private Geometry geom;
        private Material material;
        private ColorRGBA color = new ColorRGBA(0.2f, 0.1f, 0.1f, 0.65f);
        private MapPoint end1;
        private MapPoint end2;
        private VersionedReference<MapPoint> end1Ref;
        private VersionedReference<MapPoint> end2Ref;

        public LineView( Entity entity ) {
            this.entity = entity;

            // The ends start at the origin. updateData then sets their real positions, which bumps
            // both references, so the first updatePosition lays out the quad.
            this.end1 = parent.createMapPoint(new Vec3d());
            this.end1Ref = end1.createReference();

            this.end2 = parent.createMapPoint(new Vec3d());
            this.end2Ref = end2.createReference();

            buildGeometry("line:" + entity.getId());

            // The entity id stored here is what getEntityId reads back when this geometry is
            // picked.
            geom.setUserData("oid", entity.getId().getId());
            root.attachChild(geom);
        }

        protected void buildGeometry( String geomName ) {
            this.lineQuad = new LineQuad(color);
            this.geom = new Geometry(geomName, lineQuad.getMesh());
            this.material = new Material(assets, "MatDefs/LineQuad.j3md");
            material.setVector2("ClipRadius", clipRadius);
            material.setColor("Color", ColorRGBA.White);
            this.geom.setMaterial(material);
            this.geom.getMaterial().getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        }

        public void updatePosition() {
            boolean changed = false;

            // Both update() calls must run every time so each reference records its latest
            // version; joining them with || would skip the second call whenever the first changed
            // and leave a stale version that triggers a later reset.
            if( end1Ref.update() )
                changed = true;

            if( end2Ref.update() )
                changed = true;

            if( changed ) {
                resetPosition();
            }
        }

        public void updateData() {
            this.mapLine = entity.get(CustomMapLine.class);
            end1.setWorld(mapLine.getEnd1());
            end2.setWorld(mapLine.getEnd2());
            updateStyle(mapLine.getPatternName(ed));
        }

        protected void updateStyle( String styleName ) {

            // The texture load is skipped when the pattern name has not changed.
            if( Objects.equals(this.styleName, styleName) )
                return;

            this.styleName = styleName;

            IconName icon = IconName.parse(styleName);
            material.setTexture("Texture", GuiGlobals.getInstance().loadTexture(icon.getImageName(), false, false));

            // The icon row picks a band one eighth of v high, from y/8 to y/8 + 1/8; for example
            // row 3 gives 0.375 to 0.5, and no row uses the full 0 to 1.
            float v1;
            float v2;
            Integer line = icon.getY();
            if( line == null ) {
                v1 = 0f;
                v2 = 1f;
            } else {
                v1 = line / 8f;
                v2 = v1 + 1f / 8f;
            }

            // Map it to the pattern in the icon name
            lineQuad.updateStyle(v1, v2);
        }

        protected void resetPosition() {
            lineQuad.updateEnds(end1.getView(), end2.getView());
            geom.updateModelBound();
        }

        public void release() {
            geom.removeFromParent();
        }

        @Override
        public String toString() {
            return getClass().getName() + "[" + entity.getId() + "]";
        }
    }

    private class LineContainer extends EntityContainer<LineView> {

        public LineContainer( EntityId avatarId, EntityData ed ) {
            // Only lines owned by this avatar are tracked; the tile filter is added later by
            // setVisibleTiles.
            super(ed, new EntityCriteria()
                    .add(CustomMapLine.class)
                    .add(OwnedBy.filter(avatarId))
            );
        }

        public void setVisibleTiles( List<TileId> tiles ) {
            EntityCriteria criteria = getCriteria();

            if( tiles.isEmpty() ) {
                // Set filters that will match nothing
                ComponentFilter filter1 = CustomMapLine.filterTileId(0);
                ComponentFilter filter2 = CustomMapLine.filterTileId(1);
                criteria.setFilter(CustomMapLine.class, Filters.and(CustomMapLine.class, filter1, filter2));
                setCriteria(criteria);
                return;
            }

            // One tile-id filter per visible tile, joined with OR so a line in any of them
            // matches; for example, three tiles give three filters.
            ComponentFilter[] filters = new ComponentFilter[tiles.size()];
            int index = 0;
            for( TileId id : tiles ) {
                filters[index++] = CustomMapLine.filterTileId(id.getId());
            }

            criteria.setFilter(CustomMapLine.class, Filters.or(CustomMapLine.class, filters));
            setCriteria(criteria);
        }

        @Override
        public LineView[] getArray() {
            return super.getArray();
        }

        @Override
        protected LineView addObject( Entity entity ) {
            // updateObject fills in the ends and style right away, so a new view is complete
            // before its first position update.
            LineView result = new LineView(entity);
            updateObject(result, entity);
            return result;
        }

        @Override
        protected void updateObject( LineView object, Entity entity ) {
            if( entity != object.entity )
                log.error("That's really weird.");
            object.updateData();
        }

        @Override
        protected void removeObject( LineView object, Entity entity ) {
            object.release();
        }
    }
}
