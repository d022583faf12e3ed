/*
 * Checks the player commands /ping, /staff, /hub, /alert, /dc and /maintenance. Each test joins
 * players with "*" for every permission, "-" for none, or a list of nodes. Commands answered from
 * a task off the console thread are read with await, not from run's return.
 */
package me.QuabeRo.BungeeTools;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class PlayerCommandsTest extends PluginTest {

    @Test
    void pingOfSelfAndOfAnother() {
        // The fourth join word sets the player's ping in ms; Bob has no permission, so his own
        // /ping is refused.
        String out = run("join Ann * 42", "join Bob - 7", "Ann: /ping", "Ann: /ping Bob", "Ann: /ping Zed", "Bob: /ping");
        has(out, "[Ann] &7Your ping is &a42 ms&7.", "'s ping is &a7 ms&7.", "[Ann] &cZed is not online.",
                "[Bob] &cYou do not have permission to do that.");
    }

    @Test
    void staffListAsListAndPerServer() throws IOException {
        String out = run("join Ann *", "join Bob -", "join Cy bungeetools.staff", "switch Cy survival", "Bob: /staff", "Ann: /staff");
        // Ann holds every permission and Cy holds bungeetools.staff, so both are listed and Bob is
        // not.
        has(out, "[Bob] &cYou do not have permission to do that.", "[Ann] &aOnline staff (2):", "[Ann] &c[Admin] Ann &7(lobby), Cy &7(survival)");
        set("Online-Staff.List-Type", "PerServer");
        out = run("Ann: /staff");
        has(out, "[Ann] &aOnline staff (2):", "[Ann] &aLobby&e:", "[Ann] &7 - &c[Admin] Ann", "[Ann] &esurvival&e:", "[Ann] &7 - Cy");
        // The %staff% placeholder must be replaced, never printed as is.
        lacks(out, "%staff%");
    }

    @Test
    void hubByNameAndToARandomReachableHub() throws IOException, InterruptedException {
        run("join Ann *", "Ann: /hub");
        await("[Ann] &cYou are already on a hub.");
        run("switch Ann survival", "Ann: /hub lobby2");
        has(await("Ann connected to lobby2"), "Ann connected to lobby2");
        run("switch Ann survival", "Ann: /hub");
        // The newline keeps "lobby2" from matching.
        has(await("Ann connected to lobby"), "Ann connected to lobby\n");
        run("Ann: /bt addserver named hub1 " + backend());
        set("Hub.Hubs", Arrays.asList("named"));
        run("switch Ann survival", "Ann: /hub");
        await("Ann connected to named");
        set("Hub.Hubs", Arrays.asList("lobby2"));
        run("switch Ann survival", "Ann: /hub");
        // The only hub is lobby2, which refuses TCP, so Ann must not be moved to any lobby.
        lacks(await("No hub is available right now."), "Ann connected to lobby");
    }

    @Test
    void alertFromAPlayerAndTheConsole() {
        String out = run("join Ann *", "join Bob -", "Ann: /alert hi $1 all", "alert from console", "Bob: /alert nope");
        has(out, "[Bob] &4[Alert] &c[Admin] Ann&7: &fhi $1 all ", "[Ann] &4[Alert] &7&cConsole&7: &ffrom console ", "[Bob] &cYou do not have permission to do that.");
        lacks(out, "nope");
    }

    @Test
    void disconnectWithTheDefaultMessageAndWithAReason() throws IOException {
        // The console's "disconnect" line carries a reason, which replaces the default message.
        String out = run("join Ann *", "join Bob -", "join Cy -", "Ann: /dc Bob", "disconnect Cy too &lloud", "Ann: /dc Zed", "join Dee -", "Dee: /dc Ann");
        has(out, "[Bob] disconnected: &cYou were disconnected by &c[Admin] Ann&c.", "[Ann] &aBob &awas disconnected.",
                "[Cy] disconnected: too &lloud", "Cy was disconnected.", "[Ann] &cZed is not online.", "[Dee] &cYou do not have permission to do that.");
        lacks(out, "[Ann] disconnected");
        set("Server-Specific-Tab", true);
        // With Server-Specific-Tab on, Ann's completion lists only players on lobby; Bob and Cy
        // are gone and Eve is on survival, which leaves Ann and Dee.
        has(run("join Eve -", "switch Eve survival", "tab Ann: /dc "), "[Ann] tab: Ann, Dee\n");
    }

    @Test
    void maintenanceIsSavedAndToldToNotifiedStaff() throws IOException {
        // The second /maintenance on is refused; Bob lacks the notify node and hears nothing.
        String out = run("join Ann *", "join Cy bungeetools.maintenance.notify", "join Bob -", "Ann: /maintenance on", "Ann: /maintenance on");
        has(out, "[Cy] &eAnn &eturned maintenance mode on.", "[Ann] &cMaintenance mode is already on.");
        lacks(out, "[Bob] &eAnn");
        // The mode is written to the plugin's config file, not only held in memory.
        assertTrue(load(pluginConfig()).getBoolean("Maintenance.Maintenance"));
        has(run("maintenance off"), "[Cy] &e&cConsole &eturned maintenance mode off.");
        assertFalse(load(pluginConfig()).getBoolean("Maintenance.Maintenance"));
        has(run("Bob: /maintenance on"), "[Bob] &cYou do not have permission to do that.");
    }
}
