/*
 * Lemur container for a multi-page character editor: a title on top, the current page's panel in
 * the center, an optional page view in an east panel, and a Back/Delete button followed by
 * page-supplied next buttons at the bottom. The visible page list is the enabled subset of a fixed
 * set of pages and is rebuilt when the character changes; navigation clamps the page index and
 * swaps panels only when the page actually changes. Component edits are compared with the stored
 * entity and counted, so that cancelling on the first page asks for confirmation only when
 * something changed. initialize must run before updateLogicalState, because it creates and starts
 * the available clothing tracker; terminate stops the tracker and clears the data session so that
 * the next initialize builds everything again. Viewport, saving, cancelling, trash and popups are
 * delegated to the parent LobbyState.
 */
package zenratia.client.net.character;

import com.jme3.app.Application;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.lemur.Action;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.HAlignment;
import com.simsilica.lemur.Insets3f;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.component.BorderLayout;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.thread.JobState;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import zenratia.character.BodyConfigIndex;
import zenratia.character.ClothingTemplateIndex;
import zenratia.character.RaceTypeIndex;
import zenratia.client.net.LobbyState;
import zenratia.net.CharacterSession;
import zenratia.net.DataSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The main container for the character edit mode of the GUI.
 *
 */
public class CharacterEditor extends Container 
{
    static Logger log = LoggerFactory.getLogger(CharacterEditor.class);
 
    /**
     * Created once and reused for every character; the array order is the page order, and
     * isEnabled decides which pages appear in pages.
     */
    private CharacterPage[] basePages = {
        new InfoPage( "docs/lobby.txt" ),
        new RaceSelectorPage(),
        new StatsSelectorPage(),
        new BackstoryPage(),        
        new AppearancePage(),
        new SummaryPage(),           
    };
    /**
     * Enabled pages only, in basePages order; currentIndex indexes this array.
     */
    private CharacterPage[] pages;
    
    private LobbyState parent;
    private EntityData ed;
    private InputMapper inputMapper;
    private MapEntity character;
    /**
     * Owned by the editor; setWorn copies into it rather than keeping the caller's list.
     */
    private List<Clothing> worn = new ArrayList<>();
    private int currentIndex;
    private CharacterPage currentPage;
    /**
     * Number of setComponent calls that actually changed a value since the last save or character
     * switch; previousPage only checks whether it is above zero.
     */
    private int changeCount;    
    private DataSession dataSession;
    private RaceTypeIndex races;
    private BodyConfigIndex bodyConfigs;
    private ClothingTemplateIndex clothingTemplateIndex;
    
    private CharacterSession characterSession;     
    private AvailableClothing availableClothing;
    
    private Label title;
    private Container viewPanel;
    private ActionButton previousButton;
    private Container nextContainer;
    private ActionButton[] nextButtons;
    
    public CharacterEditor( LobbyState parent )
    {
        super(new BorderLayout(), new ElementId("book"));
        this.parent = parent;
        
        inputMapper = GuiGlobals.getInstance().getInputMapper();
        // Registers the editor's default input mappings on the shared global mapper.
        CharacterEditorFunctions.initializeDefaultMappings(inputMapper);
        
        this.title = addChild( new Label( "Title Here", getElementId().child( "title.label" ) ),
                               BorderLayout.Position.North );

        viewPanel = addChild( new Container( new SpringGridLayout(Axis.Y, Axis.X, 
                                                                  FillMode.None, FillMode.None) ),
                              BorderLayout.Position.East );
        // Left inset of 30 separates the page view from the center panel.
        viewPanel.setInsets(new Insets3f(0, 30, 0, 0));
                                         
        Container buttons = addChild( new Container(new SpringGridLayout(Axis.X, Axis.Y)),
                                      BorderLayout.Position.South );
        
        
        // The labels of the buttons get changed depending on the edit page
        previousButton = buttons.addChild( new ActionButton(new CallMethodAction( "Back", this, "previousPage" )) );
        previousButton.setInsets(new Insets3f(0, 0, 0, 60));
        previousButton.setTextHAlignment(HAlignment.Center);
                
        // Holds the next buttons, which resetButtons rebuilds for each page.
        nextContainer = buttons.addChild( new Container(new SpringGridLayout(Axis.X, Axis.Y)) );
        // Runs before any character is set, so the page list starts from the pages that are
        // enabled with no character.
        resetPageList();        
    } 

    public Application getApplication()
    {
        return parent.getApplication();
    }

    public void openViewport()
    {
        parent.getViewState().setEnabled(true);        
    }
    
    public void closeViewport()
    {
        parent.getViewState().setEnabled(false);
    }
    
    /**
     * The panel's world translation is its top-left corner and its size grows downward, so the
     * height is subtracted to get the bottom-left corner. For example, a panel at y=600 with
     * height 200 and scale 1.5 gives size.y 300 and position y 300. Translation and size are
     * cloned so that the panel's own vectors are not modified.
     */
    public void resizeViewport( Panel view )
    {
        Vector3f pos = view.getWorldTranslation().clone();
        Vector3f scale = view.getWorldScale();
        Vector3f size = view.getSize().clone();
        size.x *= scale.x;
        size.y *= scale.y;

        pos.y -= size.y;
        parent.getViewState().setPosition(pos, size);
    }
    
    public Node getViewportRoot()
    {
        return parent.getViewState().getRoot();
    }

    public boolean isReadOnly()
    {
        // Read only when there is no character or when only
        // a single page is enabled.
        return character == null || pages.length <= 1;
    }

    public DataSession getDataSession()
    {
        return dataSession;
    }

    public CharacterSession getCharacterSession()
    {
        return characterSession;
    }

    public EntityData getEntityData()
    {
        return ed;
    }

    public JobState getJobState()
    {
        return parent.getJobState();
    }    
    
    public EntityId getWorldEntity()
    {
        return parent.getWorldEntity();
    }

    public void setCharacter( MapEntity character )
    {
        // Identity check, so setting the same character again keeps changeCount and the current
        // page.
        if( this.character == character ) {
            return;
        }
        log.info("setCharacter(" + character + ")");   
        this.character = character;

        // Let all of the pages know about the currently edited character
        for( CharacterPage page : basePages ) {
            // All base pages are told, not just the enabled ones, so a page disabled for the old
            // character can report itself enabled for the new one in resetPageList below.
            page.setCharacter(character);
        }         
        
        // Reset the disk "changedness" 
        changeCount = 0;
        
        // currentIndex keeps its old value and is clamped in resetPage if the new list is shorter.
        resetPageList();
    }
    
    public MapEntity getCharacter()
    {
        return character;
    }
 
    /**
     *  Sets the specified component data on the character entity
     *  -- assuming it is indeed different than what is in the database.
     */
    public void setComponent( EntityComponent component )
    {
        if( character == null ) {
            return;
        }
    
        // Compares against the stored component in the entity data, not the character's current
        // edited value; for a character with no id yet, original is null, so any non-null
        // component counts as a change.
        EntityComponent original = getBaseComponent( component.getClass() );
        if( Objects.equals(original, component) ) {
            return;
        }
        
        log.info("character.set(" + component + ")");   
        character.set(component);
        changeCount++;
    } 
    
    public <T extends EntityComponent> T getBaseComponent( Class<T> type )
    {
        // A null id means the character has not been stored yet, so there is no base component.
        if( character == null || character.getId() == null ) {
            return null;
        }
        return ed.getComponent( character.getId(), type );
    }
    
    public void setWorn( List<Clothing> worn )
    {
        // Without this identity check, clearing the list and then adding from the same list would
        // leave it empty.
        if( this.worn == worn ) {
            return;
        }

        this.worn.clear();
        this.worn.addAll(worn);
    }
    
    public List<Clothing> getWorn()
    {
        return worn;
    }

    public void initialize( CharacterSession characterSession, DataSession ds )
    {
        // Keyed on the data session identity, so a repeat call with the same session does nothing
        // until terminate clears it.
        if( this.dataSession == ds )
            return;
        
        this.ed = parent.getEntityData();                       
        this.characterSession = characterSession;
        this.dataSession = ds;
        this.races = RaceTypeIndex.create( (id)->ds.getText(id), true );
        this.bodyConfigs = BodyConfigIndex.create((id)->ds.getText(id));
        this.clothingTemplateIndex = ClothingTemplateIndex.create((id)->ds.getText(id));
        // Created and started before expand and before the pages initialize, so pages can use
        // getAvailableClothing during their own initialize.
        this.availableClothing = new AvailableClothing( ed, getWorldEntity(), clothingTemplateIndex, parent.getJobState() );
        this.availableClothing.start();
        
        clothingTemplateIndex.expand();
        
        // Pages initialize last, so every index and the entity data are already available through
        // the getters.
        for( CharacterPage page : basePages ) {
            page.initialize(this);
        }             
    }

    @Override
    public void updateLogicalState( float tpf )
    {
        // Apply the pending entity changes on the game loop.
        availableClothing.update();
    }

    public void terminate()
    {
        // Make sure we release our ES resources.
        availableClothing.stop();
        availableClothing = null;        
        // So that initialize builds it again when the lobby comes back
        dataSession = null;
    }
    
    public RaceTypeIndex getRaces()
    {
        return races;
    } 
    
    public BodyConfigIndex getBodyConfigs()
    {
        return bodyConfigs;
    }
    
    public ClothingTemplateIndex getClothingTemplateIndex()
    {
        return clothingTemplateIndex;
    }
    
    public AvailableClothing getAvailableClothing()
    {
        return availableClothing;
    }
    
    protected void nextPage()
    {
        log.info("nextPage()");   
        // No upper bound check here; resetPage clamps the index. For example, with 6 pages at
        // index 5, the index becomes 6, is clamped back to 5, and the unchanged page returns
        // early.
        currentIndex++;
        resetPage();
    }
    
    /**
     *  Goes to the previous page.  If we are already at the first
     *  page and there are changes then the player is asked to confirm
     *  cancelling the edit.
     */
    protected void previousPage()
    {
        log.info("previousPage()");   
        if( isReadOnly() ) {
            // In read only mode the button deletes instead, which is
            // handled by the lobby state
            parent.promptMoveToTrash();
            return;
        } else if( currentIndex == 0 ) {
            // Without a character or without counted changes, the edit is cancelled without
            // asking.
            if( character == null || changeCount <= 0 ) {
                // Nothing to save, just bail.
                parent.cancelEdit();
            } else if( character.getId() == null ) {
                parent.checkCancelEdit("Cancel character creation?");
            } else {
                parent.checkCancelEdit("Cancel character updates?");
            }
            return;        
        }
        
        // Going back from index 0 is handled above, so this never goes below zero.
        currentIndex--;
        resetPage();
    }
    
    /**
     *  Commits the current set of changes.
     */
    protected void saveCharacter()
    {
        log.info("saveCharacter()");
        parent.saveCharacter();
        
        // Reset the disk "changedness" 
        this.changeCount = 0;
    } 
    
    /**
     *  Saves the character edits and starts playing.
     */
    protected void doneEdit()
    {
        log.info("doneEdit()");
        parent.saveEditAndPlay();
    }
 
    public void showPopupMessage( String title, String message )
    {
        parent.showPopupMessage(title, message);
    }
 
    /**
     * Rebuilds the enabled page list and then shows the page at the clamped current index.
     */
    protected void resetPageList()
    {
        List<CharacterPage> list = new ArrayList<>();
        for( CharacterPage page : basePages ) {
            if( page.isEnabled() ) {
                list.add(page);
            }
        }
        pages = list.toArray(new CharacterPage[0]);
        resetPage();
    }
 
    protected void resetPage()
    {
        // Clamps the index into the new list. For example, index 4 with a list that has shrunk to
        // one page becomes 0.
        if( currentIndex < 0 ) {
            currentIndex = 0;
        } else if( currentIndex >= pages.length ) {
            currentIndex = pages.length - 1;
        }
        
        // The same page stays in place, and its panel, view and buttons are left as they are.
        if( currentPage == pages[currentIndex] )
            return;
        
        // The old panel and view are removed before the new ones are added, so only one page
        // occupies the center and the view panel.
        if( currentPage != null ) {
            // Swap out the current page
            removeChild(currentPage.getPanel());
            if( currentPage.getView() != null ) {
                viewPanel.removeChild(currentPage.getView());
            }
        }
        
        currentPage = pages[currentIndex];
        if( currentPage != null ) {
            addChild(currentPage.getPanel(), BorderLayout.Position.Center);
            if( currentPage.getView() != null ) {
                viewPanel.addChild(currentPage.getView());    
            }
            // Title and buttons are refreshed only on an actual page change.
            title.setText(currentPage.getName());
            resetButtons();
        }        
    } 

    protected void resetButtons()
    {
        // Set the previous button appropriately
        if( isReadOnly() ) {
            // In read-only mode the button is hidden when there is no character and otherwise
            // becomes Delete, which previousPage routes to the trash prompt.
            if( character == null ) {
                previousButton.setCullHint(Spatial.CullHint.Always);            
            } else {
                // Renames the existing action, so the same previousPage method runs under either
                // label.
                previousButton.getAction().setName("Delete");
                previousButton.setCullHint(Spatial.CullHint.Inherit);            
            }
        } else {
            previousButton.getAction().setName("Back");
            previousButton.setCullHint(Spatial.CullHint.Inherit);
        }

        // Reset the next buttons        
        nextContainer.clearChildren();
        if( currentPage != null ) {
           
            // Each page supplies its own next actions, one button per action; an empty array
            // leaves no next button.
            Action[] next = currentPage.getNextActions();
            nextButtons = new ActionButton[next.length];
            for( int i = 0; i < nextButtons.length; i++ ) {
                nextButtons[i] = new ActionButton(next[i]);
                nextContainer.addChild(nextButtons[i]);
                nextButtons[i].setInsets(new Insets3f(0, 60, 0, 0));
                nextButtons[i].setTextHAlignment(HAlignment.Center);
            }
        }        
    }
}
