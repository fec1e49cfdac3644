// Stand-in for com.simsilica.mworld.view.ViewMask of the unpublished Simsilica mworld library:
// which leaves around the view center are rendered, also as textures for shaders.
package com.simsilica.mworld.view;

import com.jme3.texture.Image;
import com.jme3.texture.Texture;
import com.jme3.texture.TextureArray;
import com.jme3.texture.image.ColorSpace;
import com.jme3.util.BufferUtils;
import com.simsilica.mathd.Grid;
import com.simsilica.mathd.Vec3i;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Marks which grid cells (leaves) around a center are rendered, for
 *  offsets from -radius to +radius on each axis.  The mask is also kept as a
 *  texture array with one RGBA8 layer per y offset (x across, z down): white
 *  where rendered, black elsewhere, so shaders and debug views can read it.
 */
public class ViewMask {

    static Logger log = LoggerFactory.getLogger(ViewMask.class);

    private final Grid grid;
    private final Vec3i radius;
    private final Vec3i size;
    private final Vec3i centerWorld = new Vec3i();
    private final boolean[] rendered;
    private final List<Image> layers = new ArrayList<>();
    private TextureArray textures;

    public ViewMask( Grid grid, Vec3i radius ) {
        this.grid = grid;
        this.radius = radius.clone();
        this.size = new Vec3i(radius.x * 2 + 1, radius.y * 2 + 1, radius.z * 2 + 1);
        this.rendered = new boolean[size.x * size.y * size.z];
        for( int y = 0; y < size.y; y++ ) {
            ByteBuffer data = BufferUtils.createByteBuffer(size.x * size.z * 4);
            for( int i = 0; i < size.x * size.z; i++ ) {
                data.put((byte)0).put((byte)0).put((byte)0).put((byte)255);
            }
            data.flip();
            layers.add(new Image(Image.Format.RGBA8, size.x, size.z, data, ColorSpace.Linear));
        }
    }

    public Grid getGrid() {
        return grid;
    }

    /**
     *  Returns the number of cells on each axis: 2 * radius + 1.
     */
    public Vec3i getSize() {
        return size;
    }

    public void setCenterWorld( Vec3i centerWorld ) {
        this.centerWorld.set(centerWorld);
    }

    public Vec3i getCenterWorld() {
        return centerWorld;
    }

    /**
     *  Marks the cell at the given offset from the center, in grid cells.
     */
    public void setRendered( Vec3i offset, boolean f ) {
        int x = offset.x + radius.x;
        int y = offset.y + radius.y;
        int z = offset.z + radius.z;
        int index = (y * size.z + z) * size.x + x;
        if( rendered[index] == f ) {
            return;
        }
        rendered[index] = f;
        Image layer = layers.get(y);
        ByteBuffer data = layer.getData(0);
        byte value = f ? (byte)255 : 0;
        int pos = (z * size.x + x) * 4;
        data.put(pos, value).put(pos + 1, value).put(pos + 2, value);
        layer.setUpdateNeeded();
    }

    public boolean isRendered( Vec3i offset ) {
        int x = offset.x + radius.x;
        int y = offset.y + radius.y;
        int z = offset.z + radius.z;
        return rendered[(y * size.z + z) * size.x + x];
    }

    /**
     *  Returns the mask as a texture array with one layer per y offset.
     */
    public Texture getMaskTextures() {
        if( textures == null ) {
            textures = new TextureArray(layers);
            textures.setMagFilter(Texture.MagFilter.Nearest);
            textures.setMinFilter(Texture.MinFilter.NearestNoMipMaps);
        }
        return textures;
    }
}
