/*
 * Checks the plugin's event handling through StandInProxy. It covers login refusals for
 * maintenance and for a full network, the hubs where joins and kick redirects land, the
 * server-list ping, staff stored at join, staff notices, and the countdown. Tests change the
 * plugin config with set(), which saves the file and runs /bungeetools reload. Each phase of a
 * test therefore reads the config left by the phase before it.
 */
package me.QuabeRo.BungeeTools;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class EventsTest extends PluginTest {

    @Test
    void maintenanceAndFullProxyKickAtLoginUnlessBypassed() throws IOException {
        set("Maintenance.Maintenance", true);
        has(run("join Bob -", "join Ann bungeetools.maintenance.bypass"), "[Bob] disconnected: &cThe network is under maintenance.\n&7Please come back later.",
                "Ann connected to lobby");
        set("Maintenance.Maintenance", false, "Max-Players", 2);
        // Ann is still online from the first phase, so with Max-Players 2, Bob makes the count 2
        // and Cy is refused; Dee gets in through the fullbypass node.
        String out = run("join Bob -", "join Cy -", "join Dee bungeetools.fullbypass");
        has(out, "Bob connected to lobby", "[Cy] disconnected: &cThe network is full.\n&7Please try again later.", "Dee connected to lobby");
        lacks(out, "Cy connected");
    }

    @Test
    void joinHubsKickRedirectAndNoHubLeft() throws IOException {
        // stalled() returns a port whose accept queue is full, so a connect to "stuck" hangs
        // instead of failing; the test uses it last.
        run("join Eve *", "Eve: /bt addserver stuck 127.0.0.1 " + stalled());
        set("Hub.Join-Hubs", Arrays.asList("lobby2", "survival"));
        // lobby2 refuses TCP, so Ann lands on the next join hub, survival.
        has(run("join Ann -"), "Ann connected to survival");
        set("Hub.Join-Hubs", Collections.emptyList(), "Hub.Hubs", Arrays.asList("lobby2", "survival"));
        // The trailing newline ends the match at the server name; the kick redirect sends Bob from
        // lobby back to the only reachable hub.
        has(run("join Bob -", "switch Bob lobby", "kick Bob"), "Bob connected to survival\n", "Bob connected to lobby", "Bob connected to survival\n");
        set("Hub.Hubs", Arrays.asList("lobby2"));
        String out = run("kick Bob", "join Cy -");
        // The only hub left is the unreachable lobby2, so both the kick redirect and a fresh join
        // end in disconnection.
        has(out, "[Bob] disconnected: &cNo hub is available right now.", "[Cy] disconnected: &cNo hub is available right now.");
        lacks(out, "Cy connected");
        set("Hub.Join-Hubs", Arrays.asList("stuck"));
        // The join must finish within 5 seconds, so the plugin has to give up on the hanging hub
        // by itself and disconnect Dee.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> has(run("join Dee -"), "[Dee] disconnected: &cNo hub is available right now."));
    }

    @Test
    void pingShowsMotdHoverVersionAndMaxPlayers() throws IOException {
        String out = run("join Ann *", "ping");
        has(out, "motd: &aA BungeeCord network &7- &a1&7/&a100 online", "motd: &eWelcome! ", "version: &a1&7/&a100 online (protocol 772)",
                "players: 1/100", "hover: &aWelcome to the network", "hover: &7Lobby: &a1 &7players", "favicon: none");
        // The number after ping is the client's protocol; 47 counts as too old, and the answer
        // carries protocol -1.
        has(run("ping 47"), "motd: &cYour client is too old.", "version: &cPlease use a newer version (protocol -1)");
        set("Disabled.Disabled-Features.Max-Players", true, "Always-Show-Version-Message", true);
        // With the Max-Players feature disabled, the maximum comes from the listener's
        // max_players, which is 500 in PluginTest's config.yml.
        has(run("ping"), "players: 1/500", "(protocol -1)");
        set("Maintenance.Maintenance", true);
        has(run("ping"), "motd: &cThe network is under maintenance.", "motd: &7Back soon. ", "version: &4Maintenance (protocol -1)",
                "players: 0/0", "hover: &cMaintenance");
    }

    @Test
    void storedStaffAreThePlayersSeenWithEachPermissionUntilTheyLeave() throws IOException {
        set("Store-Staff-On-Join", true);
        String out = run("join Ann *", "join Cy bungeetools.staffchat,bungeetools.report.receive,bungeetools.maintenance.notify,bungeetools.staff",
                "join Bob bungeetools.report", "Ann: /sc stored", "Bob: /report Ann stored", "maintenance on", "Ann: /staff");
        has(out, "[Cy] &c[Staff] &7[&aLobby&7] &c[Admin] Ann&7: &fstored", "[Ann] &c[Report] Bob", "[Cy] &c[Report] Bob",
                "[Ann] &e&cConsole &eturned maintenance mode on.", "[Cy] &e&cConsole &eturned maintenance mode on.", "[Ann] &aOnline staff (2):");
        // Bob holds only the report node, so he gets no staff chat; Cy lacks
        // bungeetools.staffmessages, so no join notice reaches Cy.
        lacks(out, "[Bob] &c[Staff]", "[Cy] &b[Staff]");
        out = run("quit Ann", "maintenance off");
        has(out, "[Cy] &e&cConsole &eturned maintenance mode off.");
        // Once Ann has quit, the maintenance notice goes only to Cy.
        lacks(out, "[Ann] &e");
    }

    @Test
    void staffJoinSwitchAndLeaveNotices() {
        String out = run("join Cy bungeetools.staffmessages", "join Bob -", "join Ann *", "switch Ann survival", "switch Bob survival", "quit Ann");
        has(out, "[Cy] &b[Staff] &c[Admin] Ann &7joined &aLobby&7.", "[Cy] &b[Staff] &c[Admin] Ann &7moved from &aLobby &7to survival&7.",
                "[Cy] &b[Staff] &c[Admin] Ann &7left from survival&7.");
        // Bob is not staff, so his moves raise no notice, and he lacks bungeetools.staffmessages,
        // so he sees none.
        lacks(out, "[Cy] &b[Staff] Bob", "[Bob] &b[Staff]");
    }

    @Test
    void countdownFillsTheMotdAndTogglesMaintenanceWhenItEnds() throws IOException, InterruptedException {
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yy/MM/dd HH:mm:ss");
        set("Countdown.Countdown-Date", LocalDateTime.now().plusDays(1).plusHours(1).format(format));
        Thread.sleep(1500);
        // The date format drops fractions of a second and 1.5 s pass before the ping, so just
        // under 25 hours remain: 01d 00h 59m.
        has(run("ping"), "motd: &eWelcome! &6Opening in 01d 00h 59m ");
        set("Countdown.Countdown-Date", LocalDateTime.now().plusSeconds(2).format(format), "Countdown.Maintenance-Toggle-On-Finish", true);
        // Polls up to 50 times at 100 ms, five seconds in all, for the plugin to save Maintenance
        // as true after the 2-second countdown ends.
        for (int tries = 0; tries < 50 && !load(pluginConfig()).getBoolean("Maintenance.Maintenance"); tries++) {
            Thread.sleep(100);
        }
        assertTrue(load(pluginConfig()).getBoolean("Maintenance.Maintenance"));
        has(run("ping"), "motd: &cThe network is under maintenance.");
    }
}
