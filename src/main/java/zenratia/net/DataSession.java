package zenratia.net;

import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;

import zenratia.fabric.io.FabricTypeData;
import zenratia.fabric.io.SwatchShapeData;

/**
 * Game data served to the client: localized texts by id (in the locale set with setLocale),
 * cell arrays by id and the fabric types and swatch shapes the clothing uses. The client finds
 * it by this interface through RMI.
 */
public interface DataSession {

    public void setLocale( String locale );

    public String getText( String id );

    public CellArray getCellArray( CellArrayId id );

    public FabricTypeData getFabricTypeData();

    public SwatchShapeData getSwatchShapeData();
}
