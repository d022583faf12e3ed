/*
 * Checks /report. Cy, who holds bungeetools.report.receive, and Ann, who holds every permission,
 * receive the report with a click to the target's server. Self reports, offline targets and a
 * second report inside the cooldown are refused.
 */
package me.QuabeRo.BungeeTools;

import org.junit.jupiter.api.Test;

class ReportTest extends PluginTest {

    @Test
    void staffReceiveAReportWithHoverAndClick() {
        String out = run("join Ann *", "join Bob bungeetools.report", "join Cy bungeetools.report.receive", "switch Bob survival", "Bob: /report Ann flying around");
        has(out, "[Cy] &c[Report] Bob &7(survival&7) reported &c[Admin] Ann &7(&aLobby&7): &fflying around [click: /server lobby] [hover: &7Click to go to Ann's server]",
                "[Ann] &c[Report] Bob", "[Bob] &aYour report has been sent to staff.");
        lacks(out, "[Bob] &c[Report]");
    }

    @Test
    void cooldownSelfReportAndOfflineTargetAreRefused() {
        String out = run("join Ann *", "join Bob bungeetools.report", "Bob: /report Bob me", "Bob: /report Zed cheats", "Bob: /report Ann one", "Bob: /report Ann two");
        has(out, "[Bob] &cYou cannot report yourself.", "[Bob] &cZed is not online.", "seconds to do that again.", "&fone");
        lacks(out, "&ftwo");
    }
}
