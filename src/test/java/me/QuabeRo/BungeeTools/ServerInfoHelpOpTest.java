/*
 * Checks /serverinfo, which answers from a task off the console thread, and /helpop with its
 * cooldown and the staff toggle for help requests.
 */
package me.QuabeRo.BungeeTools;

import org.junit.jupiter.api.Test;

class ServerInfoHelpOpTest extends PluginTest {

    @Test
    void serverInfoOnlineAndOffline() throws InterruptedException {
        run("join Ann *", "join Bob -", "Ann: /serverinfo lobby");
        // Waits for the Staff line, then checks everything printed since run.
        has(await("Staff ("), "[Ann] &eServer: &flobby &7(&aOnline&7)", "[Ann] &ePlayers (2): &fAnn, Bob", "[Ann] &eStaff (1): &fAnn");
        run("Ann: /serverinfo lobby2");
        // An empty player or staff list prints as [].
        has(await("Staff ("), "[Ann] &eServer: &flobby2 &7(&cOffline&7)", "[Ann] &ePlayers (0): &f[]", "[Ann] &eStaff (0): &f[]");
        run("Ann: /serverinfo nowhere");
        await("[Ann] &cThat server does not exist.");
        // A tab line without "NAME:" completes as the console.
        has(run("tab /serverinfo l"), "[console] tab: lobby, lobby2\n");
    }

    @Test
    void helpOpReachesStaffOnceACooldownAndNotWhenMuted() {
        String out = run("join Ann *", "join Bob bungeetools.helpop", "Bob: /helpop I need help", "Bob: /helpop again");
        has(out, "[Ann] &c[HelpOp] &7[&aLobby&7] Bob&7: &fI need help [click: /server lobby] [hover: &7Click to go to Bob's server]",
                "[Bob] &aYour request has been sent to staff.", "seconds to report someone again.");
        lacks(out, "&fagain");
        out = run("Ann: /helpoptoggle", "join Cy bungeetools.helpop", "Cy: /helpop anyone?");
        // Ann was the only staff member, so once she stops receiving help requests, Cy's request
        // finds nobody.
        has(out, "[Ann] &aYou no longer receive help requests.", "[Cy] &cNo staff member is online to receive your request.");
        lacks(out, "[Ann] &c[HelpOp]", "[Cy] &aYour request has been sent");
        has(run("Ann: /helpoptoggle"), "[Ann] &aYou receive help requests again.");
    }
}
