/*
 * Supplies the social media links, trying a local config copy younger than a day, then a web
 * registry, then a bundled JSON resource, and finally a hard-coded list. The first source that
 * succeeds fills a shared static list, which later calls return directly. Links fetched from the
 * web are written back to the config file so the next start can read them from disk. JSON is read
 * and written with Gson as a list of WebLink.
 */
package zenratia.client.web;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.google.common.io.Resources;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import zenratia.client.ZenratiaConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Links to the Zenratia social media sites so that we can
 *  link to them from different places.  Allows the links
 *  to be updated without changing the code.
 *
 *
 */
public class SocialMediaLinks {

    static Logger log = LoggerFactory.getLogger(SocialMediaLinks.class);
    
    public static final String DEFAULT_RESOURCE = "/default-social-media.json";
    public static final String MEDIA_FILE = "zenratia-social-media.json";
    public static final String WEB_RESOURCE = "https://links.example/registry/social-media.json";
  
    private static final long REFRESH_INTERVAL = 1000l * 60 * 60 * 24; // 1 day

    /**
     * Must be initialized before the static block below calls setupDefaults, which adds to it,
     * because static initializers run in textual order.
     */
    private static List<WebLink> defaultLinks = new ArrayList<>();
    
    static {
        setupDefaults();
    }
    
    /**
     * Shared cache and lock for getWebLinks. Once it is non-empty it is returned as is, and
     * callers receive this same list rather than a copy.
     */
    private static List<WebLink> webLinks;
    
    static {
        webLinks = new ArrayList<>();
    }

    protected static final void setupDefaults() {    
        defaultLinks.add(new WebLink("https://chat.example/invite", 
                 "/Interface/social-media-discord.png", "Join Discord"));  
        defaultLinks.add(new WebLink("https://support.example/creator",
                 "/Interface/social-media-patreon.png", "Patreon"));  
        defaultLinks.add(new WebLink("https://video.example/channel",
                 "/Interface/social-media-youtube.png", "YouTube"));    
        defaultLinks.add(new WebLink("https://social.example/profile",
                 "/Interface/social-media-bsky.png", "bsky"));        
        defaultLinks.add(new WebLink("https://community.example/page",
                 "/Interface/social-media-facebook.png", "Facebook"));  
    }
 
    /**
     * Synchronized so that only one caller at a time fills the cache. If the cache is still empty
     * afterwards, every source is tried again on the next call.
     */
    public static List<WebLink> getWebLinks() {
        synchronized( webLinks ) {
            if( !webLinks.isEmpty() ) {            
                return webLinks;
            }     
            
            File disk = ZenratiaConfig.getInstance().getConfigFile(MEDIA_FILE);
            // A missing file reports 0 here, so the age check fails and the disk is skipped. A
            // file written two hours ago has an age of 7,200,000 ms, under the 86,400,000 ms
            // interval, so the disk copy is used.
            long time = disk.lastModified();
            
            // Look in the local config file first to see if we have any
            // fresher values.
            if( System.currentTimeMillis() - time < REFRESH_INTERVAL ) {
                try {
                    List<WebLink> fromDisk = load(disk);
                    log.info("loaded from disk:" + disk);
                    if( fromDisk == null ) {
                        // An empty file parses to nothing: look further as for an unreadable one
                        throw new IOException("No links in:" + disk);
                    }
                    // A file holding an empty list returns the empty cache without trying the web,
                    // and the next call starts over.
                    if( !fromDisk.isEmpty() ) {                    
                        webLinks.addAll(fromDisk);
                    }
                    return webLinks;
                } catch( IOException e ) {
                    log.error("Error loading:" + disk, e);
                }
            }
                        
            // Otherwise, try to get it from the web.  
            // We save a local copy for a day before updating.
            try {                
                URL u = new URL(WEB_RESOURCE);
                List<WebLink> fromWeb = load(u);
                log.info("loaded from web:" + fromWeb);
                if( !fromWeb.isEmpty() ) {
                    webLinks.addAll(fromWeb);
                }
                 
                // Saving renews the file's modification time, so the disk copy counts as fresh for
                // another day.
                store(fromWeb, disk);
                                
                return webLinks;
            } catch( IOException e ) {
                log.error("Error loading:" + WEB_RESOURCE, e);
            }
            
            // Any failure here, caught as Exception, falls back to the hard-coded defaults.
            try {
                // If we can't get it from disk or the web then try to use
                // the distribution default.
                webLinks.addAll(load(SocialMediaLinks.class.getResource(DEFAULT_RESOURCE)));
            } catch( Exception e ) {
                log.error("Error loading:" + DEFAULT_RESOURCE, e);
                webLinks.addAll(defaultLinks);
            }
            return webLinks;
        }
    }
    
    /**
     * Reads the whole resource as UTF-8 text and parses it as a JSON array of WebLink objects.
     * Pretty printing has no effect on parsing.
     */
    public static List<WebLink> load( URL u ) throws IOException {
        GsonBuilder gsonBuilder = new GsonBuilder().setPrettyPrinting();
        Gson gson = gsonBuilder.create();
        String json = Resources.toString(u, Charsets.UTF_8);
        TypeToken<List<WebLink>> resultType = new TypeToken<List<WebLink>>() {};
        return gson.fromJson(json, resultType);
    }
    
    public static List<WebLink> load( File file ) throws IOException {
        GsonBuilder gsonBuilder = new GsonBuilder().setPrettyPrinting();
        Gson gson = gsonBuilder.create();
        String json = Files.toString(file, Charsets.UTF_8);
        TypeToken<List<WebLink>> resultType = new TypeToken<List<WebLink>>() {};
        return gson.fromJson(json, resultType);
    }

    /**
     * Overwrites the target with the links as pretty-printed UTF-8 JSON, the same form both load
     * methods read back.
     */
    public static void store( List<WebLink> links, File target ) throws IOException {
        log.info("Writing:" + target.getCanonicalFile());
        GsonBuilder gsonBuilder = new GsonBuilder().setPrettyPrinting();
        Gson gson = gsonBuilder.create();
        String json = gson.toJson(links);
        Files.write(json, target, Charsets.UTF_8);
    }
}
