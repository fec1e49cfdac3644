package zenratia.client;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Holds the startup settings, kept as JSON in the file "startup.settings"
 *  in the settings folder.  The settings folder also holds the other config
 *  files and the world library.  It is ~/.zenratia unless the system property
 *  "zenratia.settings.dir" names another folder.
 */
public class ZenratiaConfig {

    static Logger log = LoggerFactory.getLogger(ZenratiaConfig.class);

    public static final String SETTINGS_DIR_PROPERTY = "zenratia.settings.dir";
    public static final String STARTUP_SETTINGS = "startup.settings";
    public static final String WORLD_LIBRARY = "worlds";

    private static final Gson gson = new Gson();
    private static final Gson prettyGson = new GsonBuilder().setPrettyPrinting().create();

    private static ZenratiaConfig instance;

    private File settingsDir;
    private Map<String, Object> startupSettings;

    /**
     *  Loads the startup settings from the folder the system property names
     *  (or the default folder).
     */
    protected ZenratiaConfig() {
        String dir = System.getProperty(SETTINGS_DIR_PROPERTY);
        this.settingsDir = dir != null ? new File(dir) : new File(System.getProperty("user.home"), ".zenratia");
        this.startupSettings = load(getConfigFile(STARTUP_SETTINGS));
        log.info("Settings folder:" + settingsDir + "  startup settings:" + startupSettings);
    }

    public static synchronized ZenratiaConfig getInstance() {
        if( instance == null ) {
            instance = new ZenratiaConfig();
        }
        return instance;
    }

    /**
     *  Writes the startup settings back to their file.  A failure is logged.
     */
    public static void save() {
        ZenratiaConfig config = getInstance();
        File file = config.getConfigFile(STARTUP_SETTINGS);
        try {
            config.settingsDir.mkdirs();
            Files.write(prettyGson.toJson(config.startupSettings), file, Charsets.UTF_8);
        } catch( IOException e ) {
            log.error("Error writing:" + file, e);
        }
    }

    public static String toJson( Object o ) {
        return gson.toJson(o);
    }

    public static <T> T fromJson( String json, Class<T> type ) {
        return gson.fromJson(json, type);
    }

    /**
     *  A missing file gives empty settings.  A file that can't be read or
     *  parsed is logged and also gives empty settings.
     */
    private static Map<String, Object> load( File file ) {
        Map<String, Object> result = new TreeMap<>();
        if( !file.exists() ) {
            return result;
        }
        try {
            String json = Files.toString(file, Charsets.UTF_8);
            Map<String, Object> loaded = gson.fromJson(json, new TypeToken<Map<String, Object>>(){}.getType());
            if( loaded != null ) {
                result.putAll(loaded);
            }
        } catch( Exception e ) {
            log.error("Error reading:" + file, e);
        }
        return result;
    }

    /**
     *  Returns the live settings map.  Changes are written by save().
     */
    public Map<String, Object> getStartupSettings() {
        return startupSettings;
    }

    /**
     *  Returns the setting converted to the type of the default value (for
     *  example "true" read as a Boolean, 3.0 read as an Integer) or the default
     *  value when the setting is missing.  With a null default the stored value
     *  is returned as it is.
     */
    @SuppressWarnings("unchecked")
    public <T> T getStartupSetting( String name, T defaultValue ) {
        Object value = startupSettings.get(name);
        if( value == null ) {
            return defaultValue;
        }
        if( defaultValue == null ) {
            return (T)value;
        }
        return (T)convert(value, defaultValue.getClass());
    }

    public double getStartupSettingDouble( String name, double defaultValue ) {
        return getStartupSetting(name, defaultValue);
    }

    public int getStartupSettingInt( String name, int defaultValue ) {
        return getStartupSetting(name, defaultValue);
    }

    private static Object convert( Object value, Class<?> type ) {
        if( type.isInstance(value) ) {
            return value;
        }
        if( type == String.class ) {
            return String.valueOf(value);
        }
        if( type == Boolean.class ) {
            return Boolean.valueOf(String.valueOf(value));
        }
        if( !Number.class.isAssignableFrom(type) ) {
            return value;
        }
        Number number = value instanceof Number ? (Number)value : Double.valueOf(String.valueOf(value));
        if( type == Integer.class ) {
            return number.intValue();
        } else if( type == Long.class ) {
            return number.longValue();
        } else if( type == Float.class ) {
            return number.floatValue();
        } else if( type == Double.class ) {
            return number.doubleValue();
        }
        return value;
    }

    /**
     *  Returns the named file in the settings folder.
     */
    public File getConfigFile( String name ) {
        return new File(settingsDir, name);
    }

    /**
     *  Returns the folder that holds the worlds, creating it if needed.
     */
    public File getWorldLibrary() {
        File dir = getConfigFile(WORLD_LIBRARY);
        dir.mkdirs();
        return dir;
    }
}
