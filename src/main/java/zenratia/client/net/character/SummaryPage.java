/*
 * Shows the character's choices so far as label/value rows in a details container. Each value
 * comes from getComponent, which takes the edited value first and falls back to the stored one.
 * The rows are rebuilt on every setCharacter and every attach, so choices made on earlier pages
 * show up when the page appears again. The page is enabled for any non-null character. Play hands
 * the character to the editor's doneEdit.
 */
package zenratia.client.net.character;

import com.jme3.math.ColorRGBA;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.component.QuadBackgroundComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import zenratia.es.ClothingInfo;
import zenratia.es.HairColor;
import zenratia.es.Race;
import zenratia.es.SkinColor;
import zenratia.es.WornBy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Shows what was chosen for the character: name, race, colours and the
 *  clothes it wears.  Its action is Play.
 */
public class SummaryPage extends AbstractCharacterPage {

    static Logger log = LoggerFactory.getLogger(SummaryPage.class);

    private final Container details;

    public SummaryPage() {
        super("Summary");
        this.details = addChild(new Container());
        setNextActions(new CallMethodAction("Play", this, "play"));
    }

    @Override
    protected boolean onSetCharacter( Entity character ) {
        // setCharacter stores the new character before calling this method, so refresh already
        // sees the new character.
        refresh();
        return character != null;
    }

    @Override
    protected void onAttach() {
        // Edits made on other pages after setCharacter only appear here because of this rebuild.
        refresh();
    }

    protected void play() {
        getCharacterEditor().doneEdit();
    }

    protected void refresh() {
        // Clearing first stops repeated refreshes from stacking rows. With no character, the
        // container is left empty.
        details.clearChildren();
        MapEntity character = getCharacter();
        if( character == null ) {
            return;
        }
        EntityData ed = getCharacterEditor().getEntityData();
        Name name = getComponent(Name.class);
        Race race = getComponent(Race.class);
        HairColor hair = getComponent(HairColor.class);
        SkinColor skin = getComponent(SkinColor.class);
        addRow("Name:", new Label(name == null ? "" : name.getName()));
        addRow("Race:", new Label(race == null ? "" : race.getTypeName(ed)));
        addRow("Hair Color:", swatch(hair == null ? null : hair.getColor()));
        addRow("Skin Color:", swatch(skin == null ? null : skin.getColor()));

        List<String> clothes = new ArrayList<>();
        // A character that is not yet stored (null id) lists the editor's worn clothing by
        // toString. A stored character lists the entities whose WornBy matches its id, named by
        // their ClothingInfo or else by the entity id.
        if( character.getId() == null ) {
            for( Clothing c : getCharacterEditor().getWorn() ) {
                clothes.add(c.toString());
            }
        } else {
            for( EntityId e : ed.findEntities(WornBy.filter(character.getId()), WornBy.class) ) {
                ClothingInfo info = ed.getComponent(e, ClothingInfo.class);
                clothes.add(info == null ? String.valueOf(e) : info.getName());
            }
        }
        // Sorting keeps the order of the entries stable between refreshes.
        Collections.sort(clothes);
        addRow("Clothing:", new Label(String.join("\n", clothes)));
    }

    protected void addRow( String label, Panel value ) {
        details.addChild(new Label(label));
        // The label starts a new row and the value sits in column 1 of that row.
        details.addChild(value, 1);
    }

    protected Panel swatch( ColorRGBA color ) {
        // This is a fixed 40x16 swatch. A null colour leaves it with no background.
        Panel result = new Panel(40, 16);
        if( color != null ) {
            result.setBackground(new QuadBackgroundComponent(color));
        }
        return result;
    }
}
