/*
 * Checks how ZenratiaGeometryFactory turns filled cells into meshes: one child Geometry per
 * material under the given node, no face between two filled neighbours, and closed faces at the
 * array's border. Each test fills a small CellArray, meshes it through mesh() under constant
 * direct sun light, and counts faces with faces(). The factory is given the materials map when the
 * field is set, before the constructor body fills it. It sees the three materials only because it
 * keeps that same map instance, and the tests rely on this when they compare materials by
 * identity.
 */
package zenratia.client.view.geom;

import com.jme3.material.Material;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.ConstantCellData;
import com.simsilica.mblock.LightUtils;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class ZenratiaGeometryFactoryTest {

    private static final int GRASS = 1;
    private static final int DIRT = 2;
    private static final int WATER = 8;

    private final Map<String, Material> materials = new HashMap<>();
    private final ZenratiaGeometryFactory factory = new ZenratiaGeometryFactory(false, materials);

    public ZenratiaGeometryFactoryTest() {
        for( String name : new String[] { "grass", "dirt", "water" } ) {
            Material m = new Material();
            m.setName(name);
            materials.put(name, m);
        }
    }

    private Node mesh( CellArray cells ) {
        Node node = new Node("test");
        factory.generateBlocks(node, cells, new ConstantCellData(LightUtils.DIRECT_SUN), false);
        return node;
    }

    private static int faces( Node node ) {
        int result = 0;
        for( Spatial s : node.getChildren() ) {
            // Each square face is two triangles, so halving the triangle count gives the face
            // count; the cast assumes every child is a Geometry.
            result += ((Geometry)s).getMesh().getTriangleCount() / 2;
        }
        return result;
    }

    @Test
    public void singleCellGivesSixFaces() {
        CellArray cells = new CellArray(4);
        cells.setCell(1, 1, 1, GRASS);
        Node node = mesh(cells);
        assertEquals(1, node.getQuantity());
        Geometry geom = (Geometry)node.getChild(0);
        assertSame(materials.get("grass"), geom.getMaterial());
        assertEquals(6, faces(node));
        // 24 vertices for 6 faces means 4 per face, so faces keep their own corners rather than
        // sharing them.
        assertEquals(24, geom.getMesh().getVertexCount());
    }

    @Test
    public void touchingCellsShareNoFace() {
        CellArray cells = new CellArray(4);
        cells.setCell(1, 1, 1, GRASS);
        cells.setCell(2, 1, 1, GRASS);
        // The 12 faces of two cubes, less the 2 where they touch, give 10.
        assertEquals(10, faces(mesh(cells)));
    }

    @Test
    public void oneGeometryPerMaterial() {
        CellArray cells = new CellArray(4);
        cells.setCell(1, 1, 1, GRASS);
        cells.setCell(1, 2, 1, DIRT);
        Node node = mesh(cells);
        assertEquals(2, node.getQuantity());
        // Grass and dirt are stacked in y, and each loses the face they share, leaving 5 faces in
        // each of the two geometries.
        assertEquals(10, faces(node));
        for( Spatial s : node.getChildren() ) {
            assertEquals(5, ((Geometry)s).getMesh().getTriangleCount() / 2);
        }
    }

    @Test
    public void cellsAtTheEdgeAreClosed() {
        // A full 2x2x2 block: only its 24 outer faces, none inside
        CellArray cells = new CellArray(2);
        for( int x = 0; x < 2; x++ ) {
            for( int y = 0; y < 2; y++ ) {
                for( int z = 0; z < 2; z++ ) {
                    cells.setCell(x, y, z, DIRT);
                }
            }
        }
        assertEquals(24, faces(mesh(cells)));
    }

    @Test
    public void meshSpansItsCell() {
        CellArray cells = new CellArray(3);
        cells.setCell(1, 0, 1, GRASS);
        Node node = mesh(cells);
        // Cell (1,0,1) spans x from 1 to 2 and y from 0 to 1, so an exact mesh has its bound
        // centred at 1.5 and 0.5.
        Geometry geom = (Geometry)node.getChild(0);
        // The mesh spans the cell exactly
        assertEquals(1.5f, geom.getModelBound().getCenter().x, 1e-6);
        assertEquals(0.5f, geom.getModelBound().getCenter().y, 1e-6);
    }

    @Test
    public void fluidHiddenByBlocksAndFluid() {
        CellArray blocks = new CellArray(4);
        CellArray fluid = new CellArray(4);
        blocks.setCell(1, 0, 1, DIRT);
        fluid.setCell(1, 1, 1, WATER);
        fluid.setCell(2, 1, 1, WATER);
        Node node = new Node("fluid");
        factory.generateFluid(node, fluid, blocks, new ConstantCellData(LightUtils.DIRECT_SUN), true);
        // Two water cells: 10 faces, less the bottom face on the dirt
        assertEquals(9, faces(node));
        // The fluid geometry is named "fluid:" plus the material name.
        assertEquals("fluid:water", node.getChild(0).getName());
    }

    @Test
    public void unknownTypesAreLeftOut() {
        CellArray cells = new CellArray(2);
        cells.setCell(0, 0, 0, 9999);
        // A value with no material gives no geometry at all rather than an error.
        assertEquals(0, mesh(cells).getQuantity());
    }
}
