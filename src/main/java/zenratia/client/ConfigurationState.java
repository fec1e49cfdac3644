/*
 * The constructor finds the file through ZenratiaConfig and loads it at once. All values then live
 * in one JsonObject tree: getGameInfo converts the stored value on each read, and set converts the
 * new value and rewrites the whole file. Both public methods lock the instance, so a read never
 * sees a half-applied set. The app state hooks do nothing.
 */
package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Values the client keeps between runs, such as the "lastGame" GameInfo. They live as JSON in
 * the settings folder and every set() writes the file again.
 */
public class ConfigurationState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ConfigurationState.class);

    public static final String CONFIG_FILE = "client-state.json";

    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private final File file;
    /**
     * Starts empty, so a missing or unreadable file leaves no values; load replaces the whole
     * tree.
     */
    private JsonObject values = new JsonObject();

    public ConfigurationState() {
        this.file = ZenratiaConfig.getInstance().getConfigFile(CONFIG_FILE);
        load();
    }

    /**
     * Returns the GameInfo stored under the key, or null when there is none.
     */
    public synchronized GameInfo getGameInfo( String key ) {
        JsonElement value = values.get(key);
        // An absent key and a stored JSON null both give null.
        if( value == null || value.isJsonNull() ) {
            return null;
        }
        return gson.fromJson(value, GameInfo.class);
    }

    /**
     * Stores the value under the key and saves the file.
     */
    public synchronized void set( String key, Object value ) {
        // add replaces any earlier value under the same key.
        values.add(key, gson.toJsonTree(value));
        save();
    }

    protected void load() {
        if( !file.exists() ) {
            log.info("No saved configuration yet:" + file);
            return;
        }
        try( Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8) ) {
            // getAsJsonObject throws if the top level is not an object; the RuntimeException catch
            // keeps the empty tree in that case.
            values = JsonParser.parseReader(in).getAsJsonObject();
            log.info("Loaded configuration:" + file);
        } catch( IOException | RuntimeException e ) {
            log.error("Error loading configuration:" + file, e);
        }
    }

    protected void save() {
        // Creates the settings folder on the first save; if creation fails, the error surfaces as
        // the IOException below.
        file.getParentFile().mkdirs();
        try( Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8) ) {
            gson.toJson(values, out);
        } catch( IOException e ) {
            log.error("Error saving configuration:" + file, e);
        }
    }

    @Override
    protected void initialize( Application app ) {
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }
}
