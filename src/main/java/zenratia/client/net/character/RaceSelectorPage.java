/*
 * Lists the playable races and lets the user pick one for a character that has no stored race yet.
 * onInitialize fills the shared VersionedList that backs the ListBox with the editor's races.
 * onSetCharacter decides whether the page is enabled and preselects the edited race. next() writes
 * a Race component through the editor and moves to the next page.
 */
package zenratia.client.net.character;

import com.simsilica.es.Entity;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.ListBox;
import com.simsilica.lemur.core.VersionedList;

import zenratia.character.RaceType;
import zenratia.es.Race;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Chooses the race of a new character from the playable races; Next sets
 *  its Race.
 */
public class RaceSelectorPage extends AbstractCharacterPage {

    static Logger log = LoggerFactory.getLogger(RaceSelectorPage.class);

    private final VersionedList<RaceType> races = new VersionedList<>();
    private final ListBox<RaceType> list;

    public RaceSelectorPage() {
        super("Race");
        addChild(new Label("Choose a race:"));
        this.list = addChild(new ListBox<>(races));
        setNextActions(new CallMethodAction("Next", this, "next"));
    }

    @Override
    protected void onInitialize( CharacterEditor editor ) {
        races.clear();
        races.addAll(editor.getRaces().getRaces());
        // One row per race, so the list shows every race at once.
        list.setVisibleItems(races.size());
    }

    @Override
    protected boolean onSetCharacter( Entity character ) {
        // The page is disabled when there is no character, or when the character's stored entity
        // already has a Race.
        if( character == null || getBaseComponent(Race.class) != null ) {
            return false;
        }
        Race race = getComponent(Race.class);
        // The index stays 0 when nothing has been picked or no name matches, so the first race is
        // selected. When names repeat, the last match wins.
        int index = 0;
        for( int i = 0; race != null && i < races.size(); i++ ) {
            if( races.get(i).getName().equals(race.getTypeName(getCharacterEditor().getEntityData())) ) {
                index = i;
            }
        }
        list.getSelectionModel().setSelection(index);
        return true;
    }

    protected void next() {
        RaceType race = list.getSelectedItem();
        // With nothing selected, Next does nothing and the page stays put.
        if( race == null ) {
            return;
        }
        setComponent(Race.create(race.getName(), getCharacterEditor().getEntityData()));
        getCharacterEditor().nextPage();
    }
}
