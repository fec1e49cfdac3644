/*
 * Shows every entity with a ProtectedArea component inside the visible map tiles as a translucent
 * quad, and lets the user pick, create, move and delete those areas on the map tool.
 * ProtectedAreaContainer narrows the entity query to the current visible tiles and keeps one
 * AreaView per matching entity, and update() refreshes that set each frame. Hover picks an
 * AreaView through the "oid" user data on its geometry and shows a LineWidget between its two
 * corners. Drags move a widget end, snapped to column origins, and endDrag sends a "create" or
 * "move" action through the GameSession. A left click on a selection opens a ProtectedAreaEditor,
 * whose delete callback sends a "delete" action.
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
import com.jme3.scene.shape.Quad;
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
import com.simsilica.mworld.ColumnId;
import com.simsilica.mworld.TileId;

import java.util.List;

import zenratia.es.ProtectedArea;
import zenratia.net.GameSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProtectedAreaLayer extends DefaultMapToolLayer {

    static Logger log = LoggerFactory.getLogger(ProtectedAreaLayer.class);

    /**
     * Session that receives the create, move and delete actions, each tagged with this tool's id.
     */
    private GameSession gameSession;
    private EntityData ed;
    private MapToolState parent;
    private AssetManager assets;
    /**
     * Parent of both the area quads and the selection widget; getEntityId stops its upward search
     * here.
     */
    private Node root;
    private EntityId avatarId;

    /**
     * Updated in place by updateViewPort; this same instance is handed to each new LineWidget as
     * its clip radius.
     */
    private Vector2f clipRadius = new Vector2f(100, 100);
    private ProtectedAreaContainer areas;

    /**
     * Versioned so that update() rebuilds the container's filter only when the list of visible
     * tiles has changed.
     */
    private VersionedReference<List<TileId>> visibleTilesRef;

    /**
     * The area under the cursor; while it is set, a drag's end sends "move" instead of "create".
     */
    private AreaView selected;

    // For the tool rountines
    private LineWidget lineWidget;
    /**
     * Corner of the widget that the current drag is moving, or null when the drag grabbed no
     * corner.
     */
    private MapPoint draggedEnd;
    /**
     * Distance from the snapped cursor position to the grabbed corner, kept so the corner does not
     * jump onto the cursor.
     */
    private Vec3d dragOffset;

    private ProtectedAreaEditor editor;

    private Label helpText;

    /**
     * The layer root goes under the tool root at once, raised by 1 in z. The visible tiles are
     * applied to the container before start(), so the first query is already limited to those
     * tiles.
     */
    public ProtectedAreaLayer( GameSession gameSession, EntityData ed, MapToolState parent, AssetManager assets ) {
        this.gameSession = gameSession;
        this.ed = ed;
        this.parent = parent;
        this.avatarId = gameSession.getAvatar();
        this.root = new Node( "customProtectedAreaRoot" );
        this.assets = assets;
        root.move( 0, 0, 1 );
        parent.getToolRoot().attachChild(root);

        this.visibleTilesRef = parent.createVisibleTilesRef();

        // Create the area filter
        this.areas = new ProtectedAreaContainer( avatarId, ed );
        areas.setVisibleTiles( visibleTilesRef.get() );
        
        this.helpText = new Label( "Protected Area:\nLeft Mouse: Create\nRight Mouse: Move",
                                   new ElementId("help.tips.label") );
    }

    /**
     * The editor is built on first use only, and later clicks reuse that instance.
     */
    protected ProtectedAreaEditor getEditor() {
        if( editor != null ) {
            return editor;
        }
        this.editor = new ProtectedAreaEditor( getToolId() );
        return editor;
    }

    @Override
    public EntityId getEntityIdForCollision( Spatial collision ) {
        AreaView v = getAreaView(collision);
        return v == null ? null : v.entity.getId();
    }
 
    @Override
    protected void onActivate() {
        // While this layer is active, the help label takes the editor slot of the parent tool.
        parent.setLayerEditor(helpText);
    }

    @Override
    protected void onDeactivate() {
        parent.setLayerEditor(null);
    }

    @Override
    public void updateViewPort( Vector2f viewRadius ) {                   
        this.clipRadius.set(viewRadius);
    }
    
    @Override
    public void start() {
        areas.start();
    }

    @Override
    public void update() {  
        // update() returns true only once per change, so the filter is not rebuilt on frames where
        // the tiles stay the same.
        if( visibleTilesRef.update() ) {           
            areas.setVisibleTiles( visibleTilesRef.get() );
        } 
        // Adds, updates or removes AreaViews to match the entity set. The loop after it redraws
        // only those views whose corner points have changed.
        areas.update();
        for( AreaView v : areas.getArray() ) {
            v.updatePosition();
        }
    }

    @Override
    public void stop() {
        areas.stop();
    }

    @Override
    public void hover( Vec3d world, Spatial collision ) {
        
        // Hovering over the selection widget keeps the current selection
        if( collision.hasAncestor(lineWidget) ) {
            return;
        }
        // A hit outside any area gives null, which clears the selection and its widget.
        setSelected( getAreaView( collision ));
    }

    @Override
    public void click( int button, Vec3d world, Spatial collision ) {
        if( selected == null ) {
            return;
        }
        // Only the left button opens the editor. Other buttons do nothing on a click.
        if( button == 0 ) {
            log.info( "edit:" + selected );
            GuiGlobals.getInstance().getPopupState().centerInGui(getEditor());
            getEditor().edit( getToolId(), selected.entity, this::doUpdate, this::doDelete );
        }
    }

    /**
     * Returns the world origin of the column that holds v, so every corner lands on a column
     * boundary. Two points in the same column give the same result.
     */
    protected Vec3d constrain( Vec3d v ) {
        ColumnId colId = ColumnId.fromWorld(v);
        return colId.getWorld(null).toVec3d();
    }

    @Override
    public void startDrag( int button, Vec3d start, Vec3d end, Spatial collision ) {
        // Cleared first, so a right drag that misses both widget ends moves nothing.
        draggedEnd = null;
        if( button == 0 ) {
            // A left drag always starts a new area. Clearing the selection makes endDrag take the
            // "create" branch.
            setSelected(null);
            showLineWidget( parent.createMapPoint(constrain(start)), parent.createMapPoint(constrain(end)) );
            dragOffset = new Vec3d();
            // The new widget's second end follows the cursor, and its first stays fixed at the
            // drag start.
            draggedEnd = lineWidget.getEnd2();
        } else if( lineWidget != null ) {
            draggedEnd = lineWidget.findEnd(collision);
            if( draggedEnd != null ) {
                // Then it becomes whatever the map says, offset by where
                // the drag grabbed the end point.
                dragOffset = draggedEnd.getWorld().subtract(constrain(start));
                // For example, a corner at x=100 grabbed at a snapped x=96 gives an offset of 4.
                // If the cursor moves to 110, the corner goes to the column that holds 114.
                draggedEnd.setWorld(constrain(end.add(dragOffset)));
            }
        }
    }

    @Override
    public void drag( int button, Vec3d start, Vec3d end, Spatial collision ) {
        if( draggedEnd != null ) {
            draggedEnd.setWorld(constrain(end.add(dragOffset)));
        }
    }

    @Override
    public void endDrag( int button, Vec3d start, Vec3d end, Spatial collision ) {
        draggedEnd = null;
        
        // A right drag of a selected area's corner sends "move" with both snapped corners. A left
        // drag has no selection by now, so it falls to "create", and a right drag with nothing
        // selected sends nothing.
        if( selected != null && lineWidget != null ) {
            // Note: we update the selected entity with the data after the drag.  But 
            // that piggy-backs on how we are using this widget that it is a sibling to
            // the start/end points.
            gameSession.runAction(getToolId(), "move", selected.entity.getId(), constrain(lineWidget.getEnd1().getWorld()), constrain(lineWidget.getEnd2().getWorld()));
        } else if( button == 0 ) {
            // The third argument passed to ProtectedArea.create is 0.
            gameSession.runAction( getToolId(), "create", ProtectedArea.create(constrain(start), constrain(end), 0) );
        }
        
        // Don't need it anymore
        clearLineWidget();
    }

    protected void setSelected( AreaView selected ) {
        // The same selection is shown again only when a drag has dropped its widget.
        if( this.selected == selected && lineWidget != null ) {
            return;
        }
        // After an area has been dragged, the widget is gone, so hovering the same area again
        // passes the check above and rebuilds the widget.
        this.selected = selected;
        
        if( this.selected == null ) {
            clearLineWidget();       
        } else {
            showLineWidget(selected.end1, selected.end2);
            root.attachChild(lineWidget);
        }
    }

    protected LineWidget showLineWidget( MapPoint end1, MapPoint end2 ) {
        // Only one widget exists at a time, so the old one is detached before the new one replaces
        // it.
        if( lineWidget != null ) { 
            lineWidget.removeFromParent();
        }
        
        this.lineWidget = new LineWidget( "areaSelectionTool", end1, end2, assets );
        lineWidget.setClipRadius(this.clipRadius);
        // Raised 20 in z so the widget draws above the area quads, which sit at z 0 under the
        // root.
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

    protected AreaView getAreaView( Spatial collision ) {
        EntityId hit = getEntityId(collision);
        if( hit == null ) {
            return null;
        }
        return areas.getObject(hit);
    }

    protected EntityId getEntityId( Spatial spatial ) {
        // Walks from the hit spatial up toward the scene root. The first "oid" found wins, but the
        // search gives up at the layer root or the map root, so hits on the widget or the map do
        // not resolve to an area.
        for( Spatial s = spatial; s != null; s = s.getParent() ) {
            if( s == root || s == parent.getMapRoot() ) {
                return null;
            }
            // Stored as a long by AreaView, so it is read back as a Long.
            Long id = s.getUserData("oid");
            if( id != null ) {
                return new EntityId(id);
            }
        }
        return null;
    }
 
    protected void doCreate( ProtectedAreaEditor editor ) {
        
        log.info( "doCreate()" );
    }

    protected void doUpdate( ProtectedAreaEditor editor ) {
        
        log.info( "doUpdate()" );
    }

    protected void doDelete( ProtectedAreaEditor editor ) {
        
        log.info( "doDelete()" );
        // The entity being edited is taken from the editor, not from the current selection.
        gameSession.runAction( getToolId(), "delete", editor.getEditing() );
    }

    /**
     * Quad for a single area. Its two MapPoints hold the world corners, and their versioned
     * references tell updatePosition when the view coordinates need redrawing.
     */
    private class AreaView {
        private Entity entity;
        private ProtectedArea area;
 
        private String styleName;
 
        private LineQuad lineQuad;
        private Quad quad;
        private Geometry geom;
        private Material material;
        /**
         * The alpha of 0.65 only takes effect through the Alpha blend mode set in buildGeometry.
         */
        private ColorRGBA color = new ColorRGBA(0.2f, 0.1f, 0.1f, 0.65f);

        private MapPoint end1;
        private MapPoint end2;
        private VersionedReference<MapPoint> end1Ref;
        private VersionedReference<MapPoint> end2Ref;

        public AreaView( Entity entity ) {
            this.entity = entity;
            // Both corners start at the origin. updateData, which addObject calls right away,
            // moves them to the component's min and max.
            this.end1 = parent.createMapPoint(new Vec3d());           
            this.end1Ref = end1.createReference();
            this.end2 = parent.createMapPoint(new Vec3d());
            this.end2Ref = end2.createReference();
           
            buildGeometry( "line:" + entity.getId() );
            // Stores the raw long id, which getEntityId reads back to map a picked geometry to its
            // entity.
            geom.setUserData("oid", entity.getId().getId());            
            root.attachChild(geom);
        }

        protected void buildGeometry( String geomName ) {

            // The 10 by 10 size is replaced by the first resetPosition.
            this.quad = new Quad(10, 10);
            this.geom = new Geometry(geomName, quad);
            this.material = GuiGlobals.getInstance().createMaterial(color, false).getMaterial();
            geom.setMaterial(material);

            geom.getMaterial().getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        }

        public void updatePosition() {
            boolean changed = false;
            // The two checks are separate so that both references consume their change. With a
            // short-circuit, end2's change would stay pending for a later frame.
            if( end1Ref.update() ) {                
                changed = true;
            }
            if( end2Ref.update() ) {
                changed = true;
            }
            if( changed ) {
                resetPosition();
            }
        }
        
        public void updateData() {
            area = entity.get(ProtectedArea.class);
            this.end1.setWorld(area.getMin());
            this.end2.setWorld(area.getMax());
        }

        protected void resetPosition() {
            // The size comes from the view coordinates, not the world ones. For example, view
            // corners (10,20) and (40,5) give w=30 and h=15, and the quad is placed at (10,5).
            double w = Math.abs(end1.getView().x - end2.getView().x);
            double h = Math.abs(end1.getView().y - end2.getView().y);
            // A zero span becomes 1 so the quad never has zero width or height.
            if( w == 0 ) {
                w = 1;
            }
            if( h == 0 ) {
                h = 1;
            }
            quad.updateGeometry((float)w, (float)h);

            double x = Math.min(end1.getView().x, end2.getView().x);
            double y = Math.min(end1.getView().y, end2.getView().y);
            geom.updateModelBound();
            //TODO: add a Z offset and factor it into other things like size/color
            
            geom.setLocalTranslation((float)x, (float)y, 0);
        }

        public void release() {
            this.geom.removeFromParent();
        }

        @Override
        public String toString() {
            return getClass().getName() + "[" + entity.getId() + "]";
        }

    }

    private class ProtectedAreaContainer extends EntityContainer<AreaView> {

        public ProtectedAreaContainer( EntityId avatarId, EntityData ed ) {
            // Starts by matching every ProtectedArea. setVisibleTiles then adds a tile filter on
            // that component.
            super( ed, new EntityCriteria().add(ProtectedArea.class) );
        }

        public void setVisibleTiles( List<TileId> tiles ) {
            EntityCriteria criteria = getCriteria();
            // No visible tiles: the filter joins tile ids 0 and 1 with "and" rather than building
            // an "or" over an empty filter array.
            if( tiles.isEmpty() ) {
                ComponentFilter filter1 = ProtectedArea.filterTileId(0);
                ComponentFilter filter2 = ProtectedArea.filterTileId(1);
                criteria.setFilter(ProtectedArea.class, Filters.and(ProtectedArea.class, filter1, filter2));
                setCriteria( criteria );
                return;
            }
            // One filter per visible tile, joined with "or", so an area matches if its tile id is
            // any of the visible ones.
            ComponentFilter[] filters = new ComponentFilter[tiles.size()];
            int index = 0;
            for( TileId id : tiles ) {
                filters[index++] = ProtectedArea.filterTileId(id.getId());
            }
            criteria.setFilter(ProtectedArea.class, Filters.or(ProtectedArea.class, filters));                    
            setCriteria( criteria );
        }

        @Override
        public AreaView[] getArray() {
            return super.getArray();
        }

        @Override
        protected AreaView addObject( Entity entity ) {
            AreaView result = new AreaView( entity );
            // Fills the corners from the component straight away, so a new view never keeps its
            // origin placeholders.
            updateObject( result, entity );
            return result;
        }

        @Override
        protected void updateObject( AreaView object, Entity entity ) {
            if( entity != object.entity ) {
                log.error( "That's really weird." );
            }
            // Re-reads min and max. The changed MapPoints then trigger resetPosition on the next
            // updatePosition.
            object.updateData();
        }

        @Override
        protected void removeObject( AreaView object, Entity entity ) {
            // Only the geometry is detached here. The selection and the widget are left untouched.
            object.release();
        }
    }
 
}
