package zenratia.client.ui;

import com.jme3.bounding.BoundingBox;
import com.jme3.material.MatParamOverride;
import com.jme3.math.FastMath;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.shader.VarType;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.ConstantCellData;
import com.simsilica.mblock.LightUtils;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.mblock.io.BlocksFileFormat;

import zenratia.es.ContainerVolume;
import zenratia.es.ObjectName;
import zenratia.es.ObjectVolume;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Displays an inventory item (object entity).
 *
 */
public class ItemView extends Node {

    static Logger log = LoggerFactory.getLogger(ItemView.class);

    private int cellSize = 5;

    private ContainerViewState parent;
    private Entity entity;
    private ItemType type;
    private Node model;

    private Vector3f overlayPosition = new Vector3f();
    private float overlayScale = 1;

    public ItemView( ContainerViewState parent, Entity entity ) {
        this.parent = parent;
        this.entity = entity;
        EntityData ed = parent.getEntityData();
        EntityId id = entity.getId();

        // ShapeInfo and ObjectVolume are dereferenced without a null check, so both must be
        // present. ContainerVolume is optional and selects the container layout below.
        ShapeInfo shape = ed.getComponent(id, ShapeInfo.class);
        String modelName = shape.getShapeName(ed);
        ObjectVolume outerVolume = ed.getComponent(id, ObjectVolume.class);
        ContainerVolume innerVolume = ed.getComponent(id, ContainerVolume.class);
        // The fallback name is the model name plus the entity id. ObjectName takes precedence over
        // Name when both are present.
        String objectName = modelName + ":" + id;
        ObjectName on = ed.getComponent(id, ObjectName.class);
        if( on != null ) {
            objectName = on.getName(ed);
        } else {
            Name name = ed.getComponent(id, Name.class);
            if( name != null ) {
                objectName = name.getName();
            }
        }

        CellArray cells = null;
        if( innerVolume != null ) {
            // We have some special models we use to create icons for
            // containers.
            String altName = modelName.replace(".blocks", "-notop.blocks");
            // A failure to load the "-notop" variant is only logged. The cells stay null and the
            // regular model is loaded below.
            try {
                cells = BlocksFileFormat.loadCellArray(altName);
                log.info("loaded:" + cells + " for:" + altName);
            } catch( Exception e ) {
                log.warn("Error loading:" + altName + " falling back to real version");
            }
        }

        // A ".ca" model always takes its cells from the data session, replacing any "-notop" cells
        // loaded above.
        if( modelName.endsWith(".ca") ) {
            CellArrayId cellId = CellArrayId.fromFileName(modelName);
            cells = parent.getDataSession().getCellArray(cellId);
        }

        if( cells == null ) {
            try {
                cells = BlocksFileFormat.loadCellArray(modelName);
                log.info("loaded:" + cells + " for:" + modelName);
            } catch( Exception e ) {
                // If the regular model cannot be loaded, construction fails.
                throw new RuntimeException("Error loading:" + modelName, e);
            }
        }

        Quatd itemRotation = new Quatd();
        Vec3d itemOffset = new Vec3d();
        double itemScale = 1;

        int xSlots = 1;
        int ySlots = 1;
        double areaScale = 1;

        log.info("modelName:" + modelName);
        log.info("outerVolume:" + outerVolume);
        log.info("innerVolume:" + innerVolume);

        // The outer volume has a scale of 0.01
        // ...so a 1x1x1 volume, for example, is actually a 1/100th
        // of a meter.
        Vec3d size = outerVolume.getSize().mult(100);
        log.info("scaled size:" + size);
        // For example, an outer size of 0.1 x 0.2 x 0.3 becomes 10 x 20 x 30 here, for a volume of
        // 6000.
        double totalVolume = size.x * size.y * size.z;

        if( innerVolume != null ) {
            // All containers are rotated the same way around x for their
            // icons.
            itemRotation.fromAngles(FastMath.HALF_PI, 0, 0);

            // For a container, we offset so that the top of the
            // container is at the origin.  This way we can set the icon
            // size to the full size of the container as we actually
            // place it in the world.  The icon is made by deleting
            // the top blocks that would normally be invisible and
            // hidden in the container.  We want the icon to match the
            // size as if it were placed in the world.
            // But for the position we want the center of the image to
            // match the center of the model.  So by making it so the
            // world top is at y=0, we can keep the z=0, y=0 at the
            // top/center of the icon and that will line up with the
            // center of the image in the end... at least in this dimension.
            itemOffset.z -= outerVolume.getSize().y;

            // Figure out how big our image is outside, it should be the
            // same as the inside
            double area = size.x * size.z;
            // Volume over the x*z face is just size.y, so areaScale is its square root. A depth of
            // 16 gives areaScale 4, and both icon sides are stretched by that factor.
            areaScale = Math.sqrt(totalVolume / area);
            log.info("----- container areaScale:" + areaScale + "  depth:" + (totalVolume/area));
            itemScale = shape.getScale() * areaScale * 100;

            double width = outerVolume.getSize().x * areaScale * 100;
            double height = outerVolume.getSize().z * areaScale * 100;
            log.info("width:" + (width/100) + " height:" + (height/100) + "  cellSize:" + cellSize);

            // Containers floor their slot counts while other items round them, and both keep at
            // least one slot. A width of 23 with cellSize 5 gives 4 slots here.
            xSlots = Math.max(1, (int)Math.floor(width / cellSize));
            ySlots = Math.max(1, (int)Math.floor(height / cellSize));
            log.info("container slots:" + xSlots + ", " + ySlots);
        } else {

            // First we compute the area of the item based on the
            // largest two axes of its volume.
            double area = 0;
            double width = 0;
            double height = 0;
            // axes[0] is treated as the largest axis and axes[1] as the next.
            int[] axes = parent.sortAxes(size);
            log.info("size:" + size + "  axes:" + axes[0] + ", " + axes[1] + ", " + axes[2]);
            if( axes[0] == 1 ) {
                // y axis is the biggest so most of what we see is height.
                if( axes[1] == 0 ) {
                    // x,y
                    area = size.x * size.y;
                    width = size.x;
                    height = size.y;
                } else {
                    // y,z
                    log.info("y,z rotate 90 around y");
                    itemRotation.fromAngles(0, FastMath.HALF_PI, 0);
                    area = size.z * size.y;
                    width = size.z;
                    height = size.y;

                    // We need to move the origin so that it is relative
                    // to the bottom left of the icon instead of offset
                    // toward the middle front of the shape as it is now.
                    itemOffset.z += outerVolume.getSize().x;
                }
                // This applies to both of the y-tallest cases.
                itemOffset.y -= outerVolume.getSize().y;

            } else if( axes[0] == 2 ) {
                // z rotated 90 around x
                log.info("z rotate 90 around x");
                itemRotation.fromAngles(-FastMath.HALF_PI, FastMath.PI, 0);
                if( axes[1] == 0 ) {
                    // x,z
                    area = size.x * size.z;
                    width = size.x;
                    height = size.z;
                } else {
                    // z,y
                    log.info("z,y rotate 90 around y");
                    // The extra 90 degree turn about y is multiplied on the left, so it is applied
                    // after the tilt about x set above.
                    itemRotation = new Quatd().fromAngles(0, FastMath.HALF_PI, 0).mult(itemRotation);
                    area = size.z * size.y;
                    width = size.y;
                    height = size.z;
                }
            } else {
                // x rotated 90 around z
                log.info("x rotate 90 around z");
                itemRotation.fromAngles(0, 0, FastMath.HALF_PI);
                if( axes[1] == 1 ) {
                    // x,y
                    area = size.x * size.y;
                    width = size.y;
                    height = size.x;
                } else {
                    // x,z
                    log.info("x,z rotate 90 around y");
                    // The turn about y follows the turn about z set above, so x stays upright
                    // and z lies across.
                    itemRotation = new Quatd().fromAngles(0, FastMath.HALF_PI, 0).mult(itemRotation);
                    area = size.x * size.z;
                    width = size.z;
                    height = size.x;
                }
            }

            // The face area is weighted by the shape scale in hundredths. For example, scale 0.25
            // counts as 25, so a 10 x 20 x 30 size on the y,z face gives adjustedArea 600 * 25 =
            // 15000 and areaScale sqrt(6000 / 15000), about 0.63.
            double adjustedArea = area * Math.round(shape.getScale() * 100);
            areaScale = Math.sqrt(totalVolume / adjustedArea);
            log.info("totalVolume:" + totalVolume + "  area:" + area
                              + "  adjustedArea:" + adjustedArea + "  areaScale:" + areaScale);

            width *= areaScale;
            height *= areaScale;

            // Compute a scale factor to scale the icon model so that it
            // represents the actual size in the world, merely in icon
            // units instead of real units.
            itemScale = shape.getScale() * areaScale * 100;

            // As well as a number of slots to make the container.
            xSlots = Math.max(1, (int)Math.round(width / cellSize));
            ySlots = Math.max(1, (int)Math.round(height / cellSize));

            log.info("width:" + width + "  height:" + height
                             + "  itemScale:" + itemScale + "  xSlots:" + xSlots + "  ySlots:" + ySlots);

            // This fits the model into the whole-slot grid, using the smaller ratio so neither
            // side overflows. Width 12 and height 7 give 2 x 1 slots and ratios 10/12 and 5/7, so
            // slotScale is about 0.71.
            double adjustedWidth = xSlots * cellSize;
            double adjustedHeight = ySlots * cellSize;
            double xScale = adjustedWidth / width;
            double yScale = adjustedHeight / height;
            double slotScale = Math.min(xScale, yScale);
            itemScale *= slotScale;

            // Shrink a bit to add a little padding for the outline effect.
            itemScale *= 0.9f;

        }

        this.type = new ItemType(xSlots, ySlots, itemScale, itemRotation, itemOffset);

        Node parts = new Node("Parts:" + id);
        parent.getGeomFactory().generateBlocks(parts, cells, new ConstantCellData(LightUtils.DIRECT_SUN), true);

        log.info("shape scale:" + shape.getScale());
        // The carve parameter is the inverse of the shape scale, so scale 0.25 gives 4.
        parts.addMatParamOverride(new MatParamOverride(VarType.Float, "CarveScale", (float)(1 / shape.getScale())));
        parts.setLocalScale((float)itemScale);
        parts.setLocalRotation(itemRotation.toQuaternion());

        // Read the center out of the parts world bounds
        double w = xSlots * cellSize;
        double h = ySlots * cellSize;
        // The bound is read only after scale and rotation are set on the still unattached node, so
        // the center and z extents describe the transformed model. Reading it earlier would center
        // the untransformed blocks.
        BoundingBox bbox = (BoundingBox)parts.getWorldBound();
        Vector3f center = bbox.getCenter();

        // Compute the offset to move that center to the center of
        // the destination image
        // We have to flip Y because text... or at least UI buttons
        // are drawn in y-down screen space and the model in y-up space.
        double xOffset = w * 0.5 - center.x;
        double yOffset = h * 0.5 - center.y;
        double zOffset = 0;
        if( innerVolume != null ) {
            // Containers are pushed back until their highest z is at 0, while other items are
            // moved until their lowest z is at 0.
            zOffset = -bbox.getMax(null).z;
        } else {
            zOffset = -bbox.getMin(null).z;
        }

        // Move the parts into place
        parts.move((float)xOffset, (float)yOffset, (float)zOffset);        // moves it to the flat surface of the button
        // After centering within 0..w and 0..h, the model is shifted to span -h..0, which puts its
        // center on overlayPosition.
        parts.move(0, (float)-h, 0);

        // Half of the width is the center of the desired size
        overlayPosition.x = (float)(w * 0.5);
        // Negative y from the top
        overlayPosition.y = (float)(-h * 0.5);
        // Store our overlays z as just the z-extent of the total
        // object bounds doubled because of the ~1 size scale of values
        // and we want to move the overlay out by the same amount.
        overlayPosition.z = bbox.getZExtent() * 2;

        // Slots are at least one here, so this gives 1 for a single-row or single-column item and
        // 2 otherwise.
        float scaleBase = Math.min(2, Math.min(xSlots, ySlots));
        if( scaleBase != 0 ) {
            overlayScale = scaleBase;
        } else {
            overlayScale = 0.1f;
        }

        Node root = new Node("Object:" + id);
        root.attachChild(parts);
        root.setUserData("oid", id.getId());

        this.model = root;
        model.setUserData("objectName", objectName);
        attachChild(model);
    }

    public Spatial getModel() {
        return model;
    }

    public ItemType getItemType() {
        return type;
    }

    public Vector2f getItemSize() {
        // Size is in icon units, slots times cellSize. For example, 3 x 2 slots gives 15 x 10.
        return new Vector2f(type.getXSlots()*cellSize, type.getYSlots()*cellSize);
    }

    /**
     * With overlayScale 2, the scale is 2 * 5 / 32 = 0.3125, so 32 pixels span 10 units, or two
     * cells. The shift of 16 scaled pixels left and up centers a 32x32 overlay whose origin is its
     * top-left corner on overlayPosition.
     */
    public void addOverlay( Spatial overlay ) {

        // Generally, our overlay is intended to be about 32x32 pixels
        // with maybe some antialiasing outline around it. 2d or 3d, any
        // size and we need to scale it to be 32x32 in order to match
        // the size it will appear in the world.
        float scale = overlayScale * cellSize / 32f;

        // Put it on our item face a little
        overlay.setLocalTranslation(overlayPosition);

        // Scale to match
        overlay.setLocalScale(scale);

        // Move it to the top left
        overlay.move(-16*scale, 16*scale, 0);

        // Stick it on our model
        model.attachChild(overlay);
    }

    public void removeOverlay( Spatial overlay ) {
        model.detachChild(overlay);
    }

    public void runAction( String actionName, Object... parms ) {
        parent.getGameSession().runAction(entity.getId(), actionName, parms);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + System.identityHashCode(this) + "[entity:" + entity + "]";
    }
}
