/*
 * Runs a menu window that lists the player's clothing entities and offers buttons to create, edit
 * or copy one. ClothingContainer tracks entities whose ClothingInfo parent is the player and keeps
 * clothingModel sorted by name. Each Clothing wrapper turns the entity's shape name into cell
 * arrays and builds a preview model from them. The editing field decides which screen shows:
 * resetEditing opens ClothingEditorState with it and hides this window when it is set, or closes
 * the editor and shows the window when it is null. Enabling starts the container, each frame polls
 * it and the list selection, and disabling stops it and empties the list.
 */
package zenratia.client.ui.clothing;

import com.google.common.collect.Ordering;
import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.HAlignment;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.ListBox;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.VAlignment;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.list.DefaultCellRenderer;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.ConstantCellData;
import com.simsilica.mblock.LightUtils;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.mblock.geom.GeometryFactory;

import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;
import java.util.function.Predicate;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.PerspectiveGuiState;
import zenratia.client.ui.HelpPopup;
import zenratia.client.ui.PlayerMenuState;
import zenratia.client.ui.SpatialComponent;
import zenratia.es.ClothingInfo;
import zenratia.es.ObjectName;
import zenratia.net.ClothingData;
import zenratia.shape.ShapeName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClothingSelectorState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ClothingSelectorState.class);

    private GameSessionState sessionState;
    private EntityData ed;
    private EntityId player;
    private GeometryFactory geomFactory;
    private Predicate<Geometry> carveIncludes;

    private Container window;
    private ActionButton editButton;
    private ActionButton copyButton;

    private ClothingContainer clothes;
    private VersionedList<Clothing> clothingModel = new VersionedList<>();
    private ListBox<Clothing> clothingList;
    /**
     * Polled in update so updateSelection runs only after the list selection moves.
     */
    private VersionedReference<Integer> selectionRef;
    private Clothing selectedClothing;

    /**
     * Survives onDisable, so re-enabling the state goes back to the editor with the same data
     * through resetEditing in onEnable.
     */
    private ClothingData editing = null;

    private HelpPopup help;

    public ClothingSelectorState() {
        setEnabled(false);
    }

    protected void resetEditing() {
        if( editing == null ) {
            getState(ClothingEditorState.class).setEnabled(false);
            show();
        } else {
            getState(ClothingEditorState.class).editClothing(editing);
            hide();
        }
    }

    /**
     * The player menu is shown even when this state is disabled; only the window attach depends on
     * being enabled.
     */
    public void show() {
        getState(PlayerMenuState.class).show();
        if( isEnabled() ) {
            getState(PerspectiveGuiState.class, true).getRoot().attachChild(window);
        }
    }

    public void hide() {
        getState(PlayerMenuState.class).hide();
        window.removeFromParent();
    }

    protected void newClothing() {
        // Starts from a null id and two fresh, empty cell arrays, the same null id that
        // copyClothing uses.
        editing = new ClothingData(null, "New Clothing", "Object",new CellArray(32), new CellArray(32));
        resetEditing();
    }

    protected void editClothing() {
        if( selectedClothing == null )
            return;

        // Only the primary array is required; cellArray2 stays null when the shape has no
        // accessory add-on.
        if( selectedClothing.cellArray == null ) {
            log.error("Clothing array is null:" + selectedClothing);
            getState(GuiState.class).showError("Invalid Clothing", "Selected clothing has no cell data.", null);
            return;
        }
        ClothingInfo info = selectedClothing.bpInfo;
        String bpName = info.getName();
        String objectName = selectedClothing.objectName.getName( ed );
        // Unlike copyClothing, this carries the entity's id along with its current arrays.
        editing = new ClothingData( selectedClothing.entity.getId(), bpName, objectName,
                                   selectedClothing.cellArray, selectedClothing.cellArray2 );

        resetEditing();
    }

    protected void copyClothing() {
        if( selectedClothing == null )
            return;

        ClothingInfo info = selectedClothing.bpInfo;
        // The copy gets the name with " Copy" appended, e.g. "Shirt" becomes "Shirt Copy", and a
        // null id.
        String bpName = info.getName() + " Copy";
        String objectName = selectedClothing.objectName.getName(ed);
        editing = new ClothingData( null, bpName, objectName,
                                            selectedClothing.cellArray, selectedClothing.cellArray2 );

        resetEditing();
    }

    /**
     * Saving always goes to the game session; with close false, editing stays set and the editor
     * remains open.
     */
    protected void saveEdit( ClothingData clothing, boolean close ){
        sessionState.getGameSession().saveClothingData(clothing);
        if( close ) {
            editing = null;
            resetEditing();
        }
    }

    protected void cancelEdit() {
        editing = null;
        resetEditing();
    }

    @Override
    protected void initialize(Application app) {
        // getState with true fails at once if GameSessionState is not attached, instead of
        // returning null.
        sessionState = getState(GameSessionState.class, true);
        ed = sessionState.getEntityData();
        player = sessionState.getGameSession().getAvatar();
        geomFactory = getState(GameSessionState.class,true).getModelGeometryFactory();
        carveIncludes = getState(GameSessionState.class,true).getCarveIncludes();

        // Created here but only started in onEnable, so no entity changes reach the list before
        // then.
        clothes = new ClothingContainer(player, ed);

        window = new Container( new ElementId("window"));
        window.setQueueBucket(RenderQueue.Bucket.Transparent);

        window.addChild( new Label( "Temporary Clothing Selector", new ElementId("window.title") ) );
        window.addChild( new ActionButton( new CallMethodAction( this, "newClothing" ) ) );

        window.addChild( new Label( "Your Clothings:" ) );
        // Bound to clothingModel, so the container's add, set and remove calls on that list are
        // what the user sees.
        clothingList = window.addChild( new ListBox( clothingModel ) );
        clothingList.setCellRenderer( new DefaultCellRenderer<Clothing>() {
            @Override
            public Panel getView( Clothing bp, boolean selected, Panel existing ) {
                existing = super.getView(bp, selected, existing);

                Button b = (Button)existing;
                b.setTextVAlignment(VAlignment.Center);

                // Add a spatial component for the clothing preview
                SpatialComponent sc = new SpatialComponent(bp.model);
                sc.setMargin(15,5,0);
                sc.setMaxSize(50, 50, 50);
                sc.setHAlignment(HAlignment.Right);
                b.setIcon(sc);

                return b;
            }
        });
        selectionRef = clothingList.getSelectionModel().createSelectionReference();

        editButton = window.addChild( new ActionButton( new CallMethodAction( this, "editClothing" ) ) );
        // Both buttons stay disabled until updateSelection sees a non-null selection.
        editButton.setEnabled(false);

        copyButton = window.addChild( new ActionButton( new CallMethodAction( this, "copyClothing" ) ) );
        copyButton.setEnabled(false);

        help = new HelpPopup(window, getState(PerspectiveGuiState.class)::getGuiLocation, "Clothing");
        help.setText("Select 'New Clothing' to create a new clothing.", "",
                     "Select an existing clothing design and click 'Edit'",
                     "or 'Copy' to edit that clothing or a copy of that", "clothing.", "",
                     "To use clothing in the world, open the 'Character'",
                     "menu and select an item of clothing from the 'Clothing", "Selector' list and click 'Wear'.",
                     "To remove clothing, select it in the lower 'Weairing'", "list and click 'Remove'.", "",
                     "Clothing is layered in the order that it is worn.");

        getState(PlayerMenuState.class, true).addSubmenu("Clothing", this);
    }

    @Override
    protected void cleanup(Application app) {
    }

    /**
     * The container starts before resetEditing, so the list is filled before the window or editor
     * appears.
     */
    protected void onEnable() {
        clothes.start();
        updateDialogPosition();

        resetEditing();

        help.attach();
    }

    /**
     * clothes.update applies added, changed and removed entities to clothingModel; repositioning
     * every frame keeps the window centred if the GUI size changes.
     */
    public void update( float tpf ) {
        boolean invalid = false;
        if( clothes.update() ) {
            invalid = true;
        }

        if( selectionRef.update() ) {
            updateSelection();
            invalid = true;
        }

        updateDialogPosition();
    }

    protected void onDisable() {
        // The editor is closed, but editing is kept for the next onEnable.
        getState(ClothingEditorState.class).setEnabled(false);

        help.detach();

        clothes.stop();

        window.removeFromParent();

        // Empties the shared list once the container has stopped, so the next enable starts from
        // an empty list.
        clothingModel.clear();
    }

    /**
     * The window is placed by its top-left corner, hence plus half the height on y. For a 1280x720
     * GUI and a 400x300 window this gives (440, 510).
     */
    protected void updateDialogPosition() {
        Vector2f screen = getState(PerspectiveGuiState.class, true).getGuiSize();
        Vector3f pref = window.getSize();
        window.setLocalTranslation( screen.x * 0.5f - pref.x * 0.5f, screen.y * 0.5f + pref.y * 0.5f, 0 );
    }

    protected void updateSelection() {
        Clothing bp = clothingList.getSelectedItem();
        // Compares by identity, so reselecting the same wrapper does nothing.
        if( bp == selectedClothing )
            return;

        selectedClothing = bp;

        editButton.setEnabled( selectedClothing != null );
        copyButton.setEnabled( selectedClothing != null );
    }

    /**
     * Caches one entity's components, the cell arrays its shape refers to and a preview node built
     * from them.
     */
    private class Clothing {
        private Entity entity;
        private ClothingInfo bpInfo;
        private ObjectName objectName;
        private ShapeInfo shape;
        private boolean carved;
        private CellArrayId cellArrayId;
        private CellArray cellArray;
        private CellArrayId cellArrayId2;
        private CellArray cellArray2;
        private Node model;

        public Clothing( Entity entity ) {
            this.entity = entity;
            // The preview node is scaled by 10 before any geometry is added.
            this.model = new Node("model:" + entity.getId());
            model.setLocalScale(10);
        }

        /**
         * Re-reads all three components on every call, but rebuilds geometry only when a cell
         * array id differs from the cached one.
         */
        public void update() {

            bpInfo = entity.get(ClothingInfo.class);
            objectName = entity.get(ObjectName.class);
            shape = entity.get(ShapeInfo.class);

            // Update the model
            model.setName( "model:" + entity.getId() + ", " + bpInfo.getName() );

            String shapeId = shape.getShapeName(ed);
            log.info("shapeId:" + shapeId);

            ShapeName shapeName = ShapeName.parse(shapeId);
            log.info("shapeName:" + shapeName);
            // Backwards compatibility with the older "f_" shape ids
            if( shapeId.startsWith("f_") ) {
                shapeId = shapeId.substring(2);
                if( shapeId.endsWith(".ca") )
                    shapeId = shapeId.substring(0, shapeId.length()-3);
                shapeName = new ShapeName("fab", shapeId);
                log.info("backwards compat: shapeName:" + shapeName);
            }

            CellArrayId id;
            // Only "fab" shapes resolve to a cell array id; other types leave the primary array
            // null.
            if( "fab".equals(shapeName.getType() ) ) {
                id = CellArrayId.fromString( shapeName.getName() );
            } else {
                // Ignore it
                id = null;
            }

            log.info("id:" + id);

            // Geometry is generated only when the id differs from the cached one, and always into
            // the same model node.
            if( !Objects.equals(cellArrayId, id) ) {
                this.cellArrayId = id;

                if( cellArrayId != null ) {
                    cellArray = sessionState.getGameSession().getCellArray(cellArrayId);
                    log.info("cellArray:" + cellArray);
                    geomFactory.generateBlocks(model, cellArray, new ConstantCellData(LightUtils.DIRECT_SUN), true);
                } else {
                    cellArray = null;
                }
            }

            // Looks for an "acc" add-on on the parsed shape name for the second cell array.
            ShapeName accName = shapeName.findAddOnType( "acc" );
            // The accessory add-on is optional. When it is absent, cellArrayId2 and cellArray2
            // are cleared so a removed accessory is not kept.
            if( accName != null ) {
                CellArrayId id2 = CellArrayId.fromString(accName.getName());
                log.info("id2:" + id2);
                if( !Objects.equals(cellArrayId2, id2) ) {
                    this.cellArrayId2 = id2;
                    if( cellArrayId2 != null ) {
                        cellArray2 = sessionState.getGameSession().getCellArray(cellArrayId2);
                        log.info("cellArray2:" + cellArray2);
                        geomFactory.generateBlocks(model, cellArray2, new ConstantCellData(LightUtils.DIRECT_SUN), true);
                    } else {
                        cellArray2 = null;
                    }
                }
            } else {
                cellArrayId2 = null;
                cellArray2 = null;
            }
        }

        @Override
        public String toString() {
            return bpInfo.getName();
        }
    }

    private class ClothingContainer extends EntityContainer<Clothing> {
        /**
         * Ordering.usingToString sorts by Clothing.toString, which is the ClothingInfo name.
         */
        private Comparator<? super Clothing> comparator = Ordering.usingToString();

        public ClothingContainer( EntityId player, EntityData ed ) {
            super( ed, ClothingInfo.class, ShapeInfo.class, ObjectName.class );

            // Restricts the container to entities whose ClothingInfo parent field equals the
            // player id.
            ComponentFilter<ClothingInfo> filter = Filters.fieldEquals( ClothingInfo.class, "parent", player );
            setFilter(filter);
        }

        @Override
        protected Clothing addObject( Entity e ) {
            log.info("addObject(" + e + ")");
            Clothing object = new Clothing(e);
            // Runs before the binary search because the comparator needs bpInfo filled in; the
            // wrapper is not in the list yet, so no set happens.
            updateObject(object, e);

            if( comparator != null ) {
                int index = Collections.binarySearch(clothingModel, object, comparator);
                // binarySearch returns -(insertion point) - 1 when there is no match, e.g. -3
                // becomes index 2; a name that is already present is inserted at the matching
                // index.
                if( index < 0 )
                    index = -(index + 1);
                clothingModel.add(index, object);
            } else {
                clothingModel.add(object);
            }
            return object;
        }

        @Override
        protected void updateObject( Clothing object, Entity e ) {
            object.update();
            // Setting it again tells the list to redraw it with its new name
            int index = clothingModel.indexOf(object);
            if( index >= 0 ) {
                clothingModel.set(index, object);
            }
        }

        @Override
        protected void removeObject( Clothing object, Entity e ) {
            // Removes the same wrapper instance that addObject inserted.
            clothingModel.remove(object);
        }
    }
}
