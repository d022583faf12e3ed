/*
 * Checks the plugin config at start. The defaults are copied on first start, and a restart
 * rewrites Config-Version while keeping user values. Disabled commands either answer with the
 * disabled message or, with Disable-Commands-On-Start, are never registered.
 */
package me.QuabeRo.BungeeTools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;

import net.md_5.bungee.config.Configuration;

import org.junit.jupiter.api.Test;

class StartTest extends PluginTest {

    @Test
    void firstStartCopiesTheDefaultConfigAndLaterStartsStampItsVersion() throws IOException {
        Configuration config = load(pluginConfig());
        assertEquals("&cThis command is disabled.", config.getString("Disabled.Disabled-Message"));
        config.set("Config-Version", 1);
        config.set("Max-Players", 7);
        save(config);
        restart();
        config = load(pluginConfig());
        // The old version 1 is replaced by 9, and the edited Max-Players 7 survives the restart.
        assertEquals(9, config.getInt("Config-Version"));
        assertEquals(7, config.getInt("Max-Players"));
    }

    @Test
    void aDisabledCommandAnswersTheDisabledMessageAndIsLeftOutOnStart() throws IOException {
        set("Disabled.Disabled-Commands.Ping", true);
        has(run("join Ann *", "Ann: /ping"), "[Ann] &cThis command is disabled.");
        set("Disabled.Disable-Commands-On-Start", true);
        restart();
        has(OUTPUT.toString(), "The 'Ping' command has been disabled.", "The 'Report' command has been enabled.");
        String out = run("join Ann *", "Ann: /ping", "Ann: /report");
        // Ping is not registered, so StandInProxy logs the command as going on to the backend,
        // lobby.
        has(out, "Ann's command goes to lobby: /ping", "Usage: /report <player> <reason>");
        lacks(out, "This command is disabled.");
    }
}
