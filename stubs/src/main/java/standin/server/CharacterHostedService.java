/*
 * stand-in for the game server: the character service. It gives the world its default clothing
 * (made from the clothing templates), and for a logged-in user it shares a CharacterSession that
 * creates, updates and previews the user's characters and runs the character actions: wearing
 * and removing clothes, making a recoloured design and wearing it, moving a character to the trash.
 */
package standin.server;

import com.jme3.math.ColorRGBA;
import com.jme3.network.HostedConnection;
import com.jme3.network.service.AbstractHostedConnectionService;
import com.jme3.network.service.HostedServiceManager;
import com.jme3.network.service.rmi.RmiHostedService;
import com.simsilica.es.CreatedBy;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.mblock.CellArray;

import java.util.Map;

import zenratia.character.ClothingTemplate;
import zenratia.character.ClothingTemplateIndex;
import zenratia.character.RaceType;
import zenratia.character.RaceTypeIndex;
import zenratia.es.ClothingInfo;
import zenratia.es.HairColor;
import zenratia.es.ObjectName;
import zenratia.es.ObjectTypeInfo;
import zenratia.es.Race;
import zenratia.es.SkinColor;
import zenratia.es.WornBy;
import zenratia.fabric.FabricTypeIndex;
import zenratia.fabric.FabricUtils;
import zenratia.fabric.SwatchShapeIndex;
import zenratia.fabric.io.FabricTypeData;
import zenratia.fabric.io.SwatchShapeData;
import zenratia.net.CharacterSession;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shares a CharacterSession when the account service logs a user in.  A character is an entity
 * with the user's CreatedBy, the type "PlayerCharacter", a Name and the components the client
 * gives; clothing is an entity with a ClothingInfo (parent: the world, or the character it was
 * made for), an ObjectName and a ShapeInfo "fab:" + the id of its cells in the ClothingDesigns store.
 */
public class CharacterHostedService extends AbstractHostedConnectionService {

    static Logger log = LoggerFactory.getLogger(CharacterHostedService.class);

    public static final String PLAYER_CHARACTER = "PlayerCharacter";
    public static final String TRASH = "Trash";
    public static final String PREVIEW_MODELS = "Models/Characters/";

    private final WorldManager world;
    private final EntityData ed;
    private final ClothingDesigns designs;
    private RmiHostedService rmiService;
    private EntityId worldEntity;
    private ClothingTemplateIndex templates;

    public CharacterHostedService( WorldManager world ) {
        super(false);
        this.world = world;
        this.ed = world.getEntityData();
        this.designs = new ClothingDesigns(world);
    }

    public ClothingDesigns getClothingDesigns() {
        return designs;
    }

    @Override
    protected void onInitialize( HostedServiceManager s ) {
        this.rmiService = getService(RmiHostedService.class);
        this.worldEntity = getService(AccountHostedService.class).getWorldEntity();

        // Clients can only make components of names the string index knows
        ed.getStrings().getStringId(PLAYER_CHARACTER, true);
        for( RaceType race : RaceTypeIndex.create(DataHostedService::readResource, false).getRaces() ) {
            ed.getStrings().getStringId(race.getName(), true);
        }

        if( FabricTypeIndex.getTypes().isEmpty() ) {
            FabricTypeIndex.initialize(new FabricTypeData(DataHostedService.readResource(DataHostedService.FABRIC_TYPES)));
        }
        if( SwatchShapeIndex.getShapes().isEmpty() ) {
            SwatchShapeIndex.initialize(new SwatchShapeData(DataHostedService.readResource(DataHostedService.SWATCH_SHAPES)));
        }
        this.templates = ClothingTemplateIndex.create(DataHostedService::readResource);
        if( ed.findEntity(Filters.fieldEquals(ClothingInfo.class, "parent", worldEntity), ClothingInfo.class) == null ) {
            log.info("Creating the default clothing of:" + world);
            for( ClothingTemplate t : templates.getTemplates() ) {
                createClothing(worldEntity, t.getInfoName(), t.getName(), t.createCells());
            }
        }
    }

    @Override
    public void startHostingOnConnection( HostedConnection conn ) {
        log.info("startHostingOnConnection(" + conn + ")");
        rmiService.getRmiRegistry(conn).share(new CharacterSessionImpl(conn), CharacterSession.class);
    }

    @Override
    public void stopHostingOnConnection( HostedConnection conn ) {
    }

    protected EntityId createClothing( EntityId parent, String infoName, String name, CellArray cells ) {
        EntityId result = ed.createEntity();
        ed.setComponents(result, new ClothingInfo(parent, infoName), ObjectName.create(name, ed),
                         ShapeInfo.create("fab:" + designs.store(cells), 1, ed));
        return result;
    }

    /**
     * The preview model of the race, with the skin and hair colours as "sc" and "hc" add-ons
     * (ARGB hex), for example "Models/Characters/elf-male/elf-male[sc:ffd9b899,hc:ffd9bf72]".
     */
    protected String getPreviewShapeId( EntityComponent... components ) {
        String race = null;
        StringBuilder addOns = new StringBuilder();
        for( EntityComponent c : components ) {
            if( c instanceof Race ) {
                race = ((Race)c).getTypeName(ed);
            } else if( c instanceof SkinColor ) {
                addOns.append(",sc:").append(hex(((SkinColor)c).getColor()));
            } else if( c instanceof HairColor ) {
                addOns.append(",hc:").append(hex(((HairColor)c).getColor()));
            }
        }
        String result = PREVIEW_MODELS + race + "/" + race;
        return addOns.length() == 0 ? result : result + "[" + addOns.substring(1) + "]";
    }

    private static String hex( ColorRGBA color ) {
        return String.format("%08x", color.asIntARGB());
    }

    private class CharacterSessionImpl implements CharacterSession {
        private final HostedConnection conn;

        public CharacterSessionImpl( HostedConnection conn ) {
            this.conn = conn;
        }

        @Override
        public EntityId createCharacter( String name, EntityComponent... components ) {
            EntityId result = ed.createEntity();
            ed.setComponents(result, components);
            ed.setComponents(result, new Name(name), new CreatedBy(AccountHostedService.getUserEntity(conn)),
                             ObjectTypeInfo.create(PLAYER_CHARACTER, ed));
            // The character gets its own copy of the world's default clothing
            for( EntityId e : ed.findEntities(Filters.fieldEquals(ClothingInfo.class, "parent", worldEntity),
                                              ClothingInfo.class, ObjectName.class, ShapeInfo.class) ) {
                ed.setComponents(ed.createEntity(),
                                 new ClothingInfo(result, ed.getComponent(e, ClothingInfo.class).getName()),
                                 ed.getComponent(e, ObjectName.class), ed.getComponent(e, ShapeInfo.class));
            }
            log.info("Created character:" + result + " " + name);
            return result;
        }

        @Override
        public void updateCharacter( EntityId character, EntityComponent... components ) {
            ed.setComponents(character, components);
        }

        @Override
        public String getCharacterPreviewShapeId( EntityComponent... components ) {
            return getPreviewShapeId(components);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void runCharacterAction( EntityId character, EntityId target, String action, Object... args ) {
            log.info("runCharacterAction(" + character + ", " + target + ", " + action + ")");
            switch( action ) {
                case "Remove":
                    ed.removeComponent(target, WornBy.class);
                    break;
                case "Wear":
                    ed.setComponent(target, new WornBy(character));
                    break;
                case "createAndWear":
                    ClothingTemplate t = templates.getTemplate((String)args[0]);
                    CellArray cells = FabricUtils.remap(t.createCells(), (Map<Integer, Integer>)args[1]);
                    ed.setComponent(createClothing(character, t.getInfoName(), t.getName(), cells), new WornBy(character));
                    break;
                case "moveToTrash":
                    ed.setComponent(target, ObjectTypeInfo.create(TRASH, ed));
                    break;
                default:
                    log.warn("Unknown character action:" + action);
            }
        }
    }
}
