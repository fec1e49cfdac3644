package zenratia.character;

import com.google.gson.Gson;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The clothing templates of the game's data file "Data/clothing-templates.json":
 *  named palettes of fabrics and the templates, whose fabric options name a
 *  palette that expand() turns into their fabric lists.
 */
public class ClothingTemplateIndex {

    static Logger log = LoggerFactory.getLogger(ClothingTemplateIndex.class);

    public static final String FILE = "Data/clothing-templates.json";

    private Map<String, List<FabricName>> palettes;
    private List<ClothingTemplate> templates;

    public static ClothingTemplateIndex create( Function<String, String> textLoader ) {
        return new Gson().fromJson(textLoader.apply(FILE), ClothingTemplateIndex.class);
    }

    /**
     *  Gives every fabric option the fabrics of its palette.
     */
    public void expand() {
        for( ClothingTemplate template : templates ) {
            for( FabricOption option : template.getOptions() ) {
                option.fabrics = palettes.get(option.palette);
            }
        }
    }

    /**
     *  Returns the template with the design (info) name, or null.
     */
    public ClothingTemplate getTemplate( String infoName ) {
        for( ClothingTemplate template : templates ) {
            if( template.getInfoName().equals(infoName) ) {
                return template;
            }
        }
        return null;
    }

    public Collection<ClothingTemplate> getTemplates() {
        return templates;
    }
}
