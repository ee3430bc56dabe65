/*
 * Stand-in for the Bukkit API's YAML configuration, read and written with snakeyaml.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration
{
    /**
     * The file's configuration; a missing or empty file gives an empty one.
     */
    @SuppressWarnings("unchecked")
    public static YamlConfiguration loadConfiguration(File file)
    {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.isFile())
            return config;

        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))
        {
            Object data = new Yaml().load(reader);
            // A top level that is not a map silently leaves the configuration empty here, where
            // Bukkit logs it as an invalid configuration.
            if (data instanceof Map)
                config.root = (Map<String, Object>) data;
        }
        catch (IOException | RuntimeException e)
        {
            LogManager.getLogger("Server").error("Cannot load " + file, e);
        }
        return config;
    }

    @Override
    public String saveToString()
    {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(options).dump(root);
    }
}
