/*
 * Checks splash and title timing, the main menu's fee image and item order, help paging, the
 * stored sound setting across a restart, and that exit saves the player and ends the MIDlet.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

    @Test
    public void splashTitleThenMenuWithFee() throws Exception {
        Phone.start();
        Phone.setState(11);
        // Twenty paints keep the splash; the 21st moves to the title, and any key then moves to
        // the menu.
        Phone.frames(20);
        assertEquals(11, Phone.state());
        Phone.frames(1);
        assertEquals(12, Phone.state());
        Phone.press(Phone.DOWN);
        assertEquals(3, Phone.state());
        Image frame = Image.createImage(128, 160);
        Phone.display.paint(frame.getGraphics());
        int[] fee = new int[1], shown = new int[1];
        Image.createImage("/fee.png").getRGB(fee, 0, 1, 0, 0, 1, 1);
        // The painted frame's bottom-left pixel must match the fee image's top-left pixel.
        frame.getRGB(shown, 0, 1, 0, 159, 1, 1);
        assertEquals(fee[0], shown[0]);
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4}, (byte[]) Phone.get("menuOrder"));
    }

    @Test
    public void helpPagesTurnAndGoBack() throws Exception {
        Phone.menu();
        // Three DOWNs reach position 3, the help entry.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        String[][] pages = (String[][]) Phone.get("helpTexts");
        assertEquals(4, pages.length);
        assertEquals("故事", pages[0][0]);
        assertEquals("关于", pages[3][0]);
        assertEquals(0, Phone.num("helpPage"));
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.num("helpPage"));
        // UP twice from page 1 wraps past page 0 to the last page, 3.
        Phone.press(Phone.UP, Phone.UP);
        assertEquals(3, Phone.num("helpPage"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(-1, Phone.num("helpPage"));
        assertEquals(3, Phone.state());
    }

    @Test
    public void soundSettingIsKeptAcrossRestart() throws Exception {
        Phone.menu();
        Phone.set("menuIndex", 0);
        // From position 0, two DOWNs reach the options entry.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(7, Phone.state());
        byte before = ((byte[]) Phone.get("savedData"))[0];
        Phone.press(Phone.FIRE);
        assertEquals(1 - before, ((byte[]) Phone.get("savedData"))[0]);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(3, Phone.state());

        // The rebuilt screen reads the settings store again, so the toggled value must have been
        // saved when leaving.
        Phone.restart();
        assertEquals(1 - before, ((byte[]) Phone.get("savedData"))[0]);
    }

    @Test
    public void exitSavesThePlayerAndEnds() throws Exception {
        Phone.menu();
        byte[] record = {2, 33, 1, 0, 0, 0};
        Phone.set("loadedData", record);
        Phone.set("menuIndex", 4);
        // Only a press is sent, followed by one frame, because the MIDlet ends on this choice.
        Phone.display.keyPressed(Phone.FIRE);
        Phone.delivered();
        Phone.frames(1);
        assertArrayEquals(record, Phone.stored("BrakeRacePlayer"));
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
        // Cleared so that the next test's start launches a fresh MIDlet.
        Phone.midlet = null;
    }
}
