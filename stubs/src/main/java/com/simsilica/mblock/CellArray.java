// Stand-in for com.simsilica.mblock.CellArray of the unpublished Simsilica mblock library:
// a 3D array of int cell values that can cross jME's network Serializer.
package com.simsilica.mblock;

import com.jme3.network.serializing.Serializer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A sizeX by sizeY by sizeZ array of int cells, 0 meaning empty.
 *  For the network it is sent deflated, because a plain 32x32x32 array would
 *  not fit in one 32k message: register it with
 *  Serializer.registerClass(CellArray.class, new CellArray.CellArraySerializer()).
 */
public class CellArray implements Cloneable {

    static Logger log = LoggerFactory.getLogger(CellArray.class);

    private final int sizeX;
    private final int sizeY;
    private final int sizeZ;
    private final int[] cells;

    /**
     *  Creates an empty size x size x size array.
     */
    public CellArray( int size ) {
        this(size, size, size);
    }

    public CellArray( int sizeX, int sizeY, int sizeZ ) {
        this(sizeX, sizeY, sizeZ, new int[sizeX * sizeY * sizeZ]);
    }

    protected CellArray( int sizeX, int sizeY, int sizeZ, int[] cells ) {
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        this.cells = cells;
    }

    public int getSizeX() {
        return sizeX;
    }

    public int getSizeY() {
        return sizeY;
    }

    public int getSizeZ() {
        return sizeZ;
    }

    protected final int index( int x, int y, int z ) {
        return (y * sizeZ + z) * sizeX + x;
    }

    public int getCell( int x, int y, int z ) {
        return cells[index(x, y, z)];
    }

    public void setCell( int x, int y, int z, int value ) {
        cells[index(x, y, z)] = value;
    }

    /**
     *  True when every cell is 0.
     */
    public boolean isEmpty() {
        for( int c : cells ) {
            if( c != 0 ) {
                return false;
            }
        }
        return true;
    }

    @Override
    public CellArray clone() {
        return new CellArray(sizeX, sizeY, sizeZ, cells.clone());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + sizeX + "x" + sizeY + "x" + sizeZ + "]";
    }

    /**
     *  Writes the sizes and the deflated cells.
     */
    public static class CellArraySerializer extends Serializer {

        @Override
        @SuppressWarnings("unchecked")
        public <T> T readObject( ByteBuffer data, Class<T> c ) throws IOException {
            int sx = data.getInt();
            int sy = data.getInt();
            int sz = data.getInt();
            byte[] packed = new byte[data.getInt()];
            data.get(packed);

            byte[] raw = new byte[sx * sy * sz * 4];
            Inflater inflater = new Inflater();
            try {
                inflater.setInput(packed);
                int read = 0;
                while( read < raw.length && !inflater.finished() ) {
                    read += inflater.inflate(raw, read, raw.length - read);
                }
            } catch( DataFormatException e ) {
                throw new IOException("Error inflating cells", e);
            } finally {
                inflater.end();
            }
            int[] cells = new int[sx * sy * sz];
            ByteBuffer.wrap(raw).asIntBuffer().get(cells);
            return (T)new CellArray(sx, sy, sz, cells);
        }

        @Override
        public void writeObject( ByteBuffer buffer, Object object ) throws IOException {
            CellArray array = (CellArray)object;
            ByteBuffer raw = ByteBuffer.allocate(array.cells.length * 4);
            raw.asIntBuffer().put(array.cells);

            Deflater deflater = new Deflater();
            deflater.setInput(raw.array());
            deflater.finish();
            byte[] packed = new byte[raw.capacity() / 4 + 64];
            int size = 0;
            while( !deflater.finished() ) {
                if( size == packed.length ) {
                    packed = Arrays.copyOf(packed, packed.length * 2);
                }
                size += deflater.deflate(packed, size, packed.length - size);
            }
            deflater.end();

            buffer.putInt(array.sizeX);
            buffer.putInt(array.sizeY);
            buffer.putInt(array.sizeZ);
            buffer.putInt(size);
            buffer.put(packed, 0, size);
        }
    }
}
