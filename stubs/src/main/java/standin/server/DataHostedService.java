/*
 * stand-in for the game server: the data service. For a logged-in user it shares a DataSession
 * that serves the game's text data and its fabric types and swatch shapes (the data files in the
 * resources, an empty list when the game has none), then tells the client its data is available.
 */
package standin.server;

import com.jme3.network.HostedConnection;
import com.jme3.network.service.AbstractHostedConnectionService;
import com.jme3.network.service.HostedServiceManager;
import com.jme3.network.service.rmi.RmiHostedService;
import com.jme3.network.service.rmi.RmiRegistry;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import zenratia.fabric.io.FabricTypeData;
import zenratia.fabric.io.SwatchShapeData;
import zenratia.net.DataSession;
import zenratia.net.DataSessionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shares a DataSession on its channel when the account service logs a user in.
 */
public class DataHostedService extends AbstractHostedConnectionService {

    static Logger log = LoggerFactory.getLogger(DataHostedService.class);

    public static final String FABRIC_TYPES = "Data/fabric-types.json";
    public static final String SWATCH_SHAPES = "Data/swatch-shapes.json";

    private final int channel;
    private RmiHostedService rmiService;

    public DataHostedService( int channel ) {
        super(false);
        this.channel = channel;
    }

    @Override
    protected void onInitialize( HostedServiceManager s ) {
        this.rmiService = getService(RmiHostedService.class);
    }

    @Override
    public void startHostingOnConnection( HostedConnection conn ) {
        log.info("startHostingOnConnection(" + conn + ")");
        RmiRegistry rmi = rmiService.getRmiRegistry(conn);
        rmi.share((byte)channel, new DataSessionImpl(), DataSession.class);
        rmi.getRemoteObject(DataSessionListener.class).dataAvailable();
    }

    @Override
    public void stopHostingOnConnection( HostedConnection conn ) {
    }

    /**
     * Returns the text of the resource, or null when there is none.
     */
    protected static String readResource( String path ) {
        try( InputStream in = DataHostedService.class.getClassLoader().getResourceAsStream(path) ) {
            if( in == null ) {
                return null;
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch( IOException e ) {
            throw new UncheckedIOException("Error reading:" + path, e);
        }
    }

    private class DataSessionImpl implements DataSession {
        private volatile String locale;

        @Override
        public void setLocale( String locale ) {
            log.info("setLocale(" + locale + ")");
            this.locale = locale;
        }

        /**
         * The id is the path of a text resource.
         */
        @Override
        public String getText( String id ) {
            return readResource(id);
        }

        @Override
        public CellArray getCellArray( CellArrayId id ) {
            return getService(CharacterHostedService.class).getClothingDesigns().getCellArray(id);
        }

        @Override
        public FabricTypeData getFabricTypeData() {
            String json = readResource(FABRIC_TYPES);
            return new FabricTypeData(json == null ? "[]" : json);
        }

        @Override
        public SwatchShapeData getSwatchShapeData() {
            String json = readResource(SWATCH_SHAPES);
            return new SwatchShapeData(json == null ? "[]" : json);
        }
    }
}
