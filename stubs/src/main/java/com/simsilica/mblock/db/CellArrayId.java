// Stand-in for com.simsilica.mblock.db.CellArrayId of the unpublished Simsilica mblock library:
// the id of a stored cell array.
package com.simsilica.mblock.db;

import com.jme3.network.serializing.Serializable;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Identifies a stored cell array.  The id's string form is the id itself;
 *  its file name is "f_" + id + ".ca".
 */
@Serializable
public class CellArrayId {

    static Logger log = LoggerFactory.getLogger(CellArrayId.class);

    private String id;

    /**
     *  For the network serializer.
     */
    protected CellArrayId() {
    }

    public CellArrayId( String id ) {
        this.id = id;
    }

    public static CellArrayId fromString( String id ) {
        return new CellArrayId(id);
    }

    /**
     *  Reads the id from a cell array file name, with or without a folder:
     *  "models/f_12.ca" gives id 12.
     */
    public static CellArrayId fromFileName( String fileName ) {
        String name = fileName.substring(fileName.lastIndexOf('/') + 1);
        if( name.endsWith(".ca") ) {
            name = name.substring(0, name.length() - 3);
        }
        if( name.startsWith("f_") ) {
            name = name.substring(2);
        }
        return new CellArrayId(name);
    }

    public String getId() {
        return id;
    }

    public String getFileName() {
        return "f_" + id + ".ca";
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( o == null || o.getClass() != getClass() ) {
            return false;
        }
        return Objects.equals(id, ((CellArrayId)o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return id;
    }
}
