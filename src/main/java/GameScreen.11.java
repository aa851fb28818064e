import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameMain {

    private static String[] labels;
    private static Sprite effect;
    private static SpriteSheet barSprite;
    private static SpriteSheet battleSheet;
    private static SpriteSheet armorIcon;
    private static SpriteSheet effect2;
    private static SpriteSheet bootIcon;
    static boolean busy;
    /**
     * Index into the command list: 0 returns to the menu, 6 attack, 7 magic, 8 item, 9 wait, 10
     * escape, 11 the instant-win command, 12 a second item list.
     */
    private static int hoverIndex;                                // chosen battle command
    private static int cursorY;
    static boolean fullScreen;
    /**
     * Last hero index shown on the reward screen; page 7 only moves it forward.
     */
    private static int itemCount3;
    /**
     * Battle page state machine: 0-4 cover the player's turn, 5, 6 and 100 the enemy turn, 7 round
     * rewards, 8 fleeing, 11 the instant-win effect, 17 the pause after a failed escape.
     */
    private static int pageIndex;                                 // current battle phase
    /**
     * Offset into GameData.actionData for the chosen action; fields are read at counter plus 0, 1,
     * 6, 7, 10 and 11. Pages 7, 8 and 9 reuse it as a tick count.
     */
    static int counter;
    /**
     * When true, targeting and area effects use side 1, the enemies; when false, side 0, the
     * party.
     */
    static boolean exitRequested;                                 // targets are on the enemy side
    /**
     * Index of the current target on the target side. Page 7 reuses it as the reward step, 0 to 4.
     */
    private static int fadeAlpha;
    /**
     * The hero that the chosen action is aimed at.
     */
    private static Hero combatState;
    /**
     * Index of the enemy whose turn is running.
     */
    private static int itemCount;
    private static int resetCounter;

    static int pendingCount = 0;
    private int animFrame;
    private static boolean equipFlag = false;
    static boolean fleeing = false;
    static boolean battleEnded = false;
    private static int textTick = 0;
    private static int endTick = 0;
    /**
     * Set on page 100 from the acting enemy's isDone(); when true, the enemy acts in place and
     * hits every living party member.
     */
    private static boolean isBattleEnded = false;

    private static int position;
    /**
     * Left offset of the scrolling skill text. It goes down by one each frame and wraps to
     * screenWidth - 8 once the text has left the left edge.
     */
    private static int battleLevel; // text scroll position
    /**
     * Makes the first win call finishRound() and every later win call loadSounds().
     */
    private static boolean firstRound = true;

    /**
     * Runs one frame of battle logic for the current page and draws the battle overlay, so every
     * state change here takes effect on the next frame.
     */
    private static void paintBattle(Graphics g) {
        Hero hero = Hero.getHero(0, selectedHero);
        for (int i = 0; i < Hero.heroes[1].length; ++i) {
            Hero hero2;
            if ((hero2 = Hero.heroes[1][i]) != null
                    && hero2.active) {
                g.setColor(0);
                int stat = hero2.getStat(10);
                int stat2 = hero2.getStat(11);
                // The bar is 20 px wide, centred on the enemy with its left edge 10 px to the
                // left.
                int barX = hero2.posX - Camera.viewX - 10;
                int barY = hero2.posY - Camera.viewY + 3;
                // Enemies with zero of stat 10 get no bar, which also keeps the width from being
                // 0.
                if (stat == 0) {
                    continue;
                }
                g.drawRect(barX, barY, 20, 3);
                g.setColor(16711680);
                // Fill is 18 px at full stat 10. For example 30 of 60 gives 30 * 18 / 60 = 9 px. A
                // stat 11 of 0 would throw on the division.
                g.fillRect(barX + 1, barY + 1, stat * 18 / stat2, 2);
            }
        }

        switch (pageIndex) {
            case 0: { // detect key to open combat menu

                if (GameCanvas.isKeyDown(32772)) {
                    // Opens the command menu for the selected hero. Page 1 then waits until busy
                    // clears and reads hoverIndex.
                    openMenu(2, selectedHero, hero.getStat(8));
                    pageIndex = 1; // select command action
                }
                break;
            }
            case 1: { // wait for player to confirm command
                if (!busy) {
                    switch (hoverIndex) { // jump to matching action page
                        case 0: {
                            pageIndex = 0;
                            break;
                        } // back to menu/target
                        case 6: {
                            pageIndex = 2;
                            counter = 0;
                            exitRequested = true;
                            // Attacks start on the first enemy that findIndex matches with kind 5.
                            fadeAlpha = Hero.findIndex(
                                    1,
                                    (byte) 5);
                            combatState = Hero
                                    .getHero(
                                            1,
                                            fadeAlpha);
                            break;
                        } // select attack
                        case 7:
                        case 8: {
                            switchScreen(15);
                            // Magic opens screen 15 in mode 2, items in mode 3. Page 0 is set
                            // again so the turn resumes when that screen returns.
                            resetCounter = hoverIndex == 7 ? 2 : 3;
                            pageIndex = 0;
                            break;
                        } // pick magic or use item
                        case 9: {
                            hero.waiting = true;
                            hero = pickActiveUnit(false);
                            break;
                        } // defend/wait
                        case 10: { // escape
                            int enemyCount = Hero.heroCount[1];
                            boolean blocked = false;
                            // If any enemy has effect 0/1, escape fails at once.
                            for (int k = 0; k < enemyCount; ++k) {
                                if (Hero.getHero(
                                        1,
                                        k).hasEffect(0,
                                        1)) {
                                    blocked = true;
                                    break;
                                }
                            }

                            if (!blocked
                                    && !Hero.canPay(
                                    0,
                                    (byte) 0)) {
                                int roll;
                                // Escape works only when the roll is 1 to 19, about 19% if
                                // roll(100) returns 0 to 99.
                                boolean escaped = (roll = Hero
                                        .roll(100)) > 0
                                        && roll < 20; // escape roll
                                if (escaped) {
                                    counter = 0;
                                    pageIndex = 8;
                                    break;
                                }
                            }

                            // Reached on a failed roll and also when blocked, because only a
                            // success leaves the case early.
                            showMessage("逃跑失败");
                            pageIndex = 17;
                            break;
                        }
                        case 11: { // \u706d
                            // Battles that set fleeing turn this command off.
                            if (fleeing) {
                                showMessage("此战斗不可使用“灭”功能");
                                pageIndex = 0;
                                break;
                            }

                            switchScreen(18);
                            pageIndex = 11;
                            Camera.startFade(16711680);
                            // The sprite is made once and kept until page 11 disposes of it, so
                            // using the command again does not load it twice.
                            if (effect == null) {
                                effect = Sprite.create(169,
                                        -1, 0, 0);
                                effect.setAnimation(168, 1, false, true);
                                break;
                            }

                            break;
                        }
                        case 12: { // item menu
                            switchScreen(15);
                            resetCounter = 4;
                            pageIndex = 0;
                            break;
                        }
                    }
                }

                break;
            }
            case 2: { // choose target
                // The direction key comes back as a signed step; 0 means no key was pressed, so
                // the target stays the same.
                int onDirectionKey = navigate(0, -2, 2,
                        3);
                int side = exitRequested ? 1 : 0;

                if (onDirectionKey != 0) {
                    // actionData[counter + 10] picks the targeting rule. 1, 2 and 3 each need
                    // canPay with the matching kind 0, 1, 2. 0 cycles through kind 5 targets.
                    if (GameData.actionData[counter + 10] != 0) {
                        if (GameData.actionData[counter
                                + 10] == 1
                                && Hero.canPay(
                                0,
                                (byte) 0)) {
                            int next;
                            // findTarget returns -1 when there is no next target, and then the
                            // current index is kept.
                            if ((next = Hero.findTarget(
                                    side,
                                    fadeAlpha,
                                    (byte) 0,
                                    onDirectionKey)) != -1) {
                                fadeAlpha = next;
                            }

                            combatState = Hero
                                    .getHero(
                                            side,
                                            fadeAlpha);
                        }
                        if (GameData.actionData[counter
                                + 10] == 2
                                && Hero.canPay(
                                0,
                                (byte) 1)) {
                            int next;
                            if ((next = Hero.findTarget(
                                    side,
                                    fadeAlpha,
                                    (byte) 1,
                                    onDirectionKey)) != -1) {
                                fadeAlpha = next;
                            }

                            combatState = Hero
                                    .getHero(
                                            side,
                                            fadeAlpha);
                        }

                        if (GameData.actionData[counter
                                + 10] == 3
                                && Hero.canPay(
                                0,
                                (byte) 2)) {
                            int next;
                            if ((next = Hero.findTarget(
                                    side,
                                    fadeAlpha,
                                    (byte) 2,
                                    onDirectionKey)) != -1) {
                                fadeAlpha = next;
                            }

                            combatState = Hero
                                    .getHero(
                                            side,
                                            fadeAlpha);
                        }
                    } else {
                        int next;
                        if ((next = Hero.findTarget(
                                side,
                                fadeAlpha,
                                (byte) 5,
                                onDirectionKey)) != -1) {
                            fadeAlpha = next;
                        } else {
                            fadeAlpha = Hero.findIndex(
                                    side,
                                    (byte) 5);
                        }

                        combatState = Hero
                                .getHero(side,
                                        fadeAlpha);
                    }
                }

                if (GameCanvas
                        .isKeyDown(32772)
                        || GameCanvas
                        .isKeyDown(16389)) { // confirm attack
                    pageIndex = 3;
                    // prepare() runs once as the action is confirmed, before page 3 applies it.
                    hero.prepare();
                    break;
                }

                if (GameCanvas.isKeyDown(16390)) { // cancel
                    pageIndex = 0;
                    equipFlag = false;
                    break;
                }
                break;
            }
            case 3: { // action animation preview
                // Page 3 runs for a single frame; it always moves to page 4.
                equipFlag = false;
                hero.target = combatState;

                // Each branch either sets the hero's state and leaves the block, or uses plain
                // break to fall through to the shared restore/heal code after the switch.
                applyAction: {
                    switch (hoverIndex) {
                        case 6: {
                            counter = 0;
                            hero.hpDelta = 0;
                            hero.setState(3);
                            break applyAction;
                        }
                        case 7: {
                            // The MP cost at actionData[counter + 7] is taken off stat 15 before
                            // the spell's effect is worked out.
                            hero
                                    .changeStat(
                                            15,
                                            -(int) GameData.actionData[counter
                                                    + 7]);
                            short skill;
                            // Skill values 1 and 2 apply a status through applySkill; any other
                            // value is a plain amount.
                            if ((skill = GameData.actionData[counter + 11]) != 1 && skill != 2) {
                                // A zero or negative amount is damage, passed on as hpDelta to the
                                // attack state 2.
                                if (GameData.actionData[counter] <= 0) {
                                    hero.hpDelta = (int) GameData.actionData[counter];
                                    hero.setState(2);
                                    break applyAction;
                                }
                                // a positive value is applied like a restoring action below
                                break;
                            }

                            // -2 in actionData[counter + 6] marks an action that hits the whole
                            // side; here it applies the skill to every party hero.
                            if (GameData.actionData[counter + 6] == -2) {
                                for (int k = 0; k < Hero.heroCount[0]; ++k) {
                                    Hero hero3;
                                    (hero3 = Hero.heroes[0][k])
                                            .applySkill(skill);
                                }
                                break applyAction;
                            }

                            combatState
                                    .applySkill(skill);
                            break applyAction;
                        }
                        case 8: {
                            break;
                        }
                        default: {
                            break applyAction;
                        }
                    }

                    if (hoverIndex == 8) {
                        // Items put a delay on slot counter / 13, so an item record is taken to be
                        // 13 entries long. For example counter 26 is slot 2.
                        Hero.setDelay(
                                counter / 13,
                                -1);
                    }

                    hero.setState(1);
                    hero.color = 11;
                    // Area action: every living hero on the target side gets the same percentage
                    // change.
                    if (GameData.actionData[counter + 6] == -2) {
                        int targetSide = exitRequested ? 1
                                : 0;

                        for (int k = 0; k < Hero.heroCount[targetSide]; ++k) {
                            Hero hero2;
                            if ((hero2 = Hero.heroes[targetSide][k])
                                    .getStat(10) > 0) {
                                if (hero2 != hero) {
                                    hero2.setState(8);
                                }

                                hero2
                                        .setAnimState(
                                                165,
                                                0,
                                                false,
                                                true);
                                hero2.color = 11;
                                // The deltas are percentages of the maximum. For example, max HP
                                // 200 with actionData 25 gives 200 * 25 / 100 = 50 HP.
                                hero2.hpDelta = hero2
                                        .getStat(11)
                                        * GameData.actionData[counter]
                                        / 100;
                                hero2.mpDelta = hero2
                                        .getStat(16)
                                        * GameData.actionData[counter + 1]
                                        / 100;
                                hero2
                                        .changeStat(
                                                10,
                                                hero2.hpDelta);
                                hero2
                                        .changeStat(
                                                15,
                                                hero2.mpDelta);
                            }
                        }
                    } else {
                        if (combatState != hero) {
                            combatState.color = 11;
                            combatState.setState(8);
                        }

                        // Values 1 to 3 of the targeting rule clear a status instead of changing
                        // HP or MP.
                        if (GameData.actionData[counter + 10] == 1) {
                            combatState
                                    .resetTurn();
                        } else if (GameData.actionData[counter + 10] == 2) {
                            combatState.flipped = false;
                            combatState.spinAngle = 0;
                            combatState.spinTimer = 0;
                        } else if (GameData.actionData[counter + 10] == 3) {
                            combatState.flippedAlt = false;
                            combatState.spinStep = 0;
                            combatState.spinTimer = 0;
                        } else {
                            combatState.setAnimState(
                                    165, 0,
                                    false, true);
                            combatState.color = 11;
                            int n2 = combatState
                                    .getStat(11);
                            combatState.hpDelta = n2
                                    * GameData.actionData[counter]
                                    / 100;
                            n2 = combatState
                                    .getStat(16);
                            combatState.mpDelta = n2
                                    * GameData.actionData[counter + 1]
                                    / 100;
                            combatState.changeStat(
                                    10,
                                    combatState.hpDelta);
                            combatState.changeStat(
                                    15,
                                    combatState.mpDelta);
                        }
                    }
                }

                pageIndex = 4;
                break;
            }
            case 4: { // apply action results
                // Drawn every frame until the acting hero is ready. Damage uses the target's color
                // and healing or items use the actor's color.
                if (GameData.actionData[counter + 6] == -2) {
                    int targetSide = exitRequested ? 1
                            : 0;

                    for (int k = 0; k < Hero.heroCount[targetSide]; ++k) {
                        drawDamageNumbers(
                                g,
                                Hero.heroes[targetSide][k],
                                hoverIndex != 8
                                        && GameData.actionData[counter] < 0 ? hero.target.color
                                        : hero.color);
                    }
                } else {
                    drawDamageNumbers(
                            g,
                            hero.target,
                            hoverIndex == 8
                                    || GameData.actionData[counter] >= 0
                                    && counter > 0 ? hero.color
                                    : hero.target.color);
                }

                if (hero.isReady()) {
                    hero.moveTo(hero.targetX,
                            hero.targetY, false);
                    // isKeyHit(1, 7) is checked once the actor is back; if it is true, the battle
                    // is won.
                    if (Hero.isKeyHit(
                            1,
                            (byte) 7)) {
                        battleEnded = true;
                        fleeing = false;
                        if (firstRound) {
                            firstRound = false;
                            finishRound();
                            break;
                        }

                        loadSounds();
                    } else {
                        // Battle goes on: the next party unit that can act takes over.
                        hero = pickActiveUnit(false);
                    }
                }
                break;
            }
            case 5: { // enemy attack action setup
                Hero hero2 = Hero.getHero(
                        1,
                        itemCount);
                // An enemy that is done uses state 2 against the whole party; otherwise state 3
                // against one target.
                if (isBattleEnded) {
                    hero2.setState(2);
                } else {
                    hero2.setState(3);
                }

                pageIndex = 6;
                break;
            }
            case 6: { // enemy attack preview
                Hero hero2;
                if (isBattleEnded) {
                    hero2 = Hero.getHero(
                            1,
                            itemCount);

                    for (int k = 0; k < Hero.heroCount[0]; ++k) {
                        Hero hero3;
                        if ((hero3 = Hero.heroes[0][k])
                                .getStat(10) > 0) {
                            drawDamageNumbers(
                                    g,
                                    hero3,
                                    hero2.target.color);
                        }
                    }
                } else {
                    hero2 = Hero.getHero(
                            1,
                            itemCount);
                    drawDamageNumbers(g,
                            hero2.target,
                            hero2.target.color);
                }

                if (hero2.isReady()) {
                    hero2.moveTo(
                            hero2.targetX,
                            hero2.targetY, false);
                    // The same check for side 0 ends the battle as a loss, unless fleeing, which
                    // ends the round instead.
                    if (Hero.isKeyHit(
                            0,
                            (byte) 7)) {
                        battleEnded = false;
                        if (fleeing) {
                            finishRound();
                            fleeing = false;
                            break;
                        }

                        Hero.setTurnOver(true);
                        switchScreen(11);
                        break;
                    }
                    int next;
                    // Another enemy still has to act, so loop back through page 100 with it.
                    if ((next = Hero.findTarget(
                            1,
                            itemCount,
                            (byte) 4,
                            0)) != -1) {
                        itemCount = next;
                        pageIndex = 100;
                    } else if (Hero.findIndex(
                            0,
                            (byte) 4) == -1) {
                        selectedHero = 0;
                        itemCount = Hero.findIndex(
                                1,
                                (byte) 4);
                        pageIndex = 100;
                        tickBuffTimers(0);
                        tickPoisonEffects(1);
                    } else {
                        // Control goes back to the player: the first party hero that can act takes
                        // the turn, and timers tick.
                        pageIndex = 0;
                        selectedHero = Hero.findIndex(
                                0,
                                (byte) 4);
                        hero = Hero.getHero(
                                0,
                                selectedHero);
                        Hero.selectHero(0);
                        tickBuffTimers(0);
                        tickPoisonEffects(1);
                    }

                    // Flags on both sides are cleared only after the turn has changed hands.
                    Hero.resetFlag(0);
                    Hero.resetFlag(1);
                }
                break;
            }
            case 7: { // round rewards
                boolean advance = false;
                ++counter;

                // Each reward step moves on after 20 ticks or at the confirm key, whichever comes
                // first.
                if (counter > 20
                        || GameCanvas
                        .isKeyDown(32772)) {
                    advance = true;
                    counter = 0;
                }

                // Reward steps run in order: 0 per-hero rewards, 1 timer rewards, 2 queued
                // rewards, 4 wrap-up. A step with nothing to show is skipped by adding more than
                // one.
                switch (fadeAlpha) {
                    case 0: {
                        if (advance) {
                            int found;
                            // A later hero is shown and advance is cleared, so step 0 repeats
                            // until no hero is left.
                            if ((found = Hero.findTarget(
                                    0,
                                    itemCount3,
                                    (byte) 6,
                                    0)) > itemCount3) {
                                showRewards(
                                        itemCount3 = found,
                                        0);
                                advance = false;
                            } else if (Hero.turnDone) {
                                showRewards(0, 3);
                            } else if (Hero.roundTimers[1] > 0) {
                                showRewards(
                                        itemCount3,
                                        1);
                                ++fadeAlpha;
                            } else if (Hero.queuedCount > 0) {
                                showRewards(
                                        itemCount3 = 2,
                                        2);
                                fadeAlpha += 2;
                            } else {
                                fadeAlpha += 3;
                            }
                        }
                        break;
                    }
                    case 1: {
                        if (advance) {
                            if (Hero.roundTimers[1] > 0) {
                                showRewards(
                                        itemCount3,
                                        1);
                            } else if (Hero.queuedCount > 0) {
                                showRewards(
                                        itemCount3 = 2,
                                        2);
                                ++fadeAlpha;
                            } else {
                                fadeAlpha += 2;
                            }
                        }
                        break;
                    }
                    case 2: {
                        if (advance) {
                            if (Hero.queuedCount > 0) {
                                showRewards(
                                        itemCount3 = 2,
                                        2);
                            } else {
                                ++fadeAlpha;
                            }
                        }
                        break;
                    }
                    // Step 4 does its work every frame it is reached, because no page change here
                    // leaves page 7.
                    case 4: {
                        loadActions();
                        Hero.setTurnOver(true);
                        Hero.turnDone = false;
                        break;
                    }
                }

                if (advance) {
                    ++fadeAlpha;
                    break;
                }
                break;
            }
            case 8: { // flee animation
                Hero.setAnim(0, 8, 0);
                ++counter;
                // The flee animation runs about 16 frames and then ends the turn.
                if (counter > 15) {
                    Hero.setTurnOver(true);
                }
                break;
            }
            case 17: { // wait after a failed escape
                ++textTick;
                // Waits 8 frames after the failure message before the turn passes on.
                if (textTick == 8) {
                    textTick = 0;
                    loadActions();
                    hero = pickActiveUnit(true);
                }
                break;
            }
            case 100: { // prepare enemy turn
                exitRequested = false;
                Hero hero2 = Hero.getHero(
                        1,
                        itemCount);
                hero2.target = Hero.getHeroAt(0);
                isBattleEnded = hero2.isDone();
                hero2.prepare();
                // An enemy that acts against one target walks up to 50 px left of it; a
                // whole-party attack stays in place.
                if (!isBattleEnded) {
                    hero2
                            .moveTo(
                                    hero2.target.posX - 50,
                                    hero2.target.posY,
                                    true);
                }

                pageIndex = 5;
                break;
            }
            case 11: { // \u706d effect animation
                // Three copies of the effect are drawn, offset around the focused hero.
                if (effect != null) {
                    effect.draw(
                            g,
                            Hero.focusHero.posX
                                    - Camera.viewX
                                    - 120,
                            Hero.focusHero.posY
                                    - Camera.viewY
                                    - 30);
                    effect.draw(
                            g,
                            Hero.focusHero.posX
                                    - Camera.viewX
                                    - 70,
                            Hero.focusHero.posY
                                    - Camera.viewY
                                    + 30);
                    effect.draw(
                            g,
                            Hero.focusHero.posX
                                    - Camera.viewX
                                    - 85,
                            Hero.focusHero.posY
                                    - Camera.viewY
                                    + 80);
                }

                // Post-increment: the win comes on the 11th frame, once endTick was already above
                // 9.
                if (endTick++ > 9) {
                    endTick = 0;
                    battleEnded = true;
                    fleeing = false;
                    if (firstRound) {
                        firstRound = false;
                        finishRound();
                    } else {
                        loadSounds();
                    }

                    // Every enemy is switched off so no further bars or turns happen.
                    for (int k = 0; k < Hero.heroes[1].length; ++k) {
                        if (Hero.heroes[1][k] != null) {
                            Hero.heroes[1][k].active = false;
                        }
                    }

                    Camera.stopFade();
                    Hero.screenDirty = false;
                    if (effect != null) {
                        effect.dispose(true);
                        effect = null;
                    }
                }
                break;
            }
        }

        // The pointer marker is drawn only while choosing: above the actor on pages 0 and 1, and
        // above the target or every living target on page 2.
        if (pageIndex < 3 && fullScreen) {
            if (pageIndex == 0 || pageIndex == 1) {
                barSprite.drawFrame(
                        g,
                        26,
                        hero.posX - Camera.viewX,
                        hero.posY - Camera.viewY - 50,
                        false);
            } else if (hoverIndex == 6
                    || GameData.actionData[counter + 6] != -2) {
                barSprite.drawFrame(
                        g,
                        26,
                        combatState.posX
                                - Camera.viewX,
                        combatState.posY
                                - Camera.viewY - 50,
                        false);
            } else {
                int targetSide = exitRequested ? 1
                        : 0;

                for (int i = 0; i < Hero.heroCount[targetSide]; ++i) {
                    Hero hero2;
                    if ((hero2 = Hero.heroes[targetSide][i])
                            .getStat(10) > 0) {
                        barSprite
                                .drawFrame(
                                        g,
                                        26,
                                        hero2.posX
                                                - Camera.viewX,
                                        hero2.posY
                                                - Camera.viewY - 50,
                                        false);
                    }
                }
            }
        }

        // Frame 29, the bottom panel, is centred by placing it at half its width; bounds[2] is
        // taken as that width.
        int[] bounds = new int[6];
        barSprite.getBounds(bounds, 29);
        barSprite.drawFrame(
                g,
                29,
                bounds[2] >> 1,
                GameCanvas.screenHeight, false);
        switch (pageIndex) {
            case 2: {
                if (equipFlag) {
                    drawPanelFrame(
                            g, 10, 10, false);
                    g.setClip(8, 5,
                            GameCanvas.screenWidth - 16, 20);
                    position = g.getFont()
                            .stringWidth(
                                    buildSkillText(counter));
                    // Post-decrement: the check uses the old offset, so the text wraps only once
                    // it has fully left the view.
                    if (battleLevel-- + position < 0) {
                        battleLevel = GameCanvas.screenWidth - 8;
                    }

                    drawOutlinedText(
                            g,
                            buildSkillText(counter),
                            5 + battleLevel,
                            6, 14794359, 3674113,
                            20);
                    GameCanvas
                            .restoreClip(g);
                    break;
                }
                break;
            }
            // During animation pages every party member's HP and MP is shown, in columns 75 px
            // apart, and the method returns early.
            case 5:
            case 6:
            case 7:
            case 8:
            case 11:
            case 17:
            case 100: {
                for (int i = 0; i < Hero.heroCount[0]; ++i) {
                    Hero hero2 = Hero.heroes[0][i];
                    fonts[0].drawString(
                            names[hero2
                                    .getStat(8)],
                            g, 16 + i * 75,
                            GameCanvas.screenHeight - 53,
                            20);
                    drawSlider(g, 16 + i * 75,
                            GameCanvas.screenHeight - 35,
                            50);

                    for (int k = 0; k < 50; ++k) {
                        // Draws one 1 px segment for each filled part of the 50 px bar. For
                        // example 40/80 HP fills k from 0 to 24. A stat 11 of 0 would throw.
                        if (k < 50 * hero2.getStat(10)
                                / hero2
                                .getStat(11)) {
                            barSprite.drawFrame(
                                    g,
                                    20,
                                    19 + k * 1 + i * 75,
                                    GameCanvas.screenHeight - 35 - 3,
                                    false);
                        }
                    }

                    fonts[1]
                            .drawString(
                                    new StringBuffer()
                                            .append(hero2
                                                    .getStat(10))
                                            .append("/")
                                            .append(hero2
                                                    .getStat(11))
                                            .toString(), g,
                                    48 + i * 75,
                                    GameCanvas.screenHeight - 46, 17);
                    drawSlider(g, 16 + i * 75,
                            GameCanvas.screenHeight - 17,
                            50);

                    for (int k = 0; k < 50; ++k) {
                        if (k < 50 * hero2.getStat(15)
                                / hero2
                                .getStat(16)) {
                            barSprite.drawFrame(
                                    g,
                                    21,
                                    19 + k * 1 + i * 75,
                                    GameCanvas.screenHeight - 17 - 3,
                                    false);
                        }
                    }

                    fonts[1]
                            .drawString(
                                    new StringBuffer()
                                            .append(hero2
                                                    .getStat(15))
                                            .append("/")
                                            .append(hero2
                                                    .getStat(16))
                                            .toString(), g,
                                    48 + i * 75,
                                    GameCanvas.screenHeight - 28, 17);
                }
                return;
            }
        }

        // On the other pages only the selected hero is shown, with a portrait and longer 90 px
        // bars.
        for (int i = 0; i < Hero.heroCount[0]; ++i) {
            if (selectedHero == i) {
                Hero hero2 = Hero.heroes[0][i];
                // Portraits are drawn only on screens 208 px wide or more.
                if (GameCanvas.screenWidth >= 208) {
                    switch (hero2.kind) { // draw portrait for the hero's kind
                        case 0: {
                            battleSheet
                                    .drawFrame(
                                            g,
                                            hero2
                                                    .getStat(9),
                                            0,
                                            GameCanvas.screenHeight,
                                            false);
                            break;
                        }
                        case 1: {
                            armorIcon
                                    .drawFrame(
                                            g,
                                            hero2
                                                    .getStat(9),
                                            0,
                                            GameCanvas.screenHeight,
                                            false);
                            break;
                        }
                        case 2: {
                            effect2.drawFrame(g,
                                    hero2
                                            .getStat(9),
                                    0,
                                    GameCanvas.screenHeight,
                                    false);
                            break;
                        }
                        case 3: {
                            bootIcon
                                    .drawFrame(
                                            g,
                                            hero2
                                                    .getStat(9),
                                            0,
                                            GameCanvas.screenHeight,
                                            false);
                            break;
                        }
                    }
                }

                drawSlider(g, 120,
                        GameCanvas.screenHeight - 35, 90);

                for (int k = 0; k < 90; ++k) {
                    // Same fill rule with 90 segments. For example 30/120 HP gives 22 segments.
                    if (k < 90 * hero2.getStat(10)
                            / hero2
                            .getStat(11)) {
                        barSprite
                                .drawFrame(g, 20,
                                        123 + k
                                                * 1,
                                        GameCanvas.screenHeight - 35 - 3,
                                        false);
                    }
                }

                fonts[1].drawString(
                        new StringBuffer()
                                .append(hero2
                                        .getStat(10))
                                .append("/")
                                .append(hero2
                                        .getStat(11))
                                .toString(),
                        g,
                        166,
                        GameCanvas.screenHeight - 46,
                        17);
                drawSlider(g, 120,
                        GameCanvas.screenHeight - 17, 90);

                for (int k = 0; k < 90; ++k) {
                    if (k < 90 * hero2.getStat(15)
                            / hero2
                            .getStat(16)) {
                        barSprite
                                .drawFrame(g, 21,
                                        123 + k
                                                * 1,
                                        GameCanvas.screenHeight - 17 - 3,
                                        false);
                    }
                }

                fonts[1].drawString(
                        new StringBuffer()
                                .append(hero2
                                        .getStat(15))
                                .append("/")
                                .append(hero2
                                        .getStat(16))
                                .toString(),
                        g,
                        166,
                        GameCanvas.screenHeight - 28,
                        17);
            }
        }
    }

}
