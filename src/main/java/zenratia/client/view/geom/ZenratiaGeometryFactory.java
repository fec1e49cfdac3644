package zenratia.client.view.geom;

import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.VertexBuffer;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.CellData;
import com.simsilica.mblock.LightUtils;
import com.simsilica.mblock.geom.GeometryFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import zenratia.fabric.FabricType;
import zenratia.fabric.FabricTypeIndex;
import zenratia.fabric.FabricUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Meshes cell arrays into block geometry: a square face on each side of a
 *  filled cell whose neighbor is empty or outside the array (and lit there),
 *  one geometry per block material.  A cell's value is its block type; the block types
 *  (BLOCK_TYPES) name the material of each type, looked up in the materials
 *  map.  In model geometry a cell past the block types is a clothing swatch
 *  (FabricUtils), drawn in its fabric's colour.  Cells whose type has no
 *  material are left out.
 *
 *  <p>Each vertex has a position (one unit per cell, cell (0, 0, 0) spanning
 *  0..1), a normal, texture coordinates (0..1 across each face) and a color
 *  holding the light of the cell in front of the face as (red, green, blue,
 *  sun) / 15.  With smooth lighting each corner instead averages the light
 *  of the open cells in front of the face that touch it.</p>
 *
 *  <p>Model geometry (items, clothing) casts and receives shadows; world
 *  geometry only receives them.  Materials whose blend mode is not Off are
 *  drawn in the transparent bucket.</p>
 */
public class ZenratiaGeometryFactory implements GeometryFactory {

    static Logger log = LoggerFactory.getLogger(ZenratiaGeometryFactory.class);

    /**
     *  The block types resource: lines of "cellValue materialName", '#'
     *  starts a comment line.
     */
    public static final String BLOCK_TYPES = "Blocks/block-types.txt";

    private static final int[][] DIRS = {
        { 1, 0, 0 }, { -1, 0, 0 }, { 0, 1, 0 }, { 0, -1, 0 }, { 0, 0, 1 }, { 0, 0, -1 }
    };

    // The corners of each direction's face, counter-clockwise seen from outside
    private static final int[][][] CORNERS = {
        { { 1, 0, 0 }, { 1, 1, 0 }, { 1, 1, 1 }, { 1, 0, 1 } },
        { { 0, 0, 0 }, { 0, 0, 1 }, { 0, 1, 1 }, { 0, 1, 0 } },
        { { 0, 1, 0 }, { 0, 1, 1 }, { 1, 1, 1 }, { 1, 1, 0 } },
        { { 0, 0, 0 }, { 1, 0, 0 }, { 1, 0, 1 }, { 0, 0, 1 } },
        { { 0, 0, 1 }, { 1, 0, 1 }, { 1, 1, 1 }, { 0, 1, 1 } },
        { { 0, 0, 0 }, { 0, 1, 0 }, { 1, 1, 0 }, { 1, 0, 0 } }
    };

    // The two axes across each direction's face, as texture u and v
    private static final int[][] FACE_AXES = {
        { 2, 1 }, { 2, 1 }, { 0, 2 }, { 0, 2 }, { 0, 1 }, { 0, 1 }
    };

    private static final String[] blockTypes = loadBlockTypes();

    private final boolean models;
    private final Map<String, Material> materials;
    private final Map<Integer, Material> fabricMaterials = new HashMap<>();

    /**
     *  Creates a factory for model geometry (true) or world leaves (false)
     *  that draws with the given block materials by name.
     */
    public ZenratiaGeometryFactory( boolean models, Map<String, Material> materials ) {
        this.models = models;
        this.materials = materials;
    }

    /**
     *  Returns the material name of each block type, indexed by cell value;
     *  null for values that are not block types.
     */
    public static String[] getBlockTypes() {
        return blockTypes.clone();
    }

    protected static String[] loadBlockTypes() {
        InputStream in = ZenratiaGeometryFactory.class.getClassLoader().getResourceAsStream(BLOCK_TYPES);
        if( in == null ) {
            throw new IllegalStateException("Missing resource:" + BLOCK_TYPES);
        }
        TreeMap<Integer, String> types = new TreeMap<>();
        try( BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)) ) {
            String line;
            while( (line = reader.readLine()) != null ) {
                line = line.trim();
                if( line.isEmpty() || line.startsWith("#") ) {
                    continue;
                }
                String[] parts = line.split("\\s+");
                types.put(Integer.parseInt(parts[0]), parts[1]);
            }
        } catch( IOException e ) {
            throw new UncheckedIOException("Error reading:" + BLOCK_TYPES, e);
        }
        String[] result = new String[types.isEmpty() ? 1 : types.lastKey() + 1];
        for( Map.Entry<Integer, String> e : types.entrySet() ) {
            result[e.getKey()] = e.getValue();
        }
        return result;
    }

    @Override
    public void generateBlocks( Node target, CellArray cells, CellData light, boolean smoothLighting ) {
        generate(target, "blocks:", cells, null, light, smoothLighting);
    }

    @Override
    public void generateFluid( Node target, CellArray fluid, CellArray blocks, CellData light, boolean smoothLighting ) {
        generate(target, "fluid:", fluid, blocks, light, smoothLighting);
    }

    protected Material getMaterial( int type ) {
        if( models && type >= blockTypes.length ) {
            return getFabricMaterial(FabricUtils.toFabric(type));
        }
        if( type < 0 || type >= blockTypes.length || blockTypes[type] == null ) {
            return null;
        }
        return materials.get(blockTypes[type]);
    }

    /**
     *  A copy of a world block material for models shown in the GUI: the
     *  world's fog would hide them, and they are lit by the full sun whatever
     *  the time of day.
     */
    public static Material toGuiMaterial( Material world ) {
        Material material = world.clone();
        for( String param : new String[] { "UseFog", "FadeDistance" } ) {
            if( material.getParam(param) != null ) {
                material.clearParam(param);
            }
        }
        if( material.getMaterialDef().getMaterialParam("SunLevel") != null ) {
            material.setFloat("SunLevel", 1);
        }
        return material;
    }

    /**
     *  The first block type's material recoloured in the fabric's colour,
     *  for the GUI, made once per fabric.
     */
    protected Material getFabricMaterial( int fabric ) {
        List<FabricType> fabrics = FabricTypeIndex.getTypes();
        Material base = getMaterial(1);
        if( fabric < 0 || fabric >= fabrics.size() || fabrics.get(fabric).getColor() == null || base == null ) {
            return null;
        }
        return fabricMaterials.computeIfAbsent(fabric, f -> {
            Material material = toGuiMaterial(base);
            material.setName("fabric-" + f);
            material.setColor("Color", fabrics.get(f).getColor());
            return material;
        });
    }

    /**
     *  Meshes the filled cells of the array.  A face is hidden by a filled
     *  neighbor in the array or in the others array (may be null).
     */
    protected void generate( Node target, String prefix, CellArray cells, CellArray others,
                             CellData light, boolean smoothLighting ) {
        Map<Material, MeshBuilder> builders = new LinkedHashMap<>();
        int sx = cells.getSizeX();
        int sy = cells.getSizeY();
        int sz = cells.getSizeZ();
        for( int y = 0; y < sy; y++ ) {
            for( int z = 0; z < sz; z++ ) {
                for( int x = 0; x < sx; x++ ) {
                    int type = cells.getCell(x, y, z);
                    if( type == 0 ) {
                        continue;
                    }
                    Material material = getMaterial(type);
                    if( material == null ) {
                        continue;
                    }
                    for( int d = 0; d < 6; d++ ) {
                        int nx = x + DIRS[d][0];
                        int ny = y + DIRS[d][1];
                        int nz = z + DIRS[d][2];
                        if( !isOpen(cells, others, nx, ny, nz) || isDarkBeyond(cells, light, nx, ny, nz) ) {
                            continue;
                        }
                        MeshBuilder mb = builders.computeIfAbsent(material, m -> new MeshBuilder());
                        addFace(mb, cells, others, light, smoothLighting, x, y, z, d);
                    }
                }
            }
        }

        for( Map.Entry<Material, MeshBuilder> e : builders.entrySet() ) {
            Material material = e.getKey();
            Geometry geom = new Geometry(prefix + material.getName(), e.getValue().build());
            geom.setMaterial(material);
            geom.setShadowMode(models ? RenderQueue.ShadowMode.CastAndReceive : RenderQueue.ShadowMode.Receive);
            if( material.getAdditionalRenderState().getBlendMode() != RenderState.BlendMode.Off ) {
                geom.setQueueBucket(RenderQueue.Bucket.Transparent);
            }
            target.attachChild(geom);
        }
    }

    /**
     *  True when the cell is outside the arrays or empty in both.
     */
    protected boolean isOpen( CellArray cells, CellArray others, int x, int y, int z ) {
        if( x < 0 || y < 0 || z < 0 || x >= cells.getSizeX() || y >= cells.getSizeY() || z >= cells.getSizeZ() ) {
            return true;
        }
        if( cells.getCell(x, y, z) != 0 ) {
            return false;
        }
        return others == null || others.getCell(x, y, z) == 0;
    }

    /**
     *  True for a cell beyond the array that no light reaches: the light data
     *  reaches into the neighbors, where that means the solid ground of the
     *  next leaf (or below the world), so no face is drawn toward it.
     */
    protected boolean isDarkBeyond( CellArray cells, CellData light, int x, int y, int z ) {
        boolean beyond = x < 0 || y < 0 || z < 0 || x >= cells.getSizeX() || y >= cells.getSizeY() || z >= cells.getSizeZ();
        return beyond && light.getCell(x, y, z) == 0;
    }

    protected void addFace( MeshBuilder mb, CellArray cells, CellArray others, CellData light,
                            boolean smoothLighting, int x, int y, int z, int d ) {
        int[] dir = DIRS[d];
        // The open cell in front of the face
        int fx = x + dir[0];
        int fy = y + dir[1];
        int fz = z + dir[2];
        int faceLight = light.getCell(fx, fy, fz);
        int uAxis = FACE_AXES[d][0];
        int vAxis = FACE_AXES[d][1];

        int base = mb.vertexCount;
        for( int[] c : CORNERS[d] ) {
            mb.pos.add(x + c[0], y + c[1], z + c[2]);
            mb.norm.add(dir[0], dir[1], dir[2]);
            mb.tex.add(c[uAxis], c[vAxis]);
            if( smoothLighting ) {
                // Average the front cell with the open cells beside it that
                // touch this corner.
                int[] side1 = new int[] { fx, fy, fz };
                int[] side2 = new int[] { fx, fy, fz };
                side1[uAxis] += c[uAxis] == 1 ? 1 : -1;
                side2[vAxis] += c[vAxis] == 1 ? 1 : -1;
                int[] corner = new int[] { side1[0], side1[1], side1[2] };
                corner[vAxis] = side2[vAxis];
                float sun = LightUtils.sun(faceLight);
                float r = LightUtils.red(faceLight);
                float g = LightUtils.green(faceLight);
                float b = LightUtils.blue(faceLight);
                int count = 1;
                for( int[] p : new int[][] { side1, side2, corner } ) {
                    if( !isOpen(cells, others, p[0], p[1], p[2]) ) {
                        continue;
                    }
                    int l = light.getCell(p[0], p[1], p[2]);
                    sun += LightUtils.sun(l);
                    r += LightUtils.red(l);
                    g += LightUtils.green(l);
                    b += LightUtils.blue(l);
                    count++;
                }
                float scale = 1f / (15f * count);
                mb.color.add(r * scale, g * scale, b * scale, sun * scale);
            } else {
                mb.color.add(LightUtils.red(faceLight) / 15f, LightUtils.green(faceLight) / 15f,
                             LightUtils.blue(faceLight) / 15f, LightUtils.sun(faceLight) / 15f);
            }
            mb.vertexCount++;
        }
        mb.index.add(base, base + 1, base + 2);
        mb.index.add(base, base + 2, base + 3);
    }

    protected static class MeshBuilder {
        int vertexCount;
        FloatList pos = new FloatList();
        FloatList norm = new FloatList();
        FloatList tex = new FloatList();
        FloatList color = new FloatList();
        IntList index = new IntList();

        public Mesh build() {
            Mesh mesh = new Mesh();
            mesh.setBuffer(VertexBuffer.Type.Position, 3, pos.toArray());
            mesh.setBuffer(VertexBuffer.Type.Normal, 3, norm.toArray());
            mesh.setBuffer(VertexBuffer.Type.TexCoord, 2, tex.toArray());
            mesh.setBuffer(VertexBuffer.Type.Color, 4, color.toArray());
            mesh.setBuffer(VertexBuffer.Type.Index, 3, index.toArray());
            mesh.updateBound();
            mesh.updateCounts();
            return mesh;
        }
    }

    protected static class FloatList {
        float[] data = new float[256];
        int size;

        public void add( float... values ) {
            if( size + values.length > data.length ) {
                data = Arrays.copyOf(data, Math.max(data.length * 2, size + values.length));
            }
            System.arraycopy(values, 0, data, size, values.length);
            size += values.length;
        }

        public float[] toArray() {
            return Arrays.copyOf(data, size);
        }
    }

    protected static class IntList {
        int[] data = new int[256];
        int size;

        public void add( int... values ) {
            if( size + values.length > data.length ) {
                data = Arrays.copyOf(data, Math.max(data.length * 2, size + values.length));
            }
            System.arraycopy(values, 0, data, size, values.length);
            size += values.length;
        }

        public int[] toArray() {
            return Arrays.copyOf(data, size);
        }
    }
}
