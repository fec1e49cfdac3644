package zenratia.client.ui;

import com.jme3.asset.AssetManager;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.jme3.texture.Texture;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.component.IconComponent;
import com.simsilica.lemur.component.QuadBackgroundComponent;
import com.simsilica.lemur.core.GuiComponent;
import com.simsilica.lemur.core.GuiControl;
import com.simsilica.lemur.style.ElementId;

import zenratia.GameConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Displays a picture of the map that has some annotations over
 *  it that can be attached.
 *
 */
public class MapPreview extends Container {

    static Logger log = LoggerFactory.getLogger(MapPreview.class);

    private Label preview;
    private Node overlayRoot;
    private Container legend;

    public MapPreview( AssetManager assets ) {
        super(new ElementId("map.preview.container"));

        this.preview = addChild(new Label("Preview", new ElementId("map.preview.image")));

        Texture hex = assets.loadTexture("Textures/hexagon-grid.png");
        // Repeat wrap is needed because the coordinate scale set below tiles the grid whenever the
        // range exceeds one tile.
        hex.setWrap(Texture.WrapMode.Repeat);

        QuadBackgroundComponent hexComp = new QuadBackgroundComponent(hex, 0, 0);

        preview.getControl(GuiControl.class).addComponent(hexComp);

        // Set a preferred size so it doesn't shrink to nothing
        // waiting for the texture to load.
        preview.setPreferredSize(new Vector3f(384,384,1));

        // Scale the texture coordinates so that the hex grid matches
        // the range covered by the map preview.
        double mapSize = GameConstants.MAP_PREVIEW_RANGE;
        double cx = mapSize;
        double cy = mapSize;

        // One texture repeat covers 3072 units vertically and 3072 * sqrt(3), about 5321,
        // horizontally. The coordinate scale is the range divided by each.
        double hexHeight = 1536 * 2;
        double hexWidth = 1536 * 2 * Math.sqrt(3);

        hexComp.setTextureCoordinateScale(new Vector2f((float)(cx / hexWidth), (float)(cy / hexHeight)));

        // Any overlays our parent wants to add will be on the root of this
        // node.  These may be clickable.
        this.overlayRoot = new Node("mapLegend");
        preview.attachChild(overlayRoot);

        // Move the overlays slightly toward the viewer so that they
        // take priority over the map image when picking.
        overlayRoot.move(0, 0, 1);

        this.legend = new Container(new ElementId("map.legend.window"));
        overlayRoot.attachChild(legend);

        float iconScale = 0.2f;
        legend.addChild(new Label("- Spawn", new ElementId("map.legend.label"))).setIcon(new IconComponent("Interface/spawn-icon.png", iconScale, 0, 0, 0.01f, false));
        legend.addChild(new Label("- 1 day's travel", new ElementId("map.legend.label"))).setIcon(new IconComponent("Interface/hex-icon.png", iconScale, 0, 0, 0.01f, false));
        legend.addChild(new Label("- Desert", new ElementId("map.legend.label"))).setIcon(new IconComponent("Interface/sand-icon.png", iconScale, 0, 0, 0.01f, false));
        legend.addChild(new Label("- Cold desert", new ElementId("map.legend.label"))).setIcon(new IconComponent("Interface/dirt-icon.png", iconScale, 0, 0, 0.01f, false));
        legend.addChild(new Label("- Snow/ice sheet", new ElementId("map.legend.label"))).setIcon(new IconComponent("Interface/snow-ice-icon.png", iconScale, 0, 0, 0.01f, false));

        Vector3f pref = legend.getPreferredSize();
        Vector3f previewSize = preview.getPreferredSize();
        float margin = 5;
        // This puts the legend in the bottom-left corner. With the 384 tall preview and a 100 tall
        // legend, y = -384 + 100 + 5 = -279, so its bottom edge sits 5 above the preview's bottom.
        // It depends on the preferred size set above.
        legend.setLocalTranslation(margin, -previewSize.y + pref.y + margin, 0);
    }

    public void setLabel( String label ) {
        preview.setText(label);
    }

    public void setMap( String label, GuiComponent map ) {
        preview.setText(label);
        // Both text and icon are replaced, whereas setLabel changes only the text.
        preview.setIcon(map);
    }

    /**
     *  Returns the overlay Node used to 'over lay' the map
     *  picture.
     */
    public Node getOverlayRoot() {
        return overlayRoot;
    }
}
