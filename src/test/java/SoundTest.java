import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 18: the title's music and the menus' effects on channel 0, obeying the options' switches. */
public class SoundTest {
    @Test
    public void musicAndEffectsFollowTheSwitches() {
        Host.toMenu();
        assertEquals("the title's music goes on in the menu", 18, Entity.getActiveId(0));
        Player music = ((Player[]) Host.get(Entity.class, "players"))[0];
        assertEquals("through the host's player", Player.STARTED, music.getState());
        Host.keys(Host.RIGHT, Host.FIRE);
        Host.waitState(6, 5000);
        Host.tap(285, 213);
        assertEquals("music off stops it", -1, Entity.getActiveId(0));
        assertEquals(Player.CLOSED, music.getState());
        Host.key(Host.RIGHT_SOFT);
        Host.waitState(5, 5000);
        assertEquals("the menu's effect", 33, Entity.getActiveId(0));
        Host.keys(Host.RIGHT, Host.FIRE);
        Host.waitState(6, 5000);
        Host.tap(285, 308);
        Host.key(Host.RIGHT_SOFT);
        Host.waitState(5, 5000);
        // with no audio device here the last effect never ends: end it, then no new one starts
        Entity.cancelSlot(0);
        Host.keys(Host.RIGHT, Host.FIRE);
        Host.waitState(6, 5000);
        assertEquals("sound off", -1, Entity.getActiveId(0));
    }
}
