/*
 * Stand-in for the Bukkit API's plugin.yml description.
 */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile
{
    private final Map<String, Object> map;

    public PluginDescriptionFile(InputStream in)
    {
        this.map = new Yaml().load(in);
    }

    public String getName()
    {
        return text("name");
    }

    public String getVersion()
    {
        return text("version");
    }

    public String getMain()
    {
        return text("main");
    }

    public String getDescription()
    {
        return text("description");
    }

    public String getWebsite()
    {
        return text("website");
    }

    public List<String> getAuthors()
    {
        return list("authors");
    }

    public List<String> getDepend()
    {
        return list("depend");
    }

    public List<String> getSoftDepend()
    {
        return list("softdepend");
    }

    public boolean isDatabaseEnabled()
    {
        return Boolean.TRUE.equals(map.get("database"));
    }

    /**
     * Each declared command's name with its settings (usage, ...).
     */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands()
    {
        Object commands = map.get("commands");
        return commands instanceof Map ? (Map<String, Map<String, Object>>) commands : Collections.emptyMap();
    }

    private String text(String key)
    {
        Object value = map.get(key);
        return value == null ? null : value.toString();
    }

    @SuppressWarnings("unchecked")
    private List<String> list(String key)
    {
        // An absent key gives null here, where Bukkit gives an empty list for authors, depend and
        // softdepend.
        return (List<String>) map.get(key);
    }
}
