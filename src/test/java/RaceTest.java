/*
 * Drives the dialog before a race and whole races through real frames and keys, then checks the
 * result mode, the change in cash and the saved record. race sets where the rival brakes and makes
 * the player's car brake once it reaches a chosen height. onStrip and rivalStrip give heights
 * relative to the game's own target values.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RaceTest {
    private static final Class<?>[] NONE = {};
    /**
     * Used as brakeFrom, START presses 5 at once and NEVER never does, because leftY is compared
     * with <=.
     */
    private static final int START = 9999, NEVER = -9999;

    private static String firstLine(int x, int y) throws Exception {
        // The nine characters that splitByWidth puts on a dialog's first line.
        return Phone.dialog(x, y).substring(0, 9);
    }

    /**
     * Runs the countdown and the race until its result. The rival starts braking at rivalTarget;
     * the player holds 5 once its car is at brakeFrom or above.
     */
    private static void race(int rivalTarget, int brakeFrom) throws Exception {
        Phone.set("rightTargetY", rivalTarget);
        // Twenty-seven frames of countdown bring the race to phase 1.
        Phone.frames(27);
        assertEquals(1, Phone.num("phase"));
        for (int i = 0; i < 400 && Phone.num("phase") == 1; i++) {
            // 5 is pressed but not released on any frame where leftState is 0 and the car is at or
            // above brakeFrom.
            if (Phone.num("leftState") == 0 && Phone.num("leftY") <= brakeFrom) {
                Phone.display.keyPressed(Phone.KEY_5);
                Phone.delivered();
            }
            Phone.frames(1);
        }
        // Released after the loop so the key does not carry into the next race.
        Phone.display.keyReleased(Phone.KEY_5);
        Phone.delivered();
        assertEquals(2, Phone.num("phase"));
    }

    // GameUtils.mode: 0 lost, 1 drawn, 2 won.
    private static int resultMode() throws Exception {
        return Phone.utils.getField("mode").getByte(null);
    }

    private static int onStrip() throws Exception {
        return Phone.num("leftTargetY") + 20;
    }

    private static int rivalStrip() throws Exception {
        return (Integer) Phone.call("rivalBrakeDistance", NONE) + 35;
    }

    @Test
    public void dialogPagesEachTextFromItsFirstLineThenRaceStarts() throws Exception {
        Phone.map(new byte[]{0, 14, 0, 0, 0, 0}, 0);
        ((boolean[]) Phone.get("raced"))[0] = false;
        Phone.press(Phone.FIRE);
        assertEquals(13, Phone.state());
        assertEquals(firstLine(0, 0), ((String[]) Phone.get("levelText"))[0]);
        // The first FIRE sets lastScreen to 4; the second loads text (0, 1) with lastScreen back
        // at 2.
        Phone.press(Phone.FIRE);
        assertEquals(4, Phone.num("lastScreen"));
        Phone.press(Phone.FIRE);
        assertEquals(firstLine(0, 1), ((String[]) Phone.get("levelText"))[0]);
        assertEquals(2, Phone.num("lastScreen"));
        Phone.pressUntil(1);
        Phone.frames(7);
        assertEquals(4, Phone.state());
    }

    @Test
    public void lockedRivalSaysSoAndSoftKeyReturnsToMap() throws Exception {
        Phone.start();
        ((boolean[]) Phone.get("levelCleared"))[0] = false;
        Phone.map(new byte[]{0, 14, 0, 0, 0, 0}, 1);
        // Five FIREs end in the dialog showing text 3 in two lines, since rival 0 is not cleared.
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals(13, Phone.state());
        assertArrayEquals(new String[]{firstLine(3, 0), Phone.dialog(3, 0).substring(9)}, (String[]) Phone.get("levelText"));
        assertEquals(2, Phone.num("lastScreen"));
        Phone.press(Phone.FIRE);
        assertEquals(13, Phone.state());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(5, Phone.state());
    }

    @Test
    public void raceWinAddsAndLossTakesCash() throws Exception {
        Phone.toRace(new byte[]{0, 2, 0, 0, 0, 0}, 0);
        race(2000, onStrip());
        assertEquals(2, resultMode());
        // A win with 2 cash gives 4; the record is saved once the map is reached.
        assertEquals(4, ((byte[]) Phone.get("loadedData"))[1]);
        Phone.frames(1);
        assertEquals(firstLine(0, 3), ((String[]) Phone.get("levelText"))[0]);
        Phone.pressUntil(5);
        assertEquals(4, Phone.stored("BrakeRacePlayer")[1]);

        Phone.toRace(new byte[]{0, 4, 1, 0, 0, 0}, 0);
        // With the rival's target from rivalStrip and the player braking at once, the race is lost
        // and cash drops from 4 to 3.
        race(rivalStrip(), START);
        assertEquals(0, resultMode());
        assertEquals(3, ((byte[]) Phone.get("loadedData"))[1]);
    }

    @Test
    public void crashEndsInDefeatOrLosesTheCar() throws Exception {
        Phone.toRace(new byte[]{0, 4, 0, 0, 0, 0}, 0);
        // Never braking ends in a crash. With 4 cash, the record resets to a fresh one and the
        // game returns to state 3.
        race(2000, NEVER);
        assertTrue((Boolean) Phone.get("crashed"));
        Phone.pressUntil(14);
        Phone.press(Phone.FIRE);
        assertEquals(3, Phone.state());
        assertArrayEquals(new byte[]{-1, 14, 0, 0, 0, 0}, Phone.stored("BrakeRacePlayer"));

        Phone.toRace(new byte[]{0, 12, 0, 0, 0, 0}, 0);
        race(2000, NEVER);
        // With 12 cash, a crash keeps the game on the map but takes the car, so the cursor sits on
        // the shop.
        Phone.pressUntil(5);
        assertEquals(3, Phone.num("selRow"));
        assertEquals(-1, Phone.stored("BrakeRacePlayer")[0]);
    }

    @Test
    public void winningToTheThresholdBeatsRivalZeroAndOpensRivalOne() throws Exception {
        Phone.toRace(new byte[]{0, 8, 3, 0, 0, 0}, 0);
        race(2000, onStrip());
        Phone.pressUntil(5);
        // A win from 8 cash with byte 2 at 3 gives 10 cash, byte 2 at 4 and byte 3 at 1, after
        // which rival 1 can be raced.
        assertArrayEquals(new byte[]{0, 10, 4, 1, 0, 0}, Phone.stored("BrakeRacePlayer"));
        Phone.toRace((byte[]) Phone.get("loadedData"), 1);
    }
}
