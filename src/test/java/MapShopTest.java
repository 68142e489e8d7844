/*
 * Drives the new-game and continue paths, the map and the shop through real key presses, then
 * checks the state, the player record in memory and what reached the record stores.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MapShopTest {

    @Test
    public void newGameSavesDifficultyAndAFreshRecord() throws Exception {
        Phone.menu();
        Phone.set("menuIndex", 0);
        Phone.press(Phone.FIRE);
        assertEquals(6, Phone.state());
        // DOWN moves the level cursor to 1 and the left soft key chooses it, so settings byte 1
        // becomes 1 and the map opens on the shop.
        Phone.press(Phone.DOWN, Phone.SOFT_LEFT);
        assertEquals(5, Phone.state());
        assertEquals(3, Phone.num("selRow"));
        assertEquals(1, Phone.stored("BrakeRaceSettings")[1]);
        assertArrayEquals(new byte[]{-1, 14, 0, 0, 0, 0}, (byte[]) Phone.get("loadedData"));
        assertArrayEquals(new byte[]{-1, 14, 0, 0, 0, 0}, Phone.stored("BrakeRacePlayer"));
    }

    @Test
    public void continueLoadsTheSavedRecordOrStays() throws Exception {
        Phone.menu();
        try {
            // With no stored record, Continue leaves the menu in state 3.
            RecordStore.deleteRecordStore("BrakeRacePlayer");
        } catch (Exception nothingSaved) {
        }
        Phone.set("menuIndex", 1);
        Phone.press(Phone.FIRE);
        assertEquals(3, Phone.state());

        // A stored record with car 2 opens the map on rival 0 with 37 cash.
        Phone.call("accessRecordStore", new Class<?>[]{boolean.class, byte[].class, String.class}, false, new byte[]{2, 37, 1, 0, 0, 0}, "BrakeRacePlayer");
        Phone.press(Phone.FIRE);
        assertEquals(5, Phone.state());
        assertEquals(0, Phone.num("selRow"));
        assertEquals(37, ((byte[]) Phone.get("loadedData"))[1]);
    }

    @Test
    public void mapMovesToRivalsAndShopAndGoesBack() throws Exception {
        Phone.map(new byte[]{-1, 14, 0, 0, 0, 0}, 3);
        // From the shop (row 3), RIGHT wraps to rival 0.
        Phone.press(Phone.RIGHT);
        assertEquals(0, Phone.num("selRow"));
        Phone.press(Phone.FIRE);
        assertEquals(5, Phone.state());
        assertEquals(Phone.dialog(3, 1), Phone.get("message"));
        // The first key only dismisses the message, so the cursor stays on 0.
        Phone.press(Phone.UP);
        assertNull(Phone.get("message"));
        assertEquals(0, Phone.num("selRow"));
        // LEFT wraps back to the shop and FIRE enters it; digit 0 then leaves.
        Phone.press(Phone.LEFT, Phone.FIRE);
        assertEquals(8, Phone.state());
        Phone.press(Phone.KEY_0);
        assertEquals(5, Phone.state());

        Phone.set("loadedData", new byte[]{0, 21, 0, 0, 0, 0});
        // Leaving the map saves the record that was set just before.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(3, Phone.state());
        assertEquals(21, Phone.stored("BrakeRacePlayer")[1]);
    }

    @Test
    public void shopBuysOnlyWithEnoughCash() throws Exception {
        Phone.map(new byte[]{-1, 14, 0, 0, 0, 0}, 3);
        Phone.press(Phone.FIRE);
        assertEquals(8, Phone.state());
        assertEquals(Phone.dialog(4, 0), Phone.get("message"));
        // With 14 cash, car 1 at 16 is refused, while car 0 at 10 is bought, leaving 4, and is
        // saved.
        Phone.press(Phone.RIGHT, Phone.KEY_5);
        assertEquals(Phone.dialog(4, 2), Phone.get("message"));
        assertArrayEquals(new byte[]{-1, 14, 0, 0, 0, 0}, (byte[]) Phone.get("loadedData"));
        Phone.press(Phone.LEFT, Phone.KEY_5);
        assertEquals(Phone.dialog(4, 1), Phone.get("message"));
        assertArrayEquals(new byte[]{0, 4, 0, 0, 0, 0}, (byte[]) Phone.get("loadedData"));
        assertArrayEquals(new byte[]{0, 4, 0, 0, 0, 0}, Phone.stored("BrakeRacePlayer"));
    }
}
