package zenratia.net.client;

import com.jme3.network.service.AbstractClientService;
import com.jme3.network.service.ClientServiceManager;
import com.jme3.network.service.rmi.RmiClientService;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import zenratia.fabric.io.FabricTypeData;
import zenratia.fabric.io.SwatchShapeData;
import zenratia.net.DataSession;
import zenratia.net.DataSessionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The client side of the data session: calls the DataSession the server
 *  shares (RMI) once the user has logged in and tells the data session
 *  listeners when the server says its data is available.
 */
public class DataSessionClientService extends AbstractClientService implements DataSession {

    static Logger log = LoggerFactory.getLogger(DataSessionClientService.class);

    private final int channel;
    private RmiClientService rmiService;
    private final DataObserver observer = new DataObserver();
    private final List<DataSessionListener> listeners = new CopyOnWriteArrayList<>();

    /**
     *  The channel is the one the server calls the shared listener on.
     */
    public DataSessionClientService( int channel ) {
        this.channel = channel;
    }

    public void addDataSessionListener( DataSessionListener l ) {
        listeners.add(l);
    }

    @Override
    protected void onInitialize( ClientServiceManager s ) {
        this.rmiService = getService(RmiClientService.class);
        // Sent to the server when the client starts
        rmiService.share((byte)channel, observer, DataSessionListener.class);
    }

    /**
     *  The server shares the session at login, so it is looked up on use.
     */
    protected DataSession getDelegate() {
        DataSession result = rmiService.getRemoteObject(DataSession.class);
        if( result == null ) {
            throw new IllegalStateException("No data session, not logged in");
        }
        return result;
    }

    @Override
    public void setLocale( String locale ) {
        getDelegate().setLocale(locale);
    }

    @Override
    public String getText( String id ) {
        return getDelegate().getText(id);
    }

    @Override
    public CellArray getCellArray( CellArrayId id ) {
        return getDelegate().getCellArray(id);
    }

    @Override
    public FabricTypeData getFabricTypeData() {
        return getDelegate().getFabricTypeData();
    }

    @Override
    public SwatchShapeData getSwatchShapeData() {
        return getDelegate().getSwatchShapeData();
    }

    /**
     *  Shared with the server.  Called on a network thread.
     */
    private class DataObserver implements DataSessionListener {
        @Override
        public void dataAvailable() {
            log.info("dataAvailable()");
            for( DataSessionListener l : listeners ) {
                l.dataAvailable();
            }
        }
    }
}
