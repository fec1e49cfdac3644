/*
 * Lemur panel with a template selector row followed by one label and fabric selector row per
 * option of the selected template. updateLogicalState polls the selector's reference; when the
 * selected template changes, every row is rebuilt and earlier fabric choices are dropped.
 * createClothing turns the current template and the option selections into a Clothing, adding a
 * transform only where the chosen fabric differs from the option's target.
 */
package zenratia.client.net.character;

import com.simsilica.lemur.Axis;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.Selector;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.lemur.value.DefaultValueRenderer;

import java.util.ArrayList;
import java.util.List;

import zenratia.character.ClothingTemplate;
import zenratia.character.FabricName;
import zenratia.character.FabricOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A simple clothing editor that can select from available 
 *  clothing templates as well as modify their fabric options.
 *
 */
public class ClothingEditor extends Container
{
    static Logger log = LoggerFactory.getLogger(ClothingEditor.class);
 
    private VersionedList<ClothingTemplate> availableTemplates;
    
    private ClothingTemplate template;
    
    private Label selectorLabel;
    private Selector<ClothingTemplate> baseSelector;
    private VersionedReference<ClothingTemplate> baseSelectorRef;
    private List<OptionEditor> options = new ArrayList<>();
    
    public ClothingEditor( VersionedList<ClothingTemplate> availableTemplates )
    {
        // Rows run down the Y axis; each label added without a column starts a row, and its
        // selector is added to column 1 of that row.
        super( new SpringGridLayout(Axis.Y, Axis.X, FillMode.None, FillMode.Last),
               new ElementId("editor.container") );
        this.availableTemplates = availableTemplates;
        this.selectorLabel = new Label("Clothing:");
        this.baseSelector = new Selector<>(availableTemplates);
        baseSelector.setValueRenderer(new DefaultValueRenderer((item)-> {
                ClothingTemplate i = (ClothingTemplate)item;
                // Shows each template by its info name, or the text "null" for a null item.
                return i == null ? "null" : i.getInfoName();
            }));
        // Polled in updateLogicalState to detect a change in the selected template.
        baseSelectorRef = baseSelector.createSelectedItemReference();
 
        // No template is selected yet, so this shows only the selector row.
        refreshChildren();                
    }

    public static Clothing fromTemplate( ClothingTemplate source )
    {
        // The shape name is null, and the template's name is used for both name and itemName.
        return new Clothing(source, source.getInfoName(), source.getName(), source.getName(), null);
    }
    
    public Clothing createClothing()
    {
        // Requires a selected template, because fromTemplate reads its names.
        Clothing result = fromTemplate( template );
            
        for( OptionEditor editor : options ) {
            FabricName replace = editor.option.getTargetFabric();
            FabricName with = editor.selector.getSelectedItem();
            // A null selection or the option's own target fabric adds no transform.
            if( with == null || with.equals(replace) )
                continue;
            result.addTransform(replace, with);
        }
        return result;
    }

    @Override
    public void updateLogicalState( float tpf )
    {
        super.updateLogicalState(tpf);
        // update() returns true only when the selected item changed since the last check.
        if( baseSelectorRef.update() ) {
            setClothingTemplate(baseSelectorRef.get());
        }      
    }

    public void setClothingTemplate( ClothingTemplate template )
    {
        if( this.template == template )
            return;
        this.template = template;

        refreshChildren();
    }
    
    protected void refreshChildren()
    {
        // Option editors are rebuilt from scratch, so selections made for the previous template
        // are lost.
        clearChildren();
        options.clear();
        addChild(selectorLabel);
        addChild(baseSelector, 1);
        
        if( template == null ) {
            // No template so there are no options to edit.
            return;
        }
        
        // Each option gets its own label and selector row, and options keeps the editors in the
        // same order.
        for( FabricOption option : template.getOptions() ) {
            addChild( new Label(option.getName() + ":") );
            OptionEditor editor = new OptionEditor(option);
            options.add(editor);
            addChild(editor.selector, 1);
        }        
    }
    
    private class OptionEditor 
    {
        private FabricOption option;
        private VersionedList<FabricName> list;
        private Selector<FabricName> selector;
        
        public OptionEditor( FabricOption option )
        {
            this.option = option;
            // The selector starts on the option's target fabric, so createClothing adds no
            // transform for this option until another fabric is picked.
            list = new VersionedList<>(option.getFabrics());
            selector = new Selector<>(list);
            selector.setSelectedItem(option.getTargetFabric());
        }
    } 
}
