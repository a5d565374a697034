import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 9: in play the player moves by the touch pad and by keys; the first stage's zone opens a
 * dialog that holds the player until it is paged with fire, then a quick-time step that a key
 * answers; fire attacks; death leads to 15.
 */
public class GameplayTest {
    @Test
    public void playerMovesReadsTheDialogAttacksAndDies() {
        Host.toPlay();
        final PlayerCharacter player = Unit.player;
        int x = player.posX;
        // the pad's centre is at (105, 365); dragged to its left edge
        Host.drag(105, 365, 40, 365, 500);
        assertTrue("the pad moves", player.posX < x);
        x = player.posX;
        Host.hold(Host.RIGHT, 2500);
        assertTrue("the right key moves", player.posX > x);
        Host.waitFor("the zone's dialog", new Host.Check() {
            public boolean holds() {
                return Game.activeDialog != null;
            }
        }, 5000);
        // the dialog reveals its line through a clip of its own; paged on, the next line opens
        // the lower box and dims the screen through clips of their own too; each gives the screen
        // its clip back, which never starts off the screen
        for (int t = 0; t < 40; t++) {
            if (t == 20) {
                Host.key(Host.FIRE);
            }
            assertTrue("the screen's clip", Game.screenGraphics.getClipX() >= 0 && Game.screenGraphics.getClipY() >= 0);
            Host.pause(25);
        }
        Host.readDialog();
        // then the cinematic's quick-time step: fire, pressed while its prompt (113) shows over the
        // player, answers it and adds 500 or 300 (first or second half of the window) for the results
        Host.waitFor("the quick-time prompt", new Host.Check() {
            public boolean holds() {
                return player.overlay != null && player.overlay.getAnimation() == 113;
            }
        }, 5000);
        Host.key(Host.FIRE);
        Host.waitFor("the answer", new Host.Check() {
            public boolean holds() {
                return GameSaveData.reactionBonus == 500 || GameSaveData.reactionBonus == 300;
            }
        }, 3000);
        Host.waitFor("the cinematic's end", new Host.Check() {
            public boolean holds() {
                return Game.activeMessage == null;
            }
        }, 5000);
        Host.hold(Host.LEFT, 300);
        Host.waitFor("the player to stand", new Host.Check() {
            public boolean holds() {
                return player.state == 0;
            }
        }, 5000);
        boolean attacked = false;
        for (int i = 0; i < 5 && !attacked; i++) {
            Host.display().keyPressed(Host.FIRE);
            Host.pause(60);
            Host.display().keyReleased(Host.FIRE);
            for (int t = 0; t < 50 && !attacked; t++) {
                attacked = player.state == 32;
                Host.pause(10);
            }
        }
        assertTrue("fire attacks", attacked);
        // a finger kept on the second button (675, 230) is one press of its key, not one a frame
        Host.display().pointerPressed(480 - 290, 735);
        Host.pause(400);
        int pressed = 0;
        for (int t = 0; t < 100; t++) {
            pressed += (Game.framePressedKeys & 1) != 0 ? 1 : 0;
            Host.pause(10);
        }
        Host.display().pointerReleased(480 - 290, 735);
        assertEquals("held, not pressed again", 0, pressed);
        Host.die();
    }
}
