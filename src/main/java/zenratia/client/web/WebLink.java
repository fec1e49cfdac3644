/*
 * Holds one external link: a URL template, an icon resource path and a tool tip. No setters are
 * shown, so the values are read-only once the link is built.
 */
package zenratia.client.web;

import com.google.common.base.MoreObjects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Describes a link that opens a web page on an external
 *  web site, along with its icon and tool tip.
 *
 */
public class WebLink {

    static Logger log = LoggerFactory.getLogger(WebLink.class);    
    
    private String urlTemplate;
    private String iconResource;
    private String toolTip;
    
    /**
     * No-argument constructor for Gson, which fills the three fields from JSON keys of the same
     * names.
     */
    private WebLink() {
    }

    public WebLink( String urlTemplate, String iconResource, String toolTip ) {
        this.urlTemplate = urlTemplate;
        this.iconResource = iconResource;
        this.toolTip = toolTip;        
    }

    public String getUrlTemplate() {
        return urlTemplate;
    }
    
    public String getIconResource() {
        return iconResource;
    }

    public String getToolTip() {
        return toolTip;
    }

    /**
     * Lists all three fields. SocialMediaLinks relies on this when it logs a list loaded from the
     * web.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("urlTemplate", urlTemplate)
                .add("iconResource", iconResource)
                .add("toolTip", toolTip)
                .toString();
    }
}
