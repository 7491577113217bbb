/* Stand-in for the Paper API Plugin (not the real one): what other code may ask of a plugin. */
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.configuration.file.YamlConfiguration;

public interface Plugin {
    String getName();
    boolean isEnabled();
    File getDataFolder();
    YamlConfiguration getConfig();
    Logger getLogger();
}
