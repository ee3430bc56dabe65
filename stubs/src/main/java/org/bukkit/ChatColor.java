/*
 * Stand-in for the Bukkit API's chat colours: only the colours that the plug-in uses.
 */
package org.bukkit;

public enum ChatColor
{
    DARK_GREEN('2'), DARK_RED('4'), GOLD('6'), BLUE('9'), GREEN('a'), RED('c'), LIGHT_PURPLE('d'), RESET('r');

    private final String code;

    ChatColor(char code)
    {
        this.code = "\u00A7" + code;
    }

    @Override
    public String toString()
    {
        return code;
    }

    /**
     * The text without any colour or format code.
     */
    public static String stripColor(String text)
    {
        return text == null ? null : text.replaceAll("\u00A7[0-9A-FK-ORa-fk-or]", "");
    }
}
