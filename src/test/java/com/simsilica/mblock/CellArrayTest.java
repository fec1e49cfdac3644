/*
 * Checks that a full 32-cube CellArray filled as uneven ground survives a round trip through jME's
 * Serializer inside a 32767-byte buffer, and that a clone can change without affecting its source.
 */
package com.simsilica.mblock;

import com.jme3.network.serializing.Serializer;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class CellArrayTest {

    @Test
    public void leafFitsOneNetworkMessage() throws Exception {
        // Registering ties CellArray to its serializer for the class-and-object write and read
        // below.
        Serializer.registerClass(CellArray.class, new CellArray.CellArraySerializer());
        CellArray cells = new CellArray(32);
        for( int x = 0; x < 32; x++ ) {
            for( int z = 0; z < 32; z++ ) {
                // Column heights run from 10 to 16, since (x + z) % 7 is 0 to 6, with type 3 below
                // y=8 and type 1 above; the rest stays 0.
                for( int y = 0; y < 10 + (x + z) % 7; y++ ) {
                    cells.setCell(x, y, z, y < 8 ? 3 : 1);
                }
            }
        }
        // jME's message buffer is 32k
        ByteBuffer buffer = ByteBuffer.allocate(32767);
        Serializer.writeClassAndObject(buffer, cells);
        // flip sets the limit to the bytes written and rewinds, so reading starts at the first
        // byte.
        buffer.flip();
        CellArray read = (CellArray)Serializer.readClassAndObject(buffer);
        assertEquals(32, read.getSizeY());
        for( int x = 0; x < 32; x++ ) {
            // Every cell is compared, including the empty ones above the columns.
            for( int y = 0; y < 32; y++ ) {
                for( int z = 0; z < 32; z++ ) {
                    assertEquals(cells.getCell(x, y, z), read.getCell(x, y, z));
                }
            }
        }
    }

    @Test
    public void cloneIsIndependent() {
        // The three-argument constructor sets the x, y and z sizes separately.
        CellArray cells = new CellArray(2, 3, 4);
        cells.setCell(1, 2, 3, 7);
        CellArray copy = cells.clone();
        copy.setCell(1, 2, 3, 8);
        assertEquals(7, cells.getCell(1, 2, 3));
        assertEquals(4, copy.getSizeZ());
        assertFalse(cells.isEmpty());
        // A new array counts as empty, while one set cell makes the original non-empty.
        assertTrue(new CellArray(2).isEmpty());
    }
}
