/*
 * Stand-in for the Bukkit API's file configuration: a tree of maps addressed by dotted paths such
 * as "ssl.enable", saved to a file as the subclass writes it.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class FileConfiguration
{
    protected Map<String, Object> root = new LinkedHashMap<>();

    public abstract String saveToString();

    public void save(File file) throws IOException
    {
        File parent = file.getAbsoluteFile().getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs())
            throw new IOException("Could not create " + parent);
        Files.write(file.toPath(), saveToString().getBytes(StandardCharsets.UTF_8));
    }

    public Object get(String path)
    {
        Object node = root;
        for (String key : path.split("\\."))
        {
            if (!(node instanceof Map))
                return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    public boolean contains(String path)
    {
        return get(path) != null;
    }

    /**
     * Sets the value at the path, making the sections on the way; a null value removes the key.
     */
    @SuppressWarnings("unchecked")
    public void set(String path, Object value)
    {
        String[] keys = path.split("\\.");
        Map<String, Object> node = root;
        for (int i = 0; i < keys.length - 1; i++)
        {
            Object child = node.get(keys[i]);
            if (!(child instanceof Map))
            {
                if (value == null)
                    return;
                child = new LinkedHashMap<String, Object>();
                node.put(keys[i], child);
            }
            node = (Map<String, Object>) child;
        }

        if (value == null)
            node.remove(keys[keys.length - 1]);
        else
            node.put(keys[keys.length - 1], value);
    }

    /**
     * The top-level keys; the plug-in asks for no deeper listing.
     */
    public Set<String> getKeys(boolean deep)
    {
        return new LinkedHashSet<>(root.keySet());
    }

    public String getString(String path)
    {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public int getInt(String path)
    {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public boolean getBoolean(String path)
    {
        return Boolean.TRUE.equals(get(path));
    }

    /**
     * A new, changeable list of the entries at the path; empty where there is no list.
     */
    public List<String> getStringList(String path)
    {
        List<String> list = new ArrayList<>();
        Object value = get(path);
        if (value instanceof List)
            for (Object entry : (List<?>) value)
                list.add(String.valueOf(entry));
        return list;
    }
}
