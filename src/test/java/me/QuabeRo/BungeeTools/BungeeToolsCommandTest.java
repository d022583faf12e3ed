/*
 * Runs the /bungeetools subcommands, mostly through the /bt alias, by sending console lines to
 * StandInProxy. It then checks the printed lines and the YAML files left in the test folder. Each
 * test starts from PluginTest's fresh folder, where lobby and survival accept TCP and lobby2 does
 * not. "join Ann *" gives Ann every permission and "join Bob -" gives Bob none, which is where the
 * permission refusals below come from.
 */
package me.QuabeRo.BungeeTools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import net.md_5.bungee.config.Configuration;

import org.junit.jupiter.api.Test;

class BungeeToolsCommandTest extends PluginTest {

    @Test
    void reloadPicksUpTheEditedConfig() throws IOException {
        run("join Ann *");
        Configuration config = load(pluginConfig());
        config.set("Max-Players", 42);
        save(config);
        // The file already says 42, but the ping still reports 100 because the plugin keeps the
        // config it loaded; only the reload on the next line makes it 1/42.
        has(run("ping"), "players: 1/100");
        has(run("Ann: /bungeetools reload", "ping"), "[Ann] &aThe config has been reloaded in", "players: 1/42");
        has(run("join Bob -", "Bob: /bt reload"), "[Bob] &cYou do not have permission to do that.");
    }

    @Test
    void alertFromAPlayerAndFromTheConsole() {
        String out = run("join Ann *", "join Bob -", "Ann: /bt alert hello all", "bt alert from console", "Bob: /bt alert nope");
        has(out, "[Bob] &4[Alert] &c[Admin] Ann&7: &fhello all ", "[Bob] &4[Alert] &cConsole&7: &ffrom console ", "[Bob] &cYou do not have permission to do that.");
        // A refused alert reaches nobody, so its text may not appear anywhere in the output.
        lacks(out, "nope");
    }

    @Test
    void addServerWritesTheProxyConfigAndTheLiveMap() throws IOException {
        String out = run("join Ann *", "Ann: /bt addserver games 127.0.0.1 port", "Ann: /bt addserver a.b 127.0.0.1 1", "Ann: /bt addserver lobby 127.0.0.1 1");
        // The three refusals come from a port that is not a number, a name containing a dot, and a
        // name already in the proxy config.
        has(out, "[Ann] &cport is not a port.", "[Ann] &cInvalid server name.", "[Ann] &cThe server lobby already exists.");
        int port = backend();
        // The trailing true is stored as the restricted flag, checked below. The switch succeeding
        // shows games is also in the live server map, since switching to an unknown name prints
        // "No such server".
        has(run("Ann: /bt addserver games 127.0.0.1 " + port + " true", "switch Ann games"), "[Ann] &aThe server games has been added.", "Ann connected to games");
        Configuration proxyConfig = load(new File(folder, "config.yml"));
        assertEquals("127.0.0.1:" + port, proxyConfig.getString("servers.games.address"));
        assertTrue(proxyConfig.getBoolean("servers.games.restricted"));
        assertFalse(proxyConfig.contains("servers.a"));
    }

    @Test
    void removeServerKicksItsPlayersAndReplacesItInThePriorities() throws IOException {
        // Ann moves to survival first, so removing lobby disconnects only Bob, who joined into
        // lobby.
        String out = run("join Ann *", "join Bob -", "switch Ann survival", "Ann: /bt removeserver nowhere", "Ann: /bt removeserver lobby");
        has(out, "[Ann] &cThe server nowhere does not exist.", "[Bob] disconnected: This server has been removed", "[Ann] &aThe server lobby has been removed.");
        assertFalse(load(new File(folder, "config.yml")).contains("servers.lobby"));
        set("Disabled.Disabled-Features.Join-Hubs", true);
        out = run("join Cy -", "switch Cy lobby");
        // Joins follow the listener's first priority, so Cy landing anywhere but lobby shows that
        // entry was replaced; switching to the removed lobby then fails.
        has(out, "Cy connected to ", "No such server");
        lacks(out, "Cy connected to lobby");
    }

    @Test
    void infoStrikesThroughAnUnreachableHubVersionAndTabCompletion() throws IOException {
        run("join Ann *", "Ann: /bt addserver named hub1 " + backend());
        set("Hub.Join-Hubs", Arrays.asList("lobby", "named"));
        // Completion matches "LO" to both lobby names regardless of case; Bob lacks permission, so
        // his list is empty and prints as "tab: " followed directly by the newline.
        String out = run("Ann: /bt info", "Ann: /bt version", "tab Ann: /bt re", "tab Ann: /bt removeserver LO", "join Bob -", "tab Bob: /bt re");
        // lobby2's port accepts nothing, so it is listed struck through with &m.
        has(out, "[Ann] &aHubs (2): &elobby&e, &mlobby2", "[Ann] &aJoin Hubs (2): &elobby&e, named", "[Ann] &aMax Players: &e100",
                "[Ann] &e  - &r&aA BungeeCord network &7- &a1&7/&a100 online", "[Ann] &e  - &r&eWelcome! ",
                "[Ann] &aThis server is currently using BungeeTools &ev1.0&a by &eQuabeRo&a.",
                "[Ann] tab: reload, removeserver", "[Ann] tab: lobby, lobby2", "[Bob] tab: \n");
    }
}
