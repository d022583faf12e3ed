/*
 * Checks staff chat sent by /sc with text, by /sc alone as a toggle, and by a leading #. Also
 * checks /sct, which mutes both sending and receiving.
 */
package me.QuabeRo.BungeeTools;

import org.junit.jupiter.api.Test;

class StaffChatTest extends PluginTest {

    @Test
    void staffChatReachesStaffByCommandByToggleAndByPrefix() {
        String out = run("join Ann *", "join Bob -", "join Cy bungeetools.staffchat", "Ann: /sc hello team");
        has(out, "[Ann] &c[Staff] &7[&aLobby&7] &c[Admin] Ann&7: &fhello team", "[Cy] &c[Staff] &7[&aLobby&7] &c[Admin] Ann&7: &fhello team");
        lacks(out, "[Bob] &c[Staff]");
        // The $1 here and the C:\ $5 below check that dollar signs and backslashes reach staff as
        // typed.
        out = run("Cy: /sc", "Cy: toggled $1 words", "Cy: /sc", "Cy: public words");
        has(out, "[Cy] &aYour chat messages now go to staff chat.", "[Ann] &c[Staff] &7[&aLobby&7] Cy&7: &ftoggled $1 words",
                "[Cy] &aYour chat messages now go to public chat.", "[Bob] <Cy> public words");
        lacks(out, "<Cy> toggled");
        out = run("Cy: #prefixed C:\\ $5 words", "Bob: #not staff");
        // Bob holds no staff chat permission, so his #-prefixed line stays public and keeps the #.
        has(out, "[Ann] &c[Staff] &7[&aLobby&7] Cy&7: &fprefixed C:\\ $5 words", "[Ann] <Bob> #not staff");
        lacks(out, "<Cy> #prefixed");
    }

    @Test
    void sctMutesSendingAndReceiving() {
        String out = run("join Ann *", "join Cy bungeetools.staffchat", "Cy: /sct", "Ann: /sc unheard", "Cy: /sc blocked", "Cy: #blocked too");
        has(out, "[Cy] &aStaff chat muted.", "[Ann] &c[Staff] &7[&aLobby&7] &c[Admin] Ann&7: &funheard");
        // Cy has muted staff chat, so no staff line reaches Cy and neither of Cy's blocked
        // messages goes out.
        lacks(out, "[Cy] &c[Staff]", "blocked");
        has(run("Cy: /sc blocked"), "[Cy] &cYou have staff chat muted.");
        out = run("Cy: /sct", "Ann: /sc heard");
        has(out, "[Cy] &aStaff chat unmuted.", "[Cy] &c[Staff] &7[&aLobby&7] &c[Admin] Ann&7: &fheard");
    }
}
