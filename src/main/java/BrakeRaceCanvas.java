/*
 * Runs a two-car braking contest on a 128x160 area: a loading screen, a start-light countdown, the
 * race itself, a result and dialog screen, a defeat screen and a level dialog screen. paint
 * dispatches on the inherited state. State 1 loads one resource group per frame and then calls
 * setUpRace. State 4 runs drawRace, which moves through the countdown, racing and result phases
 * held in phase. Each race frame, updateRace advances both cars and the camera through movePlayer,
 * moveRival and updateScroll, then drawScene draws them. Race outcomes change GameUtils.loadedData
 * and call savePlayer before control returns to the level screens.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps positions in world pixels with y falling toward the end line at 35. Speeds are in
 * hundredths of a pixel per frame, so a cap of 1500 moves a car 15 px per frame.
 */
public final class BrakeRaceCanvas extends GameScreen {
    /**
     * Row 0 is the player's car and row 1 the rival's. The column is the car model: carLevel for
     * row 0, or selRow + 1 for row 1.
     */
    AnimatedSprite[][] carSprites = new AnimatedSprite[2][5];
    AnimatedSprite[][] zCarSprites = new AnimatedSprite[2][5];
    AnimatedSprite[][] hCarSprites = new AnimatedSprite[2][5];
    /**
     * The one burst sprite is drawn at whichever car crashed; each car counts its own frames in
     * burstFrames.
     */
    AnimatedSprite burstSprite = null;
    /**
     * Three lights, each with three frames. drawCountdown animates them in turn.
     */
    AnimatedSprite[] signalSprites = new AnimatedSprite[3];
    Image[] backImages = new Image[2];
    Image[] roadImages = new Image[2];
    /**
     * Indexed by GameUtils.mode (0, 1 or 2) on the result screen.
     */
    Image[] resultImages = new Image[3];
    /**
     * Entry 0 is drawn above the player's car and entry 1 above the rival's.
     */
    Image[] hudImages = new Image[2];
    /**
     * Random shift added to the rival's braking line. Its range depends on GameUtils.savedData[1].
     * Any other value keeps the previous race's shift.
     */
    int startOffset;
    int signalTimer = 0;
    byte resultTimer = 0;
    byte failTimer = 0;
    /**
     * Frames of burst animation left for the player (0) and the rival (1).
     */
    byte[] burstFrames = new byte[2];
    byte carLevel;
    byte scrollPage;
    /**
     * World y shown at the top of the screen; a car's screen y is its world y minus this value.
     */
    int scrollOffset;
    /**
     * Car state: 0 driving, 1 braking, 2 crashed (burst), 3 sliding sideways after braking.
     * rightState uses the same values.
     */
    byte leftState;
    byte rightState;
    int leftY;
    int leftX;
    int rightY;
    int rightX;
    /**
     * Columns: starting forward and sideways speed, speed cap, acceleration (also the final
     * braking drag), initial drag and drag growth per frame. Rows are indexed by carLevel 0 to 4.
     */
    final int[][] carParams = {{0,1500,60,16,2},{0,1600,50,10,2},{0,1700,56,12,2},{0,1800,60,15,2},{0,2000,70,20,4}};
    /**
     * Same columns as carParams, one row per level selRow 0 to 2.
     */
    final int[][] rivalParams = {{0,1600,56,10,2},{0,1700,56,12,2},{0,1800,60,15,2}};
    /**
     * Sideways speed, used only in state 3. It moves the car left by leftDriftSpeed / 100 px per
     * frame.
     */
    int leftDriftSpeed;
    int leftSpeed;
    int leftSpeedCap;
    int leftAccel;
    int leftDrag;
    int leftDragStep;
    int rightDriftSpeed;
    int rightSpeed;
    int rightSpeedCap;
    int rightAccel;
    int rightDrag;
    int rightDragStep;
    /**
     * World y of the white braking strip, placed one full braking distance above the end line at
     * 35.
     */
    int leftTargetY;
    int roadStripHeight;
    int rightTargetY;
    boolean leftStopped;
    boolean rightStopped;
    /**
     * Set on a win once the level's loadedData[1] threshold is reached. drawDialog uses it to end
     * dialog and to unlock the next level.
     */
    boolean[] levelCleared = new boolean[3];
    /**
     * Race phase: 3 countdown, 1 racing, 2 result screen, 0 waits for a key. setUpRace starts each
     * race in phase 3.
     */
    byte phase = 0;
    /**
     * Clears the cleared and raced flags for the three levels.
     */
    public BrakeRaceCanvas(GameMIDlet midlet) {
        super(midlet);
        // raced is inherited and must have at least three entries.
        for (int i = 0; i < levelCleared.length; i++) {
            levelCleared[i] = false;
            raced[i] = false;
        }
        
    }
    /**
     * Draws the screen for the current state. Any exception thrown while drawing is swallowed, so
     * that frame simply ends early.
     */
    public final void paint(Graphics g) {
        try {
            g.setFont(font);
            g.setClip(0, 0, 128, 160);
            // States without a case (2 and 10, for example) draw nothing here except the black
            // margins below.
            switch(getState()) {
            case 1:
                drawLoading(g);
                break;
            case 3:
                paintMenu(g);
                g.setClip(0, 0, 128, 160);
                if (feeImage != null) {
                    g.drawImage(feeImage, 0, 160 - feeImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 4:
                drawRace(g);
                break;
            case 5:
                paintLevelMenu(g);
                break;
            case 6:
                paintLevelSelect(g);
                break;
            case 7:
                paintOptions(g);
                break;
            case 8:
                paintShop(g);
                break;
            case 9:
                paintPause(g);
                break;
            case 11:
                paintSplash(g);
                break;
            case 12:
                paintStart(g);
                break;
            case 13:
                drawDialog(g);
                break;
            case 14:
                drawDefeat(g);
                break;
            case 15:
                paintSmsPrompt(g);
                break;
            }
        } catch (Exception ex) {

        }
        finally {
            // Clearing keyLatched each frame means a press is seen by only one paint, even when
            // drawing throws.
            keyLatched = 0;
        }
        // Blacks out whatever lies right of x 128 and below y 160 on larger displays.
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(128, 0, getWidth() - 128, getHeight());
        g.fillRect(0, 160, 128, getHeight() - 160);
    }

    /**
     * Resets both cars and the camera for a new race on level selRow. It must run after selRow and
     * GameUtils.loadedData[0] are set, because both index the parameter tables.
     */
    private void setUpRace() {
        // loadedData[0] must be 0 to 4: it indexes carParams and the sprite column for row 0.
        carLevel = GameUtils.loadedData[0];
        burstFrames[1] = burstFrames[0] = 0;
        resultTimer = 40;
        failTimer = 40;
        // Starts the camera near the cars' start at y 1748. The first updateScroll then pins it to
        // 1668, keeping the player 80 px below the top.
        scrollOffset = 1600;
        scrollPage = 10;
        leftScore = rightScore = 0;
        setPhase((byte)3);
        // Both cars start at the same height in separate lanes, x 50 and 90.
        leftY = 1748;
        leftX = 50;
        rightY = 1748;
        rightX = 90;
        leftDriftSpeed = carParams[carLevel][0];
        leftSpeed = carParams[carLevel][0];
        leftSpeedCap = carParams[carLevel][1];
        leftAccel = carParams[carLevel][2];
        leftDrag = carParams[carLevel][3];
        leftDragStep = carParams[carLevel][4];
        // The rival's car comes from the level, not the player's choice, so selRow must be 0 to 2.
        rightDriftSpeed = rivalParams[selRow][0];
        rightSpeed = rivalParams[selRow][0];
        rightSpeedCap = rivalParams[selRow][1];
        rightAccel = rivalParams[selRow][2];
        rightDrag = rivalParams[selRow][3];
        rightDragStep = rivalParams[selRow][4];
        // A negative shift lowers the rival's braking line toward the end line, so it brakes
        // later.
        switch (GameUtils.savedData[1]) {
        case 0:
            startOffset = GameUtils.randomInRange(-30, 80);
            break;
        case 1:
            startOffset = GameUtils.randomInRange(-70, -20);
            break;
        case 2:
            startOffset = GameUtils.randomInRange(-60, -10);
            break;
        }
        // Adding 35 measures the braking distance from the end line. A car that begins braking at
        // this y stops near the line.
        leftTargetY = playerBrakeDistance() + 35;
        rightTargetY = rivalBrakeDistance() + 35 + startOffset;
        roadStripHeight = 20;
        leftState = rightState = 0;
        leftStopped = rightStopped = false;
        crashed = false;
        loadRoadImages();
    }
    /**
     * Drops the sprites and images made by loadImages groups 0 to 4, so the loading screen can
     * build them again. Road and background images are replaced separately by loadRoadImages.
     */
    private void releaseRaceImages() {
        burstSprite = null;
        signalSprites[0] = null;
        signalSprites[2] = signalSprites[1] = null;

        for (int i = 0; i < 3; i++) {
            resultImages[i] = null;
        }
        for (int i = 0; i < 2; i++) {
            carSprites[i][1] = null;
            carSprites[i][3] = carSprites[i][2] = null;
            zCarSprites[i][1] = null;
            zCarSprites[i][3] = zCarSprites[i][2] = null;
            hCarSprites[i][1] = null;
            hCarSprites[i][3] = hCarSprites[i][2] = null;
        }
        zCarSprites[0][4] = zCarSprites[0][0] = null;
        hCarSprites[0][4] = hCarSprites[0][0] = null;
        carSprites[0][4] = carSprites[0][0] = null;

        this.hudImages[1] = this.hudImages[0] = null;
    }

    /**
     * Loads one resource group per call, so drawLoading can show progress between groups. Indices
     * 0 to 4 load images; 5 only marks loading done, and other values do nothing.
     */
    private void loadImages(int index) {
        switch (index) {
        case 0:
            burstSprite = new AnimatedSprite("/burst.png", 4, 16, 16);
            break;
        case 1:
            signalSprites[0] = new AnimatedSprite("/red.png", 3, 6, 6);
            signalSprites[1] = new AnimatedSprite("/yellow.png", 3, 6, 6);
            signalSprites[2] = new AnimatedSprite("/green.png", 3, 6, 6);
            break;
        case 2:
            for (int i = 0; i < 3; i++) {
                resultImages[i] = GameUtils.loadImage("/result" + i + ".png");
            }
            
            break;
        case 3:
            for (int i = 0; i < 2; i++) {
                carSprites[i][1] = new AnimatedSprite("/car" + i + "1.png", 1, 10, 16);
                carSprites[i][2] = new AnimatedSprite("/car" + i + "2.png", 1, 10, 16);
                carSprites[i][3] = new AnimatedSprite("/car" + i + "3.png", 1, 9, 18);
                zCarSprites[i][1] = new AnimatedSprite("/zcar" + i + "1.png", 1, 16, 16);
                zCarSprites[i][2] = new AnimatedSprite("/zcar" + i + "2.png", 1, 16, 16);
                zCarSprites[i][3] = new AnimatedSprite("/zcar" + i + "3.png", 1, 18, 17);
                hCarSprites[i][1] = new AnimatedSprite("/hcar" + i + "1.png", 1, 16, 10);
                hCarSprites[i][2] = new AnimatedSprite("/hcar" + i + "2.png", 1, 17, 10);
                hCarSprites[i][3] = new AnimatedSprite("/hcar" + i + "3.png", 1, 18, 9);
            }
            // Models 0 and 4 exist only for the player's row, because the rival uses models 1 to 3
            // only.
            carSprites[0][0] = new AnimatedSprite("/car00.png", 1, 10, 16);
            carSprites[0][4] = new AnimatedSprite("/car04.png", 1, 11, 19);
            zCarSprites[0][0] = new AnimatedSprite("/zcar00.png", 1, 16, 16);
            zCarSprites[0][4] = new AnimatedSprite("/zcar04.png", 1, 18, 18);
            hCarSprites[0][0] = new AnimatedSprite("/hcar00.png", 1, 16, 10);
            hCarSprites[0][4] = new AnimatedSprite("/hcar04.png", 1, 19, 10);
            break;
        case 4:
            this.hudImages[0] = GameUtils.loadImage("/1p.png");
            this.hudImages[1] = GameUtils.loadImage("/cpu.png");
            break;
        case 5:
            // The next drawLoading frame sees this flag and starts the race.
            raceLoaded = true;
            break;
        }
    }
    /**
     * Replaces the road and side images with those of level selRow. For a selRow outside 0 to 2
     * the road images stay null.
     */
    private void loadRoadImages() {
        for (int i = 0; i < backImages.length; i++) {
            backImages[i] = null;
        }
        for (int i = 0; i < roadImages.length; i++) {
            roadImages[i] = null;
        }


        switch (selRow) {
        case 0:
            roadImages[0] = GameUtils.loadImage("/road10.png");
            roadImages[1] = GameUtils.loadImage("/road11.png");
            break;
        case 1:
            roadImages[0] = GameUtils.loadImage("/road10.png");
            roadImages[1] = GameUtils.loadImage("/road21.png");
            break;
        case 2:
            roadImages[0] = GameUtils.loadImage("/road30.png");
            roadImages[1] = GameUtils.loadImage("/road31.png");
            break;
        }

        for (int i = 0; i < backImages.length; i++) {
            // The file name joins the level number and the image index, such as "/back" + 2 + 0
            // for level 1.
            backImages[i] = GameUtils.loadImage("/back" + (selRow + 1) + i + ".png");
        }
    }

    /**
     * Loading screen for state 1. Each frame either loads the next group or, once raceLoaded is
     * set, sets up the race and switches to state 4.
     */
    private void drawLoading(Graphics g) {
        if (raceLoaded) {
            // Resets loadStep so the next loading run starts at group 0.
            loadStep = 0;
            setUpRace();
            ready = true;
            setState((byte)4);
            // The three boss slots are cleared before loadBoss, so only the current level's
            // portraits are held.
            switch (selRow) {
            case 0:
                bossImages[0] = this.bossImages[1] = this.bossImages[2] = null;
                System.gc();
                loadBoss(0);
                break;
            case 1:
                bossImages[0] = this.bossImages[1] = this.bossImages[2] = null;
                System.gc();
                loadBoss(1);
                break;
            case 2:
                bossImages[0] = this.bossImages[1] = this.bossImages[2] = null;
                System.gc();
                loadBoss(2);
                break;
            }
            return;
        }

        // Loads one resource group per frame, so the progress bar repaints between loads. Group 5
        // sets raceLoaded, and the next frame starts the race.
        loadImages(loadStep++);
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        g.setColor(0x0ffff0);
        g.drawString("\u767D\u8272\u5239\u8F66\u5E26\u5904\u63095\u952E\u5239\u8F66", 64, 80, Graphics.HCENTER | Graphics.TOP);

        g.setColor(0xffffff);

        // The bar grows 10 px per step from a 46 px base, capped at loadStep 10. After the sixth
        // load it is 106 px.
        g.fillRect(15, 150, ((loadStep > 10 ? 10 : loadStep) * 10) + 46, 4);
        g.fillRect(14, 150, ((loadStep > 10 ? 10 : loadStep) * 10) + 48, 2);
        GameUtils.drawOutlinedString(g, "\u8BFB\u53D6\u4E2D", 22, 132, 0xffffff, 0, Graphics.TOP | Graphics.LEFT);

    }

    /**
     * Returns true only when a latched key matches key code 18. It then switches to the pause
     * state so drawRace skips the frame.
     */
    private boolean checkPause() {
        if (keyLatched == 0) {
            return false;
        }
        boolean paused = false;

        if (consumeKey((byte)18)) {
            setState((byte)9);
            paused = true;
        }
        return paused;
    }
    /**
     * Entering phase 3 restarts the countdown from its first light.
     */
    private void setPhase(byte value) {
        this.phase = value;
        switch (this.phase) {
        case 3:
            signalTimer = 0;
            break;
        }
    }

    /**
     * Defeat screen for state 14. Any key or the timer running out returns to the menu.
     */
    private void drawDefeat(Graphics g) {
        if (keyLatched != 0 || failTimer == 0) {
            ready = false;
            // Replaces the saved progress with a fresh record before saving, so a defeat resets
            // the player's progress.
            GameUtils.loadedData = new byte[]{ -1, 14, 0, 0, 0, 0};
            savePlayer();
            setState((byte)3);
        }

        if (failTimer > 0) {
            GameUtils.fillBackground(g, 0);
            GameUtils.drawOutlinedString(g, "\u4F60\u5931\u8D25\u4E86",
                                         64, 80, 0xffffff, 0, Graphics.HCENTER | Graphics.TOP);
        }
        if (failTimer > 10) {
            GameUtils.drawOutlinedString(g, "\u6309\u4EFB\u610F\u952E\u7EE7\u7EED",
                                         64, 140, 0xffffff, 0xff0000, Graphics.HCENTER | Graphics.TOP);
        }
        // The timer drops only on even GameUtils.ticks, so 40 lasts about 80 frames. The prompt
        // shows while it is above 10.
        if (GameUtils.ticks % 2 == 0) {
            failTimer--;
        }
    }
    // Distance the player's car covers from top speed while braking to a stop
    private int playerBrakeDistance() {
        int brakeDistance = 0;
        int coastDistance = 0;
        int speed = leftSpeedCap;
        byte step;
        // Mirrors the braking in movePlayer states 1 and 3 from top speed. For car level 0 (1500,
        // 60, 16, 2): 22 steps with growing drag sum to 24904 and leave speed 642. Ten steps of 60
        // add 3120, so the result is 28024 / 100 = 280.
        int brakeSteps = (leftAccel - leftDrag) / leftDragStep;
        for (step = 1; step <= brakeSteps; step++) {
            speed -= leftDrag + step * leftDragStep;
            brakeDistance += speed;
        }
        // Second stage: the drag is pinned at the acceleration value until the speed can't cover
        // another full step.
        int coastSteps = speed / leftAccel;
        for (step = 1; step <= coastSteps; step++) {
            speed -= leftAccel;
            coastDistance += speed;
        }
        // Speeds are in hundredths of a pixel, so dividing by 100 gives pixels.
        return (brakeDistance + coastDistance) / 100;
    }
    // Distance the rival car covers from top speed while braking to a stop
    private int rivalBrakeDistance() {
        int brakeDistance = 0;
        int coastDistance = 0;
        int speed = rightSpeedCap;
        byte step;
        int brakeSteps = (rightAccel - rightDrag) / rightDragStep;
        for (step = 1; step <= brakeSteps; step++) {
            speed -= rightDrag + step * rightDragStep;
            brakeDistance += speed;
        }
        int coastSteps = speed / rightAccel;
        for (step = 1; step <= coastSteps; step++) {
            speed -= rightAccel;
            coastDistance += speed;
        }
        return (brakeDistance + coastDistance) / 100;
    }

    /**
     * One race frame: start braking where due, move both cars, then move the camera. The camera
     * follows the player's new y.
     */
    private void updateRace() {
        switch (leftState) {
        case 0:
            // The player starts braking while key 14 is held. Once leftState leaves 0, this check
            // no longer applies.
            if (isHeld((byte)14)) {
                leftState = 1;
            }
            break;
        }

        switch (rightState) {
        case 0:
            // The rival brakes on its own as soon as it passes rightTargetY.
            if (rightY <= rightTargetY) {
                rightState = 1;
            }
            break;
        }
        movePlayer();
        moveRival();
        updateScroll();
    }
    /**
     * Keeps the player at least 80 px below the top of the screen while the camera is above 20.
     * The remaining 20 px are then scrolled off 2 per frame.
     */
    private void updateScroll() {
        if (scrollOffset > 20) {
            if (leftY - scrollOffset <= 80) {
                scrollOffset = leftY - 80;
            }
        }
        else if (scrollOffset > 0) {
            scrollOffset -= 2;
        }
        // Page of the strip at the top of the screen. Offset 1668 gives 1668 / 160 + 1 = 11.
        scrollPage = (byte) (scrollOffset / 160 + 1);
    }

    /**
     * Advances the player one frame in the current state. It sets leftScore once the car's result
     * is known; the race ends when both scores are nonzero.
     */
    private void movePlayer() {
        if (!leftStopped) {
            switch (leftState) {
            case 0:
                // Accelerating. Speed is pinned to the cap as soon as one more step would reach
                // it.
                leftSpeed += leftAccel;
                if (leftSpeed + leftAccel >= leftSpeedCap) {
                    leftSpeed = leftSpeedCap;
                }
                break;
            case 1:
                // Braking. Drag grows each frame, and once another step would reach the
                // acceleration value the car enters the sliding state with drag pinned there.
                leftDrag += leftDragStep;
                if (leftDrag + leftDragStep >= leftAccel) {
                    leftState = 3;
                    leftDrag = leftAccel;
                }
                leftSpeed -= leftDrag;
                break;
            case 3:
                // In state 3, the sideways speed leftDriftSpeed grows by leftAccel up to
                // leftSpeedCap. Forward speed keeps falling by the pinned drag and is floored at
                // 0.
                leftDriftSpeed += leftAccel;
                if (leftDriftSpeed + leftAccel >= leftSpeedCap) {
                    leftDriftSpeed = leftSpeedCap;
                }

                leftSpeed -= leftDrag;
                if (leftSpeed + leftDrag <= 0) {
                    leftSpeed = 0;
                }

                // A positive score counts frames spent at x 0 or less while sliding, so a car that
                // got there earlier holds the larger number.
                if (leftX <= 0) {
                    leftScore++;
                }
                break;
            }

            // Reaching y 35 before sliding means the player braked too late.
            leftY -= (leftSpeed / 100);
            // y 35 is the end line. Reaching it in state 0 or 1 is a crash: burst, crashed set, and
            // loadedData[0] set to -1. Reaching it in state 3 simply stops the car.
            if (leftY <= 35) {
                leftY = 35;
                switch (leftState) {
                case 0:
                case 1:
                    burstFrames[0] = (byte) (burstSprite.frameCount * 2);
                    leftState = 2;
                    crashed = true;
                    GameUtils.loadedData[0] = -1;
                    leftScore = -1;
                    break;
                }
                leftStopped = true;
            }

            // The car stops against x 48 if it slides left while still below y 90, past the line
            // region. After the crash block, a car that stops here or at the end line always ends
            // with score -2.
            leftX -= (leftDriftSpeed / 100);
            if (leftX < 48 && leftY > 90) {
                leftX = 48;
                leftStopped = true;
            }

            // A stopped car always scores -2, so a crash ends at -2 too, not -1.
            if (leftStopped) {
                leftScore = -2;
            }
        }
    }
    /**
     * Same movement rules as movePlayer, applied to the rival's fields.
     */
    private void moveRival() {
        if (!rightStopped) {
            switch (rightState) {
            case 0:
                rightSpeed += rightAccel;
                if (rightSpeed + rightAccel >= rightSpeedCap) {
                    rightSpeed = rightSpeedCap;
                }
                break;
            case 1:
                rightDrag += rightDragStep;
                if (rightDrag + rightDragStep >= rightAccel) {
                    rightState = 3;
                    rightDrag = rightAccel;
                }
                rightSpeed -= rightDrag;
                break;
            case 3:
                rightDriftSpeed += rightAccel;
                if (rightDriftSpeed + rightAccel >= rightSpeedCap) {
                    rightDriftSpeed = rightSpeedCap;
                }

                rightSpeed -= rightDrag;
                if (rightSpeed + rightDrag <= 0) {
                    rightSpeed = 0;
                }
                if (rightX <= 0) {
                    rightScore++;
                }
                break;
            }

            rightY -= (rightSpeed / 100);
            // A rival crash shows the burst but doesn't set crashed or change loadedData.
            if (rightY <= 35) {
                rightY = 35;
                switch (rightState) {
                case 0:
                case 1:
                    burstFrames[1] = (byte) (burstSprite.frameCount * 2);
                    rightState = 2;
                    rightScore = -1;
                    break;
                }
                rightStopped = true;
            }

            rightX -= (rightDriftSpeed / 100);
            if (rightX < 48 && rightY > 90) {
                rightX = 48;
                rightStopped = true;
            }

            if (rightStopped) {
                rightScore = -2;
            }
        }
    }

    /**
     * The background goes first so the cars and labels are drawn over it.
     */
    private void drawScene(Graphics g) {
        drawBackground(g);
        drawCars(g);
    }
    /**
     * Fills the sky colour, draws the white braking strip at its screen y, then draws the two road
     * pages that cover the view.
     */
    private void drawBackground(Graphics g) {
        g.setColor((selRow == 2) ? 0x666666 : 0x485871);
        g.fillRect(0, 0, 128, 160);
        g.setColor(0xffffff);
        g.fillRect(0, leftTargetY - scrollOffset, 128, roadStripHeight);

        // With offset 1668, page 11 lands at y 92 and page 10 at y -68, so the two 160 px strips
        // cover the whole screen.
        drawRoadStrip(g, scrollPage);
        drawRoadStrip(g, (byte)(scrollPage - 1));
    }

    /**
     * Draws one 160 px page of road at its screen y. Page 0 and below use the end-of-road image
     * alone.
     */
    private void drawRoadStrip(Graphics g, byte page) {
        int y = page * 160 - scrollOffset;
        if (page < 1) {
            g.drawImage(roadImages[1], 0, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        // The two side images sit against opposite edges, and the road is laid over them.
        g.drawImage(backImages[0], 128, y, Graphics.TOP | Graphics.RIGHT);
        g.drawImage(backImages[1], 0, y, Graphics.TOP | Graphics.LEFT);

        g.drawImage(roadImages[0], 0, y, Graphics.TOP | Graphics.LEFT);
    }
    /**
     * Picks each car's sprite from its state and draws it at its screen y, then draws the labels
     * above the cars.
     */
    private void drawCars(Graphics g) {
        //我的车
        switch (leftState) {
        case 0:
            carSprites[0][carLevel].draw(g, leftX, leftY - scrollOffset);
            break;
        case 1:
            zCarSprites[0][carLevel].draw(g, leftX, leftY - scrollOffset);
            break;
        case 2:
            // The burst shows for twice the sprite's frame count and then the crashed car
            // disappears.
            if (burstFrames[0] > 0) {
                burstSprite.draw(g, leftX, leftY - scrollOffset);
                burstFrames[0]--;
            }
            break;
        case 3:
            hCarSprites[0][carLevel].draw(g, leftX, leftY - scrollOffset);
            break;
        }
        switch (rightState) {
        case 0:
            // The rival's model column is selRow + 1, which uses sprites 1 to 3 of row 1.
            carSprites[1][(selRow + 1)].draw(g, rightX, rightY - scrollOffset);
            break;
        case 1:
            zCarSprites[1][(selRow + 1)].draw(g, rightX, rightY - scrollOffset);
            break;
        case 2:
            if (burstFrames[1] > 0) {
                burstSprite.draw(g, rightX, rightY - scrollOffset);
                burstFrames[1]--;
            }
            break;
        case 3:
            hCarSprites[1][(selRow + 1)].draw(g, rightX, rightY - scrollOffset);
            break;
        }
        g.setClip(0, 0, 128, 160);
        g.drawImage(hudImages[0], leftX - 14, leftY - scrollOffset - 40, Graphics.TOP | Graphics.LEFT);

        // The rival's label is kept on screen: a label above the top sits at y 0, and one at or
        // past y 160 sits against the bottom edge.
        int labelY = rightY - scrollOffset - 40;
        if (labelY <= 0) {
            labelY = 0;
        }
        else if (labelY >= 160) {
            labelY = 160 - hudImages[1].getHeight();
        }
        g.drawImage(hudImages[1], rightX - 14, labelY, Graphics.TOP | Graphics.LEFT);
    }
    /**
     * Race screen for state 4. It draws the road and cars, runs the countdown, then handles the
     * phase. Phase 1 moves the cars and decides the result; phase 2 shows the result and dialog.
     */
    private void drawRace(Graphics g) {
        // Pausing skips the whole frame, including clearKeys at the end.
        if (checkPause()) {
            return;
        }

        if (GameUtils.savedData[0] == 0) {
            playMusic();
        }

        drawScene(g);
        // The countdown runs before the phase switch. On the frame it moves to phase 1, the first
        // updateRace runs in the same paint.
        drawCountdown(g);
        switch (phase) {
        // Starts the countdown on any key. Phase 0 is entered only from the field's initial value.
        case 0:
            if (keyLatched != 0) {
                setPhase((byte)3);
            }
            GameUtils.drawOutlinedString(g, "\u6309\u4EFB\u610F\u952E\u5F00\u59CB",
                                         64, 80, 0xffffff, 0xff0000, Graphics.HCENTER | Graphics.TOP);
            break;
        case 1:
            // With both scores nonzero, exactly one of the three comparisons below holds: -2
            // against 5 gives mode 2, and equal scores give mode 1.
            updateRace();
            if (leftScore != 0 && rightScore != 0) {
                setPhase((byte) 2);
                raced[selRow] = true;
                lastScreen = 2;
                if (leftScore < rightScore) {
                    GameUtils.mode = 0;
                }
                else if (leftScore == rightScore && leftScore != 0) {
                    GameUtils.mode = 1;
                }
                else if (leftScore > rightScore) {
                    GameUtils.mode = 2;
                }

                switch (GameUtils.mode) {
                // Losing without crashing costs 1 point of loadedData[1] on level 0 and 2 on
                // levels 1 and 2, floored at 0.
                case 0:
                    if (!crashed) {
                        switch (selRow) {
                        case 0:
                            if (GameUtils.loadedData[1] >= 1) {
                                GameUtils.loadedData[1] -= 1;
                            }
                            else {
                                GameUtils.loadedData[1] = 0;
                            }
                            break;
                        case 1:
                            if (GameUtils.loadedData[1] >= 2) {
                                GameUtils.loadedData[1] -= 2;
                            }
                            else {
                                GameUtils.loadedData[1] = 0;
                            }
                            break;
                        case 2:
                            if (GameUtils.loadedData[1] >= 2) {
                                GameUtils.loadedData[1] -= 2;
                            }
                            else {
                                GameUtils.loadedData[1] = 0;
                            }
                            break;
                        }
                    }
                    break;
                // Winning adds 2 or 4 points. The level counts as cleared only if the points were
                // already at 8, 12 or 20 before this win, and its slot in loadedData 3 to 5 is
                // marked.
                case 2:
                    switch (selRow) {
                    case 0:
                        if (GameUtils.loadedData[1] >= 8) {
                            if (GameUtils.loadedData[3] == 0) {
                                GameUtils.loadedData[3] = 1;
                            }
                            levelCleared[selRow] = true;
                        }
                        GameUtils.loadedData[1] += 2;
                        break;
                    case 1:
                        if (GameUtils.loadedData[1] >= 12) {
                            if (GameUtils.loadedData[4] == 0) {
                                GameUtils.loadedData[4] = 1;
                            }
                            levelCleared[selRow] = true;
                        }
                        GameUtils.loadedData[1] += 4;
                        break;
                    case 2:
                        if (GameUtils.loadedData[1] >= 20) {
                            if (GameUtils.loadedData[5] == 0) {
                                GameUtils.loadedData[5] = -1;
                            }
                            levelCleared[selRow] = true;
                        }
                        GameUtils.loadedData[1] += 4;
                        break;
                    }
                    // The points are capped at 99 so the byte never wraps.
                    if (GameUtils.loadedData[1] >= 99) {
                        GameUtils.loadedData[1] = 99;
                    }
                    break;
                default:
                    break;
                }
            }
            break;
        // Result screen. A key either shows the next two lines of dialog or, once the text is
        // done, settles the result and saves.
        case 2:
            resultTimer--;
            if (keyLatched != 0) {

                // The result is settled on a draw, when the dialog has been paged past its end, or
                // when the level's slot in loadedData[selRow + 2] is already 4. Other key presses
                // page the text.
                if (GameUtils.mode == 1 || lastScreen >= levelText.length || GameUtils.loadedData[(selRow + 2)] == 4) {
                    lastScreen = 2;
                    switch (GameUtils.mode) {
                    case 0:
                        // A crash with fewer than 10 points leads to the defeat screen. Otherwise
                        // progress is saved and the level screen opens with selRow set to 3.
                        if (crashed) {
                            if (GameUtils.loadedData[1] < 10) {
                                failTimer = 40;
                                setState((byte)14);
                            }
                            else {


                                savePlayer();
                                selRow = 3;
                                setState((byte)5);

                            }
                        }
                        else {


                            savePlayer();
                            setState((byte)5);

                        }
                        break;
                    case 1:
                        if (crashed) {
                            if (GameUtils.loadedData[1] < 10) {
                                failTimer = 40;
                                setState((byte)14);
                            }
                            else {
                                // A draw after a crash with enough points marks the level's slot
                                // as 4 before saving.
                                GameUtils.loadedData[(selRow + 2)] = 4;


                                savePlayer();

                                selRow = 3;

                                setState((byte)5);

                            }
                        }
                        else {


                            savePlayer();
                            setState((byte)5);

                        }
                        break;
                    case 2:
                        // Repeats the win check with the points as they stand after the award, so
                        // a win that reaches the threshold now also sets slot 4.
                        switch (selRow) {
                        case 0:
                            if (GameUtils.loadedData[1] >= 8) {
                                if (GameUtils.loadedData[3] == 0) {
                                    GameUtils.loadedData[3] = 1;
                                }
                                GameUtils.loadedData[(selRow + 2)] = 4;
                                levelCleared[selRow] = true;
                            }
                            break;
                        case 1:
                            if (GameUtils.loadedData[1] >= 12) {
                                if (GameUtils.loadedData[4] == 0) {
                                    GameUtils.loadedData[4] = 1;
                                }
                                GameUtils.loadedData[(selRow + 2)] = 4;
                                levelCleared[selRow] = true;
                            }
                            break;
                        case 2:
                            if (GameUtils.loadedData[1] >= 20) {
                                if (GameUtils.loadedData[5] == 0) {
                                    GameUtils.loadedData[5] = -1;
                                }
                                GameUtils.loadedData[(selRow + 2)] = 4;
                                levelCleared[selRow] = true;
                            }
                            break;
                        }

                        savePlayer();
                        setState((byte)5);
                        break;
                    }

                }
                else {
                    // Each key moves the text window two lines down, matching the two lines the
                    // box shows.
                    lastScreen += 2;
                }

            }
            g.setClip(0, 0, 128, 160);
            if (GameUtils.mode == 0) {
                // While the level's slot is below 4, the boss portrait for that slot is shown with
                // the level's loss dialog.
                if (GameUtils.loadedData[(selRow + 2)] != 4) {
                    switch (GameUtils.loadedData[(selRow + 2)]) {
                    case 1:
                        g.drawImage(bossImages[0], -12, 0, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 2:
                        g.drawImage(bossImages[1], -12, 0, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 3:
                        g.drawImage(bossImages[2], -12, 0, Graphics.TOP | Graphics.LEFT);
                        break;
                    }

                    g.setColor(0xffffff);
                    g.fillRect(8, 124, 112, 27);
                    g.setColor(0);
                    g.setClip(8, 124, 112, 27);
                    // The text is re-split from dialog 2 every frame; lastScreen picks which two
                    // lines of it show.
                    levelText = GameUtils.splitByWidth(GameUtils.getDialogText(selRow, 2), 9);

                    // Draws from line lastScreen - 2 to the end. The 27 px clip shows only the
                    // first two, at y 126 and 138.
                    for (int i = 0; i < levelText.length - lastScreen + 2; i++) {
                        g.drawString(levelText[i + lastScreen - 2], 10, (126 + 12 * i),
                                     Graphics.TOP | Graphics.LEFT);
                    }

                }
                // A slot of 4 shows the result image and a per-level line instead of the portrait
                // and dialog.
                if (GameUtils.loadedData[(selRow + 2)] == 4) {
                    g.drawImage(resultImages[GameUtils.mode], 64, 80, Graphics.HCENTER | Graphics.TOP);
                    switch (selRow) {
                    case 0:
                        g.drawString("\u635F\u5931\u91D1\u94B11000", 64 - g.getFont().stringWidth("\u635F\u5931\u91D1\u94B11000") / 2, 130,
                                     Graphics.TOP | Graphics.LEFT);
                        break;
                    case 1:
                        g.drawString("\u635F\u5931\u91D1\u94B12000", 64 - g.getFont().stringWidth("\u635F\u5931\u91D1\u94B12000") / 2, 130,
                                     Graphics.TOP | Graphics.LEFT);
                        break;
                    case 2:
                        g.drawString("\u635F\u5931\u91D1\u94B12000", 64 - g.getFont().stringWidth("\u635F\u5931\u91D1\u94B12000") / 2, 130,
                                     Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                }

            }
            else if (GameUtils.mode == 2) {
                // On a win, the dialog and portrait depend on the points. The level's slot is only
                // ever raised, to 1, 2 or 3.
                if (GameUtils.loadedData[(selRow + 2)] != 4) {
                    switch (selRow) {
                    case 0:
                        // Level 0 splits at 5 and 8 points, level 1 at 10 and 12, level 2 at 15
                        // and 20.
                        if (GameUtils.loadedData[1] < 5) {
                            levelText = GameUtils.splitByWidth(GameUtils.getDialogText(selRow, 3), 9);
                            if (GameUtils.loadedData[(selRow + 2)] <= 0) {
                                GameUtils.loadedData[(selRow + 2)] = 1;
                            }
                        }
                        else if (GameUtils.loadedData[1] >= 5 && GameUtils.loadedData[1] < 8) {
                            levelText = GameUtils.splitByWidth(GameUtils.getDialogText(selRow, 4), 9);
                            if (GameUtils.loadedData[(selRow + 2)] <= 1) {
                                GameUtils.loadedData[(selRow + 2)] = 2;
                            }
                        }
                        else if (GameUtils.loadedData[1] >= 8) {
                            levelText = GameUtils.splitByWidth(GameUtils.getDialogText(selRow, 5), 9);
                            if (GameUtils.loadedData[(selRow + 2)] <= 2) {
                                GameUtils.loadedData[(selRow + 2)] = 3;
                            }
                        }
                        break;
                    case 1:
                        if (GameUtils.loadedData[1] < 10) {
                            levelText = GameUtils.splitByWidth(GameUtils.getDialogText(selRow, 3), 9);
                            if (GameUtils.loadedData[(selRow + 2)] <= 0) {
                                GameUtils.loadedData[(selRow + 2)] = 1;
                            }
                        }
                        else if (GameUtils.loadedData[1] >= 10 && GameUtils.loadedData[1] < 12) {
                            levelText = GameUtils.splitByWidth(GameUtils.getDialogText(selRow, 4), 9);
                            if (GameUtils.loadedData[(selRow + 2)] <= 1) {
                                GameUtils.loadedData[(selRow + 2)] = 2;
                            }
                        }
                        else if (GameUtils.loadedData[1] >= 12) {
                            levelText = GameUtils.splitByWidth(GameUtils.getDialogText(selRow, 5), 9);
                            if (GameUtils.loadedData[(selRow + 2)] <= 2) {
                                GameUtils.loadedData[(selRow + 2)] = 3;
                            }
                        }
                        break;
                    case 2:
                        if (GameUtils.loadedData[1] < 15) {
                            levelText = GameUtils.splitByWidth(GameUtils.getDialogText(selRow, 3), 9);
                            if (GameUtils.loadedData[(selRow + 2)] <= 0) {
                                GameUtils.loadedData[(selRow + 2)] = 1;
                            }
                        }
                        else if (GameUtils.loadedData[1] >= 15 && GameUtils.loadedData[1] < 20) {
                            levelText = GameUtils.splitByWidth(GameUtils.getDialogText(selRow, 4), 9);
                            if (GameUtils.loadedData[(selRow + 2)] <= 1) {
                                GameUtils.loadedData[(selRow + 2)] = 2;
                            }
                        }
                        else if (GameUtils.loadedData[1] >= 20) {
                            levelText = GameUtils.splitByWidth(GameUtils.getDialogText(selRow, 5), 9);
                            if (GameUtils.loadedData[(selRow + 2)] <= 2) {
                                GameUtils.loadedData[(selRow + 2)] = 3;
                            }
                        }
                        break;
                    }

                    switch (GameUtils.loadedData[(selRow + 2)]) {
                    case 1:
                        g.drawImage(bossImages[0], -12, 0, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 2:
                        g.drawImage(bossImages[1], -12, 0, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 3:
                        g.drawImage(bossImages[2], -12, 0, Graphics.TOP | Graphics.LEFT);
                        break;
                    }

                    g.setColor(0xffffff);
                    g.fillRect(8, 124, 112, 27);
                    g.setColor(0);
                    g.setClip(8, 124, 112, 27);
                    for (int i = 0; i < levelText.length - lastScreen + 2; i++) {
                        g.drawString(levelText[i + lastScreen - 2], 10, (126 + 12 * i), Graphics.TOP | Graphics.LEFT);
                    }

                }
                if (GameUtils.loadedData[(selRow + 2)] == 4) {
                    g.drawImage(resultImages[GameUtils.mode], 64, 80, Graphics.HCENTER | Graphics.TOP);

                    switch (selRow) {
                    case 0:
                        g.drawString("\u8D62\u53D6\u91D1\u94B12000", 64 - g.getFont().stringWidth("\u8D62\u53D6\u91D1\u94B12000") / 2, 130,
                                     Graphics.TOP | Graphics.LEFT);
                        break;
                    case 1:
                        g.drawString("\u8D62\u53D6\u91D1\u94B14000", 64 - g.getFont().stringWidth("\u8D62\u53D6\u91D1\u94B14000") / 2, 130,
                                     Graphics.TOP | Graphics.LEFT);
                        break;
                    case 2:
                        g.drawString("\u8D62\u53D6\u91D1\u94B14000", 64 - g.getFont().stringWidth("\u8D62\u53D6\u91D1\u94B14000") / 2, 130,
                                     Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                }

            }
            else if (GameUtils.mode == 1) {
                g.drawImage(resultImages[GameUtils.mode], 64, 80, Graphics.HCENTER | Graphics.TOP);
            }

            break;
        }
        // Discards any keys left this frame so they don't carry into the next one.
        clearKeys();
    }
    /**
     * In phase 3, animates the red, yellow and green lights in turn for 9 frames each. After 27
     * frames the race starts.
     */
    private void drawCountdown(Graphics g) {
        g.setClip(0, 0, 128, 160);
        switch (phase) {
        case 3:
            // Timer 13 gives light 1 (yellow), with frame (13 - 9) / 3 = 1. Each light steps
            // through its three frames every 3 ticks.
            int index = signalTimer / 9;
            switch (index) {
            case 0:
                signalSprites[0].drawFrame(signalTimer / 3, g, 52, 60);
                signalSprites[1].drawFrame(0, g, 64, 60);
                signalSprites[2].drawFrame(0, g, 76, 60);
                break;
            case 1:
                signalSprites[0].drawFrame(0, g, 52, 60);
                signalSprites[1].drawFrame((signalTimer - 9) / 3, g, 64, 60);
                signalSprites[2].drawFrame(0, g, 76, 60);
                break;
            case 2:
                signalSprites[0].drawFrame(0, g, 52, 60);
                signalSprites[1].drawFrame(0, g, 64, 60);
                signalSprites[2].drawFrame((signalTimer - 18) / 3, g, 76, 60);
                break;
            default:
                break;
            }
            signalTimer++;
            // The timer is compared only here, so the countdown always lasts exactly 27 frames.
            if (signalTimer >= 27) {
                setPhase((byte)1);
            }
            break;
        }
    }

    /**
     * Level dialog screen for state 13. Keys page through the level's dialog entries; when the
     * dialog ends, the race resources are released and the loading state starts.
     */
    private void drawDialog(Graphics g) {
        if (keyLatched != 0) {
            // Moves to the next two lines until lastScreen passes the text length. Only then is a
            // new dialog chosen.
            if (!levelCleared[selRow] && lastScreen < levelText.length) {
                lastScreen += 2;
            }
            else {
                if (levelCleared[selRow]) {
                    levelText = null;
                    textDone = true;
                }
                else {
                    // A level is playable only if it is level 0 or the level before it is cleared.
                    // A locked level shows dialog (3, 0) each time its text runs out.
                    if (selRow == 0 || (selRow >= 1 && levelCleared[(selRow - 1)])) {

                        if (raced[selRow]) {
                            textDone = true;
                            levelText = null;
                        }
                        else {
                            // A 9 in dialogSteps ends the level's dialog sequence. levelIdx is
                            // advanced before the lookup.
                            if (GameUtils.dialogSteps[selRow][(++levelIdx)] == 9) {
                                levelText = null;
                                textDone = true;
                            }
                            else {
                                levelText = GameUtils.splitByWidth(GameUtils.getDialogText(selRow, levelIdx), 9);
                                lastScreen = 2;
                            }


                        }

                    }
                    else if (!levelCleared[selRow]) {
                        levelText = GameUtils.splitByWidth(GameUtils.getDialogText(3, 0), 9);
                        lastScreen = 2;
                    }

                }
                // textDone stays set here. Whatever reads it next sees the dialog as finished.
                if (textDone) {
                    releaseSelect();
                    // Race sprites are released here and reloaded by the loading screen, which
                    // starts again because raceLoaded is cleared.
                    releaseRaceImages();
                    raceLoaded = false;
                    setState((byte)1);
                }
            }
        }
        // Draws the level map under the dialog: background, shop icon, one map frame per button,
        // and the cursor on selRow.
        g.drawImage(selectBg, 0, 0, Graphics.TOP | Graphics.LEFT);
        // The icon is drawn 4 px left of and 10 px below button 3, offset by half of 48 px.
        g.drawImage(shopImage, buttonPos[3][0] - 4 - 48 / 2, buttonPos[3][1] + 10 - 48 / 2, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < mapSprite.frameCount; i++) {
            mapSprite.drawFrame(i, g, buttonPos[i][0], buttonPos[i][1] + 10);
        }
        cursorSprite.draw(g, buttonPos[selRow][0], buttonPos[selRow][1]);
        g.setClip(0, 0, 128, 160);
        switch (GameUtils.loadedData[(selRow + 2)]) {
        case 1:
            g.drawImage(bossImages[0], -12, 0, Graphics.TOP | Graphics.LEFT);
            break;
        case 2:
            g.drawImage(bossImages[1], -12, 0, Graphics.TOP | Graphics.LEFT);
            break;
        case 3:
            g.drawImage(bossImages[2], -12, 0, Graphics.TOP | Graphics.LEFT);
            break;
        }
        g.setColor(0xffffff);
        g.fillRect(8, 125, 112, 26);
        g.setColor(0);
        g.setClip(8, 125, 112, 26);
        // Same two-line paging as the result screen, inside a 26 px box starting at y 125.
        for (int i = 0; i < levelText.length - lastScreen + 2; i++) {
            g.drawString(levelText[i + lastScreen - 2], 10, (126 + 12 * i), Graphics.TOP | Graphics.LEFT);
        }
    }
}
