/*
 * Runs the game's menus, map, shop, text-message offer and pause screen on one canvas, whose state
 * byte records which screen is current. A thread repaints about every 80 ms. Each paint method
 * reads the keys latched since the last frame, may change the state, and then draws. setState
 * resets the frame counter and loads the map's images when state 5 is entered. Settings live in
 * GameUtils.savedData and the player record in GameUtils.loadedData, and each is written to its
 * own record store.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public abstract class GameScreen extends Canvas implements Runnable {
    private static final String SETTINGS_STORE = "BrakeRaceSettings";
    private static final String PLAYER_STORE = "BrakeRacePlayer";
    private static final String SMS_ADDRESS = "sms://+0000";
    // Car prices in thousands, indexed like loadedData[0].
    private static final int[] CAR_PRICES = {10, 16, 24, 36, 50};
    private static final int HCENTER_TOP = Graphics.HCENTER | Graphics.TOP;

    private GameMIDlet midlet;
    private Thread thread = null;
    private Player player = null;
    /**
     * Set only through setState, so frames always restarts at zero on a change of screen.
     */
    private byte state;
    /**
     * Counts paints since the last setState; paintSplash uses it as its timer.
     */
    private int frames;
    /**
     * Bit set of the keys down now, built by keyBits: keyPressed sets bits and keyReleased clears
     * them.
     */
    private int keyHeld;
    private int menuIndex = 0;
    /**
     * Holds -1 while the menu list shows; otherwise it is the help page being read.
     */
    private int helpPage = -1;
    /**
     * Shared by the level list and the shop, and each sets it to 0 before opening.
     */
    private int cursor;
    /**
     * Text for the box drawn on the map and in the shop; sendMessage also sets it, from its own
     * thread.
     */
    private String message = null;
    /**
     * True while sendMessage runs on its own thread; during that time the prompt ignores keys.
     */
    private boolean sending = false;
    private Image splashImage;
    private Image titleImage;
    private Image menuImage;
    private Image[] carImages = new Image[5];

    Font font;
    Image feeImage;
    /**
     * Keys pressed since they were last consumed: consumeKey clears one bit and clearKeys clears
     * them all.
     */
    int keyLatched;
    byte loadStep = 0;
    boolean raceLoaded = false;
    boolean ready = false;
    boolean crashed = false;
    int leftScore;
    int rightScore;
    byte selRow = 0;
    /**
     * Per rival: when true, paintLevelMenu shows dialog text 5 instead of the rival's own text.
     */
    boolean[] raced = new boolean[3];
    int lastScreen = 2;
    String[] levelText;
    boolean textDone;
    int levelIdx;
    Image[] bossImages = new Image[3];
    Image selectBg;
    Image shopImage;
    AnimatedSprite mapSprite;
    AnimatedSprite cursorSprite;
    // Map places of rivals 0..2 and the shop.
    int[][] buttonPos = {{20, 24}, {92, 24}, {20, 76}, {92, 72}};

    public GameScreen(GameMIDlet midlet) {
        this.midlet = midlet;
        // When no settings record exists, both settings start at zero.
        GameUtils.savedData = GameUtils.accessRecordStore(true, null, SETTINGS_STORE);
        if (GameUtils.savedData == null) {
            GameUtils.savedData = new byte[]{0, 0};
        }
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        feeImage = GameUtils.loadImage("/fee.png");
        splashImage = GameUtils.loadImage("/splash.png");
        titleImage = GameUtils.loadImage("/title.png");
        menuImage = GameUtils.loadImage("/menu.png");
        for (int i = 0; i < carImages.length; i++) {
            carImages[i] = GameUtils.loadImage("/car0" + i + ".png");
        }
        // Starts in state 11, which paintSplash leaves for state 12 after 20 frames.
        setState((byte)11);
    }

    public void startThread() {
        thread = new Thread(this);
        // Each call makes a new thread. run loops only while its thread is the current one, so an
        // older thread ends.
        thread.start();
    }

    public void stopThread() {
        // Ends run's loop after its current frame, because the field no longer matches that
        // thread.
        thread = null;
    }

    public void run() {
        while (thread == Thread.currentThread()) {
            GameUtils.ticks++;
            // serviceRepaints waits for the paint to finish, so frames never overlap and the sleep
            // always follows the drawing.
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(80);
            } catch (InterruptedException e) {
            }
        }
    }

    public byte getState() {
        return state;
    }

    public void setState(byte value) {
        state = value;
        frames = 0;
        // selectBg doubles as the marker that the map images are loaded. releaseSelect clears it,
        // so the next entry loads them again.
        if (state == 5 && selectBg == null) {
            selectBg = GameUtils.loadImage("/select.png");
            shopImage = GameUtils.loadImage("/shop.png");
            mapSprite = new AnimatedSprite("/map.png", 3, 16, 16);
            cursorSprite = new AnimatedSprite("/cursor.png", 2, 12, 8);
        }
        // Entering state 9 stops the music; stopMusic copes with a player that was never made.
        if (state == 9) {
            stopMusic();
        }
    }

    void releaseSelect() {
        selectBg = shopImage = null;
        mapSprite = cursorSprite = null;
    }

    void loadBoss(int level) {
        for (int i = 0; i < bossImages.length; i++) {
            // File names join the level and the index, so level 1 loads boss10.png, boss11.png and
            // boss12.png.
            bossImages[i] = GameUtils.loadImage("/boss" + level + i + ".png");
        }
    }

    // Key bits: digits 0-9, * 10, # 11, UP 12, DOWN 13, FIRE 14, LEFT 15, RIGHT 16, soft keys 17 and 18.
    private int keyBits(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // Digits return before game actions are looked up, so a digit never also counts as UP
            // or LEFT. Only 5 adds the FIRE bit: KEY_NUM5 gives bit 5 plus bit 14.
            return (1 << (keyCode - KEY_NUM0)) | (keyCode == KEY_NUM5 ? 1 << 14 : 0);
        }
        switch (keyCode) {
        case KEY_STAR:
            return 1 << 10;
        case KEY_POUND:
            return 1 << 11;
        // The soft keys, codes -6 and -7, are matched by code before getGameAction is asked.
        case -6:
            return 1 << 17;
        case -7:
            return 1 << 18;
        }
        switch (getGameAction(keyCode)) {
        case UP:
            return 1 << 12;
        case DOWN:
            return 1 << 13;
        case FIRE:
            return 1 << 14;
        case LEFT:
            return 1 << 15;
        case RIGHT:
            return 1 << 16;
        }
        // Unknown keys give 0 and change nothing.
        return 0;
    }

    protected void keyPressed(int keyCode) {
        // The dialog before a race has no way out of its own: the right soft key leaves it for the map.
        if (state == 13 && keyCode == -7) {
            setState((byte)5);
            return;
        }
        int bits = keyBits(keyCode);
        // Both sets get the bits. The latched set keeps a quick tap until something consumes it,
        // while the held set lasts only until keyReleased.
        keyLatched |= bits;
        keyHeld |= bits;
    }

    protected void keyReleased(int keyCode) {
        keyHeld &= ~keyBits(keyCode);
    }

    boolean isHeld(byte k) {
        return (keyHeld & (1 << k)) != 0;
    }

    boolean consumeKey(byte k) {
        // Reads and clears in one step, so each press acts at most once even if several checks
        // look for it.
        boolean latched = (keyLatched & (1 << k)) != 0;
        keyLatched &= ~(1 << k);
        return latched;
    }

    void clearKeys() {
        // Only latched keys are dropped; held keys stay set until they are released.
        keyLatched = 0;
    }

    static void savePlayer() {
        GameUtils.accessRecordStore(false, GameUtils.loadedData, PLAYER_STORE);
    }

    private static void saveSettings() {
        GameUtils.accessRecordStore(false, GameUtils.savedData, SETTINGS_STORE);
    }

    public void playMusic() {
        try {
            if (player == null) {
                player = Manager.createPlayer(getClass().getResourceAsStream("/music.mid"), "audio/midi");
                // A loop count of -1 repeats the tune without end. The player is made once and
                // then reused.
                player.setLoopCount(-1);
            }
            // Starting only when not already started avoids restarting the tune on every call.
            if (player.getState() != Player.STARTED) {
                player.start();
            }
        } catch (Exception e) {
        }
    }

    public void stopMusic() {
        try {
            // Any exception is swallowed, including the NullPointerException from a player that
            // was never made.
            player.stop();
        } catch (Exception e) {
        }
    }

    private boolean chosen() {
        // Because || short-circuits, a latched FIRE leaves the left soft key's bit latched for a
        // later check.
        return consumeKey((byte)14) || consumeKey((byte)17);
    }

    // previous and next are key indices; the value wraps within 0..count-1.
    private int move(int value, int count, int previous, int next) {
        if (consumeKey((byte)previous)) {
            // Adding count - 1 steps back while keeping the sum non-negative for %. Value 0 with
            // count 4 gives 3. Both keys in one frame cancel: 0 + 3 + 1 = 4 gives 0.
            value += count - 1;
        }
        if (consumeKey((byte)next)) {
            value++;
        }
        return value % count;
    }

    private void drawSoftKeys(Graphics g, int left, int right) {
        // Resets the clip to the full 128 x 160 screen, undoing the cell clip that AnimatedSprite
        // leaves. A side given a value below zero stays empty.
        g.setClip(0, 0, 128, 160);
        if (left >= 0) {
            GameUtils.drawOutlinedString(g, GameUtils.getLabel(left), 2, 158, 0, 0xffffff, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (right >= 0) {
            GameUtils.drawOutlinedString(g, GameUtils.getLabel(right), 126, 158, 0, 0xffffff, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    private void drawItems(Graphics g, String title, String[] items, int selected) {
        GameUtils.fillBackground(g, 0x203060);
        if (title != null) {
            GameUtils.drawOutlinedString(g, title, 64, 20, 0, 0xffff00, HCENTER_TOP);
        }
        for (int i = 0; i < items.length; i++) {
            // Items stand 18 pixels apart, starting at y 44. The selected item gets colour
            // 0xff0000 where the others get 0.
            GameUtils.drawOutlinedString(g, items[i], 64, 44 + i * 18, i == selected ? 0xff0000 : 0, 0xffffff, HCENTER_TOP);
        }
    }

    // A white box above the soft keys, as high as the text's lines of nine characters.
    private void drawTextBox(Graphics g, String text) {
        String[] lines = GameUtils.splitByWidth(text, 9);
        // The box always ends at y 140. Two lines give a top of 114 and a height of 26, which
        // keeps it clear of the soft-key labels at 158.
        int top = 138 - lines.length * 12;
        GameUtils.fillRect(g, 8, top, 112, lines.length * 12 + 2, 0xffffff);
        g.setColor(0);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 10, top + 1 + 12 * i, Graphics.TOP | Graphics.LEFT);
        }
    }

    private String cash() {
        // Cash is kept in thousands, so a stored 14 shows as 14000.
        return "现金 " + GameUtils.loadedData[1] * 1000;
    }

    void paintSplash(Graphics g) {
        GameUtils.fillBackground(g, 0);
        g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Leaves on the 21st paint, the first time frames reaches 21.
        if (++frames > 20) {
            setState((byte)12);
        }
    }

    void paintStart(Graphics g) {
        g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Label 11 blinks: it shows for 6 of every 10 ticks.
        if (GameUtils.ticks % 10 < 6) {
            GameUtils.drawOutlinedString(g, GameUtils.getLabel(11), 64, 136, 0, 0xffffff, HCENTER_TOP);
        }
        // Any key leaves this screen; the latched bit is not consumed here.
        if (keyLatched != 0) {
            setState((byte)3);
        }
    }

    void paintMenu(Graphics g) {
        if (helpPage >= 0) {
            // On a help page, UP and DOWN turn pages with wrapping, and the right soft key returns
            // to the list without drawing this frame.
            helpPage = move(helpPage, GameUtils.helpTexts.length, 12, 13);
            if (consumeKey((byte)18)) {
                helpPage = -1;
                return;
            }
            GameUtils.fillBackground(g, 0x203060);
            g.setColor(0xffffff);
            String[] lines = GameUtils.helpTexts[helpPage];
            for (int i = 0; i < lines.length; i++) {
                // Lines are spaced by the font's height.
                g.drawString(lines[i], 4, 4 + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
            drawSoftKeys(g, -1, 23);
            return;
        }
        int count = GameUtils.menuOrder.length;
        menuIndex = move(menuIndex, count, 12, 13);
        if (chosen()) {
            // menuOrder maps list positions to the action numbers 0 to 4 handled below.
            switch (GameUtils.menuOrder[menuIndex]) {
            case 0:
                cursor = 0;
                setState((byte)6);
                return;
            case 1:
                // Continue reads the stored player record. With no record, the menu stays and is
                // drawn as usual.
                byte[] record = GameUtils.accessRecordStore(true, null, PLAYER_STORE);
                if (record != null) {
                    GameUtils.loadedData = record;
                    // A record with a car index below zero means no car, so the map cursor starts
                    // on the shop (row 3); otherwise it starts on rival 0.
                    selRow = (byte)(record[0] < 0 ? 3 : 0);
                    setState((byte)5);
                    return;
                }
                break;
            case 2:
                setState((byte)7);
                return;
            case 3:
                helpPage = 0;
                return;
            case 4:
                midlet.exitApp();
                return;
            }
        }
        String[] items = new String[count];
        for (int i = 0; i < count; i++) {
            items[i] = GameUtils.getLabel(GameUtils.menuOrder[i]);
        }
        drawItems(g, null, items, menuIndex);
        g.drawImage(menuImage, 64, 2, HCENTER_TOP);
    }

    void paintLevelSelect(Graphics g) {
        cursor = move(cursor, 3, 12, 13);
        if (chosen()) {
            // The chosen level goes to savedData[1]. A fresh record then replaces any saved one:
            // no car (-1) and 14 cash, that is 14000.
            GameUtils.savedData[1] = (byte)cursor;
            saveSettings();
            GameUtils.loadedData = new byte[]{-1, 14, 0, 0, 0, 0};
            savePlayer();
            // With no car, no rival can be raced, so the cursor starts on the shop.
            selRow = 3;
            setState((byte)5);
            return;
        }
        if (consumeKey((byte)18)) {
            setState((byte)3);
            return;
        }
        drawItems(g, GameUtils.getLabel(27), new String[]{GameUtils.getLabel(28), GameUtils.getLabel(29), GameUtils.getLabel(30)}, cursor);
        drawSoftKeys(g, 22, 23);
    }

    void paintOptions(Graphics g) {
        if (chosen()) {
            // Toggles between 0 and 1; a nonzero value stops the music at once.
            GameUtils.savedData[0] = (byte)(1 - GameUtils.savedData[0]);
            if (GameUtils.savedData[0] != 0) {
                stopMusic();
            }
        }
        if (consumeKey((byte)18)) {
            // Settings are written only when leaving this screen, not on each toggle.
            saveSettings();
            setState((byte)3);
            return;
        }
        // The value label is 25 or 26, chosen by the setting.
        drawItems(g, null, new String[]{GameUtils.getLabel(17) + " " + GameUtils.getLabel(25 + GameUtils.savedData[0])}, 0);
        drawSoftKeys(g, 22, 23);
    }

    void paintLevelMenu(Graphics g) {
        if (message != null) {
            // While a message shows, any key only dismisses it. clearKeys drops that key so it
            // does not also move or choose on the next frame.
            if (keyLatched != 0) {
                message = null;
                clearKeys();
            }
        } else {
            // UP/DOWN and LEFT/RIGHT both step through the four places in buttonPos, with
            // wrapping: RIGHT from the shop (row 3) goes to rival 0.
            selRow = (byte)move(move(selRow, 4, 12, 13), 4, 15, 16);
            if (chosen()) {
                // Row 3 is the shop, which can be reached even without a car.
                if (selRow == 3) {
                    cursor = 0;
                    message = GameUtils.getDialogText(4, 0);
                    setState((byte)8);
                    return;
                }
                // Without a car, rivals refuse with a message and no race starts.
                if (GameUtils.loadedData[0] < 0) {
                    message = GameUtils.getDialogText(3, 1);
                } else {
                    levelIdx = 0;
                    lastScreen = 2;
                    textDone = false;
                    // Dialog text is split into lines of nine characters. A rival already raced
                    // uses text 5 instead of its own.
                    levelText = GameUtils.splitByWidth(raced[selRow] ? GameUtils.getDialogText(5, 0) : GameUtils.getDialogText(selRow, 0), 9);
                    loadBoss(selRow);
                    setState((byte)13);
                    return;
                }
            }
            if (consumeKey((byte)18)) {
                savePlayer();
                setState((byte)3);
                return;
            }
        }
        g.drawImage(selectBg, 0, 0, Graphics.TOP | Graphics.LEFT);
        // The shop image is placed relative to the shop's map place: 28 pixels left and 14 pixels
        // up.
        g.drawImage(shopImage, buttonPos[3][0] - 4 - 24, buttonPos[3][1] + 10 - 24, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < mapSprite.frameCount; i++) {
            // Map cell i is drawn 10 pixels below rival i's place; frameCount 3 covers rows 0 to
            // 2.
            mapSprite.drawFrame(i, g, buttonPos[i][0], buttonPos[i][1] + 10);
        }
        cursorSprite.draw(g, buttonPos[selRow][0], buttonPos[selRow][1]);
        // The sprites leave the clip on their last cell, so it is reset before the text is drawn.
        g.setClip(0, 0, 128, 160);
        GameUtils.drawOutlinedString(g, cash(), 64, 2, 0, 0xffffff, HCENTER_TOP);
        if (message != null) {
            drawTextBox(g, message);
        }
        drawSoftKeys(g, 22, 23);
    }

    void paintShop(Graphics g) {
        // LEFT and RIGHT pick among the five cars. Buying reads only bit 5, so digit 5 buys but
        // FIRE pressed alone does not.
        cursor = move(cursor, carImages.length, 15, 16);
        if (consumeKey((byte)5)) {
            // Prices and cash are both in thousands. With 14 cash, car 0 at 10 is bought and
            // leaves 4, but car 1 at 16 is refused.
            if (GameUtils.loadedData[1] >= CAR_PRICES[cursor]) {
                GameUtils.loadedData[0] = (byte)cursor;
                GameUtils.loadedData[1] -= CAR_PRICES[cursor];
                savePlayer();
                message = GameUtils.getDialogText(4, 1);
            } else {
                message = GameUtils.getDialogText(4, 2);
            }
        }
        // The left soft key leads to the text-message offer only while the too-little-cash message
        // is showing.
        boolean tooPoor = message == GameUtils.getDialogText(4, 2);
        if (tooPoor && consumeKey((byte)17)) {
            setState((byte)15);
            return;
        }
        if (consumeKey((byte)0)) {
            // Clearing the message keeps the shop's text off the map, where a message would block
            // input.
            message = null;
            setState((byte)5);
            return;
        }
        GameUtils.fillBackground(g, 0x604020);
        g.drawImage(carImages[cursor], 64, 40, HCENTER_TOP);
        GameUtils.drawOutlinedString(g, "< " + (cursor + 1) + " >", 64, 20, 0, 0xffffff, HCENTER_TOP);
        GameUtils.drawOutlinedString(g, "价格 " + CAR_PRICES[cursor] * 1000, 64, 66, 0, 0xffffff, HCENTER_TOP);
        GameUtils.drawOutlinedString(g, cash(), 64, 2, 0, 0xffffff, HCENTER_TOP);
        drawTextBox(g, message);
        drawSoftKeys(g, tooPoor ? 19 : -1, -1);
    }

    void paintSmsPrompt(Graphics g) {
        GameUtils.fillBackground(g, 0x203060);
        if (sending) {
            GameUtils.drawOutlinedString(g, GameUtils.getLabel(18), 64, 70, 0, 0xffffff, HCENTER_TOP);
            return;
        }
        if (chosen()) {
            sending = true;
            // Sending runs off the frame thread so the prompt keeps painting label 18; sendMessage
            // sets the next state itself.
            new Thread() {
                public void run() {
                    sendMessage();
                }
            }.start();
            return;
        }
        if (consumeKey((byte)18)) {
            // The right soft key declines the offer and returns to the shop.
            setState((byte)8);
            return;
        }
        drawTextBox(g, "发送一条短信可获得10000现金");
        drawSoftKeys(g, 19, 20);
    }

    private void sendMessage() {
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open(SMS_ADDRESS);
            TextMessage text = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            text.setPayloadText("10000");
            connection.send(text);
            // Cash, in thousands, rises by 10 and is capped at 99 so it fits in a byte: 95 becomes
            // 99.
            GameUtils.loadedData[1] = (byte)Math.min(GameUtils.loadedData[1] + 10, 99);
            savePlayer();
            message = GameUtils.getDialogText(4, 1);
        } catch (Exception e) {
            // Any failure, including failing to open the connection, leaves cash untouched and
            // sets a fixed notice.
            message = "短信发送失败";
        } finally {
            // The connection is closed whether or not sending worked; errors on close are ignored.
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                }
            }
        }
        // sending is cleared only after the message is set, then the shop shows the outcome.
        sending = false;
        setState((byte)8);
    }

    void paintPause(Graphics g) {
        if (chosen()) {
            // Choosing resumes state 4. The right soft key saves the player and returns to state
            // 3.
            setState((byte)4);
            return;
        }
        if (consumeKey((byte)18)) {
            savePlayer();
            setState((byte)3);
            return;
        }
        GameUtils.fillBackground(g, 0);
        GameUtils.drawOutlinedString(g, "暂停", 64, 70, 0, 0xffffff, HCENTER_TOP);
        drawSoftKeys(g, 19, 20);
    }
}
