/*
 * Lists, disables, enables or reloads Bukkit plugins, with the numeric "code" member of the
 * request's data object picking the operation. Each branch checks its input and the user's
 * permission, then calls the Bukkit plugin manager and answers 200. Every rejection, including an
 * unknown code, answers 403 with an "error" message and closes the connection. The class keeps
 * both BaseRequest defaults, so a body and a valid token are needed and user is always set.
 */
package com.pelvirex.janager.request;

import com.google.gson.JsonObject;
import com.pelvirex.janager.user.User;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bukkit.Bukkit;
import org.bukkit.plugin.PluginDescriptionFile;

public class Plugin extends BaseRequest {
    @Override
    protected void handle(ChannelHandlerContext ctx, JsonObject json, User user, boolean keepAlive) {
        JsonObject jsonObject = new JsonObject();
        // Code 0 and any value other than 1 to 4 are rejected as bad requests.
        int code = json.get("code").getAsInt();

        if (code == 0) { // bad request
            jsonObject.addProperty("error", "Bad request");
            send(ctx, generateResponse(HttpResponseStatus.FORBIDDEN, jsonObject.toString(), false));

            return;
        } else if (code == 1) { // list plugins
            // Listing checks only the permission and needs no plugin name.
            if (!user.hasPermission("plugin.list")) {
                jsonObject.addProperty("error", "No permission");
                send(ctx, generateResponse(HttpResponseStatus.FORBIDDEN, jsonObject.toString(), false));

                return;
            }

            // Each plugin becomes its own member "p0", "p1" and so on rather than an array
            // element, and size tells how many there are; with three plugins the keys are p0, p1,
            // p2 and size is 3.
            int i = 0;
            for (org.bukkit.plugin.Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
                JsonObject obj = new JsonObject();
                obj.addProperty("enabled", plugin.isEnabled());
                PluginDescriptionFile pdf = plugin.getDescription();
                obj.addProperty("name", pdf.getName());
                obj.addProperty("version", pdf.getVersion());
                obj.addProperty("description", pdf.getDescription());
                // Authors and both dependency lists are flattened into one comma-separated string
                // by join.
                obj.addProperty("authors", join(pdf.getAuthors()));
                obj.addProperty("website", pdf.getWebsite());
                obj.addProperty("dependencies", join(pdf.getDepend()));
                obj.addProperty("softDependencies", join(pdf.getSoftDepend()));
                obj.addProperty("database", pdf.isDatabaseEnabled());
                jsonObject.add("p" + i, obj);
                ++i;
            }
            jsonObject.addProperty("size", i);

            send(ctx, generateResponse(HttpResponseStatus.OK, jsonObject.toString(), keepAlive));
        } else if (code == 2) { // disable plugin
            // Disable checks run in this order: empty name, unknown plugin, the plugin named
            // "Janager", missing permission, already disabled; the first that fails decides the
            // error.
            String name = json.get("name").getAsString();
            if (StringUtils.isEmpty(name)) {
                jsonObject.addProperty("error", "Bad request");
                send(ctx, generateResponse(HttpResponseStatus.FORBIDDEN, jsonObject.toString(), false));

                return;
            }

            org.bukkit.plugin.Plugin plugin = Bukkit.getPluginManager().getPlugin(name);

            if (plugin == null) {
                jsonObject.addProperty("error", "Plugin not found");
                send(ctx, generateResponse(HttpResponseStatus.FORBIDDEN, jsonObject.toString(), false));

                return;
            }

            // A plugin named exactly "Janager" can never be disabled through this request.
            if (plugin.getName().equals("Janager")) {
                jsonObject.addProperty("error", "Unable to disable the requested plugin");
                send(ctx, generateResponse(HttpResponseStatus.FORBIDDEN, jsonObject.toString(), false));

                return;
            }

            if (!user.hasPermission("plugin.disable")) {
                jsonObject.addProperty("error", "No permission");
                send(ctx, generateResponse(HttpResponseStatus.FORBIDDEN, jsonObject.toString(), false));

                return;
            }

            // Disabling an already disabled plugin is refused rather than repeated.
            if (!plugin.isEnabled()) {
                jsonObject.addProperty("error", "Plugin is already disabled");
                send(ctx, generateResponse(HttpResponseStatus.FORBIDDEN, jsonObject.toString(), false));

                return;
            }

            Bukkit.getPluginManager().disablePlugin(plugin);
            // A successful change answers 200 with an empty message, which generateResponse turns
            // into a body of just "\r\n".
            send(ctx, generateResponse(HttpResponseStatus.OK, "", keepAlive));
        } else if (code == 3) { // enable plugin
            // Enabling has no check on the plugin's name and refuses a plugin that is already
            // enabled.
            String name = json.get("name").getAsString();
            if (StringUtils.isEmpty(name)) {
                jsonObject.addProperty("error", "Bad request");
                send(ctx, generateResponse(HttpResponseStatus.FORBIDDEN, jsonObject.toString(), false));

                return;
            }

            org.bukkit.plugin.Plugin plugin = Bukkit.getPluginManager().getPlugin(name);

            if (plugin == null) {
                jsonObject.addProperty("error", "Plugin not found");
                send(ctx, generateResponse(HttpResponseStatus.FORBIDDEN, jsonObject.toString(), false));

                return;
            }

            if (!user.hasPermission("plugin.enable")) {
                jsonObject.addProperty("error", "No permission");
                send(ctx, generateResponse(HttpResponseStatus.FORBIDDEN, jsonObject.toString(), false));

                return;
            }

            if (plugin.isEnabled()) {
                jsonObject.addProperty("error", "Plugin is already enabled");
                send(ctx, generateResponse(HttpResponseStatus.FORBIDDEN, jsonObject.toString(), false));

                return;
            }

            Bukkit.getPluginManager().enablePlugin(plugin);
            send(ctx, generateResponse(HttpResponseStatus.OK, "", keepAlive));
        } else if (code == 4) { // reload plugin
            // Reload runs the same checks as disable, but requires the plugin to be enabled and
            // uses the plugin.reload permission.
            String name = json.get("name").getAsString();
            if (StringUtils.isEmpty(name)) {
                jsonObject.addProperty("error", "Bad request");
                send(ctx, generateResponse(HttpResponseStatus.FORBIDDEN, jsonObject.toString(), false));

                return;
            }

            org.bukkit.plugin.Plugin plugin = Bukkit.getPluginManager().getPlugin(name);

            if (plugin == null) {
                jsonObject.addProperty("error", "Plugin not found");
                send(ctx, generateResponse(HttpResponseStatus.FORBIDDEN, jsonObject.toString(), false));

                return;
            }

            // As with disable, a plugin named "Janager" is refused, and the reply reuses the
            // disable error text.
            if (plugin.getName().equals("Janager")) {
                jsonObject.addProperty("error", "Unable to disable the requested plugin");
                send(ctx, generateResponse(HttpResponseStatus.FORBIDDEN, jsonObject.toString(), false));

                return;
            }

            if (!user.hasPermission("plugin.reload")) {
                jsonObject.addProperty("error", "No permission");
                send(ctx, generateResponse(HttpResponseStatus.FORBIDDEN, jsonObject.toString(), false));

                return;
            }

            if (!plugin.isEnabled()) {
                jsonObject.addProperty("error", "Plugin is disabled");
                send(ctx, generateResponse(HttpResponseStatus.FORBIDDEN, jsonObject.toString(), false));

                return;
            }

            // Reload is a disable followed by an enable of the same plugin object, both done
            // before the response is sent.
            Bukkit.getPluginManager().disablePlugin(plugin);
            Bukkit.getPluginManager().enablePlugin(plugin);
            send(ctx, generateResponse(HttpResponseStatus.OK, "", keepAlive));
        } else {
            jsonObject.addProperty("error", "Bad request");
            send(ctx, generateResponse(HttpResponseStatus.FORBIDDEN, jsonObject.toString(), false));
        }
    }

    /**
     * Joins with ", " so ["a", "b"] becomes "a, b"; a null list gives null and an empty list gives
     * an empty string.
     */
    private String join(List<String> list) {
        if (list != null) {
            return String.join(", ", list);
        }

        return null;
    }

}
