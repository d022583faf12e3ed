/*
 * Checks private messages, replies, social spy and the message toggle, with players joined through
 * StandInProxy holding the permissions in CHATTER.
 */
package me.QuabeRo.BungeeTools;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class MessageTest extends PluginTest {
    /**
     * The nodes are comma-separated because the join line splits its permission word on commas.
     */
    static final String CHATTER = "bungeetools.message,bungeetools.message.reply,bungeetools.message.toggle";

    @Test
    void messageReplyAndSocialSpyCopies() {
        // The $1 checks that message text passes through as written; after Ann quits and rejoins,
        // Bob's /r still reaches her by name.
        String out = run("join Ann *", "join Bob " + CHATTER, "join Cy bungeetools.message.socialspy," + CHATTER,
                "Cy: /r", "Cy: /socialspy", "Ann: /msg Bob hi $1 there", "Bob: /r back at you", "Bob: /r", "quit Ann", "join Ann *", "Bob: /r back again");
        has(out, "[Cy] &cYou have nobody to reply to.", "[Cy] &aSocial spy turned on.",
                "[Ann] &7[me -> Bob&7] &fhi $1 there", "[Bob] &7[&c[Admin] Ann&7 -> me] &fhi $1 there",
                "[Cy] &8[Spy] Ann (&aLobby&8) -> Bob (&aLobby&8): hi $1 there",
                "[Bob] &7[me -> &c[Admin] Ann&7] &fback at you", "[Ann] &7[Bob&7 -> me] &fback at you",
                "[Cy] &8[Spy] Bob (&aLobby&8) -> Ann (&aLobby&8): back at you", "[Bob] &7You last messaged &c[Admin] Ann&7.", "[Ann] &7[Bob&7 -> me] &fback again");
        out = run("Cy: /socialspy", "Ann: /msg Bob unseen");
        has(out, "[Cy] &aSocial spy turned off.");
        lacks(out, "[Cy] &8[Spy]");
    }

    @Test
    void refusalsForSelfToggledOffAndAcrossServers() throws IOException {
        // After /messagetoggle, Bob can neither receive from Cy nor send to him, yet Ann, who
        // holds every permission, still reaches him.
        String out = run("join Ann *", "join Bob " + CHATTER, "join Cy " + CHATTER, "Bob: /msg Bob me", "Bob: /msg Zed hi",
                "Bob: /messagetoggle", "Cy: /msg Bob hi", "Bob: /msg Cy hi", "Ann: /msg Bob bypass", "Bob: /msgtoggle", "Cy: /msg Bob again");
        has(out, "[Bob] &cYou cannot message yourself.", "[Bob] &cZed is not online.", "[Bob] &aPrivate messages turned off.",
                "[Cy] &cBob has private messages turned off.", "[Bob] &cYou have private messages turned off.",
                "[Bob] &7[&c[Admin] Ann&7 -> me] &fbypass", "[Bob] &aPrivate messages turned on.", "[Bob] &7[Cy&7 -> me] &fagain");
        set("Message.Global-Message", false);
        out = run("switch Bob survival", "Cy: /msg Bob far", "Bob: /r far", "tab Cy: /msg ");
        // With Global-Message off, Bob on survival and Cy on lobby are refused in both directions,
        // and Cy's completion offers only the lobby players Ann and Cy.
        has(out, "[Cy] &cBob is on another server.", "[Bob] &cCy is on another server.", "[Cy] tab: Ann, Cy\n");
        lacks(out, "&ffar");
    }
}
