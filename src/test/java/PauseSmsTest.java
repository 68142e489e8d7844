/*
 * Checks that pausing freezes the race and resuming moves it on, and that a failed text message
 * returns to the shop with cash unchanged.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseSmsTest {

    @Test
    public void pauseStopsTheRaceThenResumesOrSavesAndLeaves() throws Exception {
        Phone.toRace(new byte[]{0, 14, 0, 0, 0, 0}, 0);
        Phone.frames(40);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(9, Phone.state());
        int y = Phone.num("leftY");
        Phone.frames(10);
        assertEquals(y, Phone.num("leftY"));
        Phone.press(Phone.FIRE);
        assertEquals(4, Phone.state());
        // A smaller leftY shows the player's car moved on after resuming.
        assertTrue(Phone.num("leftY") < y);

        ((byte[]) Phone.get("loadedData"))[1] = 15;
        // The first soft key pauses again; the second saves and leaves.
        Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        assertEquals(3, Phone.state());
        assertEquals(15, Phone.stored("BrakeRacePlayer")[1]);
    }

    @Test
    public void textMessageOfferFailsHereAndLeavesCashAsItWas() throws Exception {
        Phone.map(new byte[]{-1, 4, 0, 0, 0, 0}, 3);
        // With 4 cash, car 0 costs too much, which enables the left soft key to the offer.
        Phone.press(Phone.FIRE, Phone.KEY_5, Phone.SOFT_LEFT);
        assertEquals(15, Phone.state());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(8, Phone.state());
        Phone.press(Phone.SOFT_LEFT, Phone.FIRE);
        // Sending runs on its own thread, so this waits up to one second for it to leave state 15.
        for (int i = 0; i < 50 && Phone.state() == 15; i++) {
            Thread.sleep(20);
        }
        assertEquals(8, Phone.state());
        assertEquals("短信发送失败", Phone.get("message"));
        assertArrayEquals(new byte[]{-1, 4, 0, 0, 0, 0}, (byte[]) Phone.get("loadedData"));
    }
}
