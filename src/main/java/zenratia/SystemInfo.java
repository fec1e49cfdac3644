/*
 * Gathers the facts into sorted maps once, up front: initialize fills the system map from JVM
 * properties and the Runtime, then the context map from the jME context's settings and renderer,
 * while the config map is kept as the caller passed it. write can then be called any number of
 * times and prints a dated header followed by the System, Context and Config sections, in that
 * order, each as "key: value" lines.
 */
package zenratia;

import com.jme3.renderer.Renderer;
import com.jme3.system.AppSettings;
import com.jme3.system.JmeContext;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Collects facts about the machine, the Java runtime, the render context
 *  and the startup settings, and writes them to a text file that can be
 *  attached to bug reports.
 */
public class SystemInfo {

    static Logger log = LoggerFactory.getLogger(SystemInfo.class);

    /**
     * TreeMap keeps each section's keys in alphabetical order in the written file.
     */
    private Map<String, Object> system = new TreeMap<>();
    private Map<String, Object> context = new TreeMap<>();
    /**
     * The caller's own map, held by reference, so entries it gains after initialize also appear in
     * the file; it must not be null, since writeSection iterates it.
     */
    private Map<String, Object> config;

    protected SystemInfo( Map<String, Object> config ) {
        this.config = config;
    }

    /**
     * The context must already have a renderer when this runs, because collectContext calls
     * getClass() on it.
     */
    public static SystemInfo initialize( JmeContext context, Map<String, Object> config ) {
        SystemInfo result = new SystemInfo(config);
        result.collectSystem();
        result.collectContext(context);
        return result;
    }

    protected void collectSystem() {
        for( String key : new String[] { "java.version", "java.vendor", "java.vm.name",
                                         "os.name", "os.version", "os.arch" } ) {
            system.put(key, System.getProperty(key));
        }
        // Memory figures are bytes as the Runtime reports them at this moment; total and free
        // change as the heap grows.
        Runtime rt = Runtime.getRuntime();
        system.put("cpu.cores", rt.availableProcessors());
        system.put("memory.max", rt.maxMemory());
        system.put("memory.total", rt.totalMemory());
        system.put("memory.free", rt.freeMemory());
    }

    protected void collectContext( JmeContext jmeContext ) {
        context.put("type", jmeContext.getType());
        AppSettings settings = jmeContext.getSettings();
        context.put("settings.renderer", settings.getRenderer());
        context.put("settings.audioRenderer", settings.getAudioRenderer());
        // Stored as one string, for example "1280 x 720".
        context.put("settings.resolution", settings.getWidth() + " x " + settings.getHeight());
        context.put("settings.fullscreen", settings.isFullscreen());
        context.put("settings.bitsPerPixel", settings.getBitsPerPixel());
        context.put("settings.frequency", settings.getFrequency());
        context.put("settings.samples", settings.getSamples());
        context.put("settings.vsync", settings.isVSync());
        context.put("settings.gammaCorrection", settings.isGammaCorrection());
        Renderer renderer = jmeContext.getRenderer();
        context.put("renderer", renderer.getClass().getName());
        // Caps and limits are written through their toString, whatever form those take.
        context.put("renderer.caps", renderer.getCaps());
        context.put("renderer.limits", renderer.getLimits());
    }

    /**
     *  Writes the collected information.  A failure is logged.
     */
    public void write( File file ) {
        log.info("Writing:" + file.getAbsolutePath());
        // Only opening the file can raise the IOException here; PrintWriter does not throw on
        // later write errors. An existing file is overwritten.
        try( PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8) ) {
            out.println("Zenratia system info, " + new Date());
            writeSection(out, "System", system);
            writeSection(out, "Context", context);
            writeSection(out, "Config", config);
        } catch( IOException e ) {
            log.error("Error writing:" + file, e);
        }
    }

    /**
     * Each section starts with a blank line and its bracketed title, for example "[System]"
     * followed by "cpu.cores: 8".
     */
    private void writeSection( PrintWriter out, String title, Map<String, Object> values ) {
        out.println();
        out.println("[" + title + "]");
        for( Map.Entry<String, Object> e : values.entrySet() ) {
            out.println(e.getKey() + ": " + e.getValue());
        }
    }
}
