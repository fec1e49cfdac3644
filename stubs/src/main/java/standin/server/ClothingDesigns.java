/*
 * stand-in for the game server: the players' clothing designs. Saving a design stores its cell
 * arrays in the world's folder and makes or updates a clothing entity owned by the avatar; the
 * game session serves the stored cell arrays by id.
 */
package standin.server;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import zenratia.es.ClothingInfo;
import zenratia.es.ObjectName;
import zenratia.net.ClothingData;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A design's shape name is "fab:" + the id of its main cell array, with an "acc:" add-on naming
 * its accessory array when it has one. A cell array's id is made from its contents, so a changed
 * design gets new ids and the same cells always the same id.
 */
public class ClothingDesigns {

    static Logger log = LoggerFactory.getLogger(ClothingDesigns.class);

    public static final String CELLS_DIR = "cells";

    private final EntityData ed;
    private final File dir;

    public ClothingDesigns( WorldManager world ) {
        this(world.getEntityData(), world.getInfo().getFile(CELLS_DIR));
    }

    public ClothingDesigns( EntityData ed, File dir ) {
        this.ed = ed;
        this.dir = dir;
    }

    /**
     * Makes the design's entity when it has none yet, else updates it.
     */
    public synchronized EntityId save( EntityId owner, ClothingData clothing ) {
        log.info("save(" + owner + ", " + clothing + ")");
        String shape = "fab:" + store(clothing.array);
        if( clothing.array2 != null ) {
            shape += "[acc:" + store(clothing.array2) + "]";
        }
        EntityId id = clothing.entityId != null ? clothing.entityId : ed.createEntity();
        ed.setComponents(id, new ClothingInfo(owner, clothing.name),
                         ObjectName.create(clothing.objectName, ed),
                         ShapeInfo.create(shape, 1, ed));
        return id;
    }

    /**
     * Returns the stored cell array, or null when there is none with the id.
     */
    public synchronized CellArray getCellArray( CellArrayId id ) {
        File file = new File(dir, id.getFileName());
        if( !file.exists() ) {
            return null;
        }
        try( DataInputStream in = new DataInputStream(new GZIPInputStream(new FileInputStream(file))) ) {
            CellArray cells = new CellArray(in.readInt(), in.readInt(), in.readInt());
            for( int y = 0; y < cells.getSizeY(); y++ ) {
                for( int z = 0; z < cells.getSizeZ(); z++ ) {
                    for( int x = 0; x < cells.getSizeX(); x++ ) {
                        cells.setCell(x, y, z, in.readInt());
                    }
                }
            }
            return cells;
        } catch( IOException e ) {
            throw new UncheckedIOException("Error reading:" + file, e);
        }
    }

    protected CellArrayId store( CellArray cells ) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try( DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes)) ) {
                out.writeInt(cells.getSizeX());
                out.writeInt(cells.getSizeY());
                out.writeInt(cells.getSizeZ());
                for( int y = 0; y < cells.getSizeY(); y++ ) {
                    for( int z = 0; z < cells.getSizeZ(); z++ ) {
                        for( int x = 0; x < cells.getSizeX(); x++ ) {
                            out.writeInt(cells.getCell(x, y, z));
                        }
                    }
                }
            }
            byte[] data = bytes.toByteArray();
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
            CellArrayId id = new CellArrayId(String.format("%064x", new BigInteger(1, hash)).substring(0, 12));
            File file = new File(dir, id.getFileName());
            if( !file.exists() ) {
                dir.mkdirs();
                Files.write(file.toPath(), data);
            }
            return id;
        } catch( IOException e ) {
            throw new UncheckedIOException("Error storing cells in:" + dir, e);
        } catch( NoSuchAlgorithmException e ) {
            throw new IllegalStateException(e);
        }
    }
}
