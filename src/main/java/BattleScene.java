/*
 * Runs a turn-based battle as a static state machine: enter resets the timers, makes sure the
 * bullet pool exists and switches to state 0, after which the host calls step for logic and paint
 * for drawing once per frame. changeState runs the exit hook of the old state and the enter hook
 * of the new one. loadUnits fills playerUnits, enemyUnits and allUnits, the turn gauges decide who
 * acts, and either the menu or the enemy's chooseAction fills actionData and the candidate target
 * lists, which applyEffect or applyItem resolve on a hit frame. Animation frame events feed a
 * fixed pool of bullet records that step moves and paint draws. After the result pages the scene
 * fades out, resets the heroes and hands control back to GameCanvas according to the battle mode,
 * and release drops the shared references.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle scene with a nine-state machine driven by step and paint, whose state is kept in static
 * fields. The states are: 0 fade in and load, 1 units settle, 2 turn gauges tick, 3 enemy picks an
 * action, 4 enemy acts, 5 player menu, 6 player acts, 7 result, 8 fade out and leave. Every method
 * first compares one guardKey field with the matching Guard.keys entry; on a mismatch
 * it returns at once with null, false, 0 or no effect.
 */
public class BattleScene extends Actor {
    /**
     * Layouts are indexed [side][count - 1], with side 0 for players and 1 for enemies, and each
     * holds x,y pairs. Both sides have layouts for one to four units.
     */
    public static final short[][][] formationLayouts = new short[][][]{new short[][]{new short[]{195, 165}, new short[]{195, 130, 195, 195}, new short[]{195, 130, 165, 165, 195, 195}, new short[]{140, 84, 140, 90, 140, 130, 140, 137}}, new short[][]{new short[]{50, 165}, new short[]{30, 130, 30, 195}, new short[]{30, 130, 65, 165, 30, 195}, new short[]{30, 110, 65, 140, 30, 175, 65, 205}}};
    /**
     * Players come first, then enemies, so an index below playerUnits.length is a hero.
     */
    public static Actor[] allUnits;
    public static Actor[] enemyUnits;
    public static Actor[] playerUnits;
    private static int battleOutcome;
    /**
     * Slot 0 counts steps since the last changeState, slot 1 is a pause before gauges fill again
     * after an action, slot 2 counts down the label painted in state 2, and slots 3 and 4 are the
     * cursor's offset and direction.
     */
    private static int[] timers = new int[10];
    private static byte preState;
    private static byte currentState;
    private static byte nextState;
    public static BattleScene playerHero;
    public static int selectedIndex;
    public static Image backgroundImage;
    public static Image cursorImage;
    public static Image numberImage;
    /**
     * Distinct ids gathered by loadUnits: the heroes' props[16] values first, then enemy props[6]
     * values not already present.
     */
    private static int[] unitIds;
    /**
     * Index of the unit whose turn it is, into playerUnits in states 5 and 6 and into enemyUnits
     * in states 3 and 4; gaugeUpdate sets it when a gauge fills.
     */
    private static int activeIndex;
    /**
     * Side index of the single chosen target, parsed back from candidateLabels; the attack paint
     * uses it to draw the attacker over that unit, and -1 means none.
     */
    private static int candidateIndex;
    /**
     * Position in candidateUnits and candidateLabels of the single target being picked.
     */
    private static int targetSlot;
    private static Actor targetUnit;
    /**
     * Possible targets for the current action; candidateLabels holds each one's index within its
     * side as a String at the same position, so the two Vectors must be filled and cleared
     * together.
     */
    private static Vector candidateUnits = new Vector();
    private static Vector candidateLabels = new Vector();
    public static final int[] slotTemplateA = new int[]{0, -1, 2, -1, -1, 0};
    public static final int[] slotTemplateB = new int[]{3, -1, -1, -1, -1, 0};
    public static final int[] slotTemplateC = new int[]{4, -1, -1, -1, -1, 0};
    /**
     * Effect spawned on the caster when an action begins; its hit frame can trigger the action
     * just as the caster's own hit frame can.
     */
    private static EffectSprite primaryAction;
    /**
     * Effect spawned on the last target the action landed on; once it finishes, the action state
     * ends.
     */
    private static EffectSprite secondaryAction;
    /**
     * Copied from actionData[2]: 0 and 1 aim at the acting unit's own side, 2 and 3 at the other
     * side, 4 at the acting unit itself, 5 and 6 at downed allies; 0, 2, 4 and 5 hit one unit, 1,
     * 3 and 6 every candidate, and -1 means no action.
     */
    private static int targetType;
    /**
     * Layout read here: [0] kind (0 plain hit, 1 skill, 2 item, 3 guard, 4 the menu option that
     * may open killConfirm), [1] skill or item id, [2] target type, [3] effect id on the caster,
     * [4] effect id on the target, [5] action variant.
     */
    private static int[] actionData;
    /**
     * Set by checkBattleEnd once either side has no unit free of flags 512 and 256; gauges stop
     * filling while it is true, and enter clears it.
     */
    public static boolean battleEnded;
    /**
     * Units whose settle action is done, each added once by settleUpdate.
     */
    private static Vector movedUnits;
    /**
     * While true, gaugePaint draws nothing; the end-of-battle path in gaugeUpdate clears it.
     */
    public static boolean waiting = false;
    /**
     * 0 while the command menu is open, 1 while a target is being picked.
     */
    private static int menuMode;
    /**
     * Set when the paid option is confirmed without enough money; while true, menuUpdate only
     * waits for any key and menuPaint shows only the notice.
     */
    public static boolean noMoneyWarning;
    /**
     * While true, menuUpdate handles only the proceed and back keys of the paid option and
     * menuPaint shows only its prompt.
     */
    public static boolean killConfirm;
    private static String message = "";
    /**
     * Vertical text offset of the current result page; it falls by 3 per paint while the text is
     * taller than the frame and is reset on each page change.
     */
    private static int scrollOffset;
    /**
     * Current result page; -1 shows the fixed label for outcome 2 before page 0.
     */
    private static int summaryIndex;
    /**
     * Result pages, each a run of lines joined with '&' by resultEnter.
     */
    private static Vector summaries = new Vector();
    private static Vector rewardLines = new Vector();
    private static Vector expLines = new Vector();
    private static Vector extraLines = new Vector();
    /**
     * Pool of 500 bullet records of 30 ints each, null for a free slot; bulletOwners at the same
     * index holds the actor a record follows, if any.
     */
    private static int[][] bullets;
    private static Actor[] bulletOwners;
    private static short[] scratchShort = new short[4];
    /**
     * Shared two-element buffer handed to Animation.advance; its contents change on every
     * advanceBulletAnimation call.
     */
    private static short[] scratchPair = new short[2];
    public static int guardKey14 = 24808;
    public static int guardKey15 = 58654;
    public static int guardKey16 = 49803;
    public static int guardKey17 = 58654;

    // stats[30..41] hold the encounter setup copied from props[16..27]
    public void copyStats() {
        if (guardKey16 != Guard.keys[16]) {
            return;
        }
        // A fresh 42-entry array replaces stats, so entries 0 to 29 start at zero. The copied
        // entries are read elsewhere as: 30 background (-1 tile map, -2 random image), 31 battle
        // mode, 32 spawn order (0 random), 33 to 40 four enemy id and level pairs (-1 id skipped),
        // and 41 the enemy source.
        stats = new short[42];
        stats[30] = props[16];
        stats[31] = props[17];
        stats[32] = props[18];
        stats[33] = props[19];
        stats[34] = props[20];
        stats[35] = props[21];
        stats[36] = props[22];
        stats[37] = props[23];
        stats[38] = props[24];
        stats[39] = props[25];
        stats[40] = props[26];
        stats[41] = props[27];
    }

    /**
     * Returns null on every path.
     */
    public byte[][] getLootTable() {
        if (guardKey15 != Guard.keys[15]) {
            return null;
        }
        return null;
    }

    public void update() {
        if (guardKey15 != Guard.keys[15]) {
            return;
        }
    }

    public void handleEvent(int value, boolean flag) {
        if (guardKey16 != Guard.keys[16]) {
            return;
        }
    }

    public byte getState() {
        if (guardKey16 != Guard.keys[16]) {
            return 0;
        }
        return 0;
    }

    public void paintOverlay(Graphics graphics, int x, int y) {
        if (guardKey16 != Guard.keys[16]) {
            return;
        }
    }

    /**
     * startBattle must run before enter, since enter returns at once while playerHero is null, and
     * spawnUnits, loadUnits, the paint code and leaveUpdate all read the encounter setup from
     * playerHero.stats.
     */
    public void startBattle() {
        if (guardKey14 != Guard.keys[14]) {
            return;
        }
        setHero(this);
    }

    /**
     * Builds the enemy list from the id and level pairs in stats[33..40]. With stats[32] equal to
     * 0 it draws a random count and random picks without repeats; otherwise it takes every listed
     * enemy in order, since pick stays 0 and each pick is removed. Returns null when every id is
     * -1. Each unit is faced, posed, set to its level, refilled and its gauge zeroed.
     */
    private Vector spawnUnits() {
        if (guardKey17 != Guard.keys[17]) {
            return null;
        }
        Vector ids = new Vector();
        Vector levels = new Vector();
        // i steps 33, 35, 37, 39, reading the id at i and the level at i + 1; both are kept as
        // Strings in two parallel Vectors.
        int i = 33;
        while (i <= 39) {
            if (stats[i] != -1) {
                ids.addElement(String.valueOf(stats[i]));
                levels.addElement(String.valueOf(stats[i + 1]));
            }
            i += 2;
        }
        int count = ids.size();
        if (count == 0) {
            return null;
        }
        // stats[32] == 0 means a random subset in random order
        if (stats[32] == 0) {
            // The count is Utils.random(count) plus one, so at least one enemy is requested even
            // when the random call yields 0.
            count = Utils.random(count) + 1;
        }
        Vector spawned = new Vector();
        // Each pass removes the picked pair, so no pair is used twice; a null unit still uses up
        // one pass, so the result can hold fewer units than count, or none at all.
        while (count-- > 0) {
            Actor unit;
            int pick = 0;
            if (stats[32] == 0) {
                pick = Utils.random(ids.size());
            }
            int id = Integer.parseInt((String) ids.elementAt(pick));
            int level = Integer.parseInt((String) levels.elementAt(pick));
            ids.removeElementAt(pick);
            levels.removeElementAt(pick);
            // stats[41] == 1 builds a new enemy from GameData.enemyInfo by id; any other value
            // looks up an existing actor with that id.
            if (stats[41] == 1) {
                unit = GameCanvas.createEnemy(GameData.enemyInfo[id], false);
            } else {
                unit = GameCanvas.getActor(id);
            }
            if (unit == null) continue;
            spawned.addElement(unit);
            unit.setFacing((short) 0);
            unit.setAction((short) 5);
            unit.handleEvent(level, false);
            // After resetStats, stats[1] is filled from stats[2] and stats[3] from stats[4], and
            // the turn gauge in stats[20] starts at 0.
            unit.stats[20] = 0;
            unit.resetStats();
            unit.stats[1] = unit.stats[2];
            unit.stats[3] = unit.stats[4];
            // Battle mode 3 sets each spawned unit's stats[5] to 10000 and gives it flag 2048,
            // which applyEffect treats as immune to damage.
            switch (playerHero.stats[31]) {
                case 3: {
                    unit.stats[5] = 10000;
                    unit.setFlag(2048);
                    break;
                }
                default:
                    break;
            }
        }
        return spawned;
    }

    /**
     * Counts, for each side, units lacking both flags 512 and 256 (standing) and units lacking
     * flag 256 (alive). battleEnded is set when a side has nobody standing, but the outcome uses
     * only the alive counts: -1 with no player alive, else 1 with no enemy alive, else -2. Returns
     * true unless the outcome is -2. Example: two heroes that both have flag 512 but not 256 stop
     * the gauges yet return false.
     */
    private static boolean checkBattleEnd() {
        if (guardKey16 != Guard.keys[16]) {
            return false;
        }
        int playersStanding = 0;
        int enemiesStanding = 0;
        int playersAlive = 0;
        int enemiesAlive = 0;
        int i = 0;
        while (i < playerUnits.length) {
            Actor unit = playerUnits[i];
            if (!unit.hasFlag(512) && !unit.hasFlag(256)) {
                ++playersStanding;
            }
            if (!unit.hasFlag(256)) {
                ++playersAlive;
            }
            ++i;
        }
        i = 0;
        while (i < enemyUnits.length) {
            Actor unit = enemyUnits[i];
            if (!unit.hasFlag(512) && !unit.hasFlag(256)) {
                ++enemiesStanding;
            }
            if (!unit.hasFlag(256)) {
                ++enemiesAlive;
            }
            ++i;
        }
        if (playersStanding == 0 || enemiesStanding == 0) {
            BattleScene.battleEnded = true;
        }
        // Players are checked first, so when neither side has a living unit the outcome is a loss
        // (-1).
        if (playersAlive == 0) {
            battleOutcome = -1;
        } else if (enemiesAlive == 0) {
            battleOutcome = 1;
        } else {
            battleOutcome = -2;
        }
        return battleOutcome != -2;
    }

    /**
     * Resolves one hit of an action on one target and returns whether it landed. Kind 0 pits the
     * attacker's stats[5] against the target's stats[6] through takeDamage; kind 1 applies the
     * GameData skill by its scope in action[2]; other kinds change nothing and return true. False
     * comes only from flag 2048 or a dodge on kind 0, or flag 2048 on a damaging skill, and
     * callers then spawn no effect on that target.
     */
    public static boolean applyEffect(Actor attacker, Actor target, int[] action) {
        if (guardKey16 != Guard.keys[16]) {
            return false;
        }
        int kind = action[0];
        int skill = action[1];
        switch (kind) {
            case 0: {
                if (target.hasFlag(2048)) {
                    return false;
                }
                // A successful Utils.chance roll on the target's stats[10] makes the hit miss; the
                // target shows a fixed label and takes nothing.
                if (Utils.chance(target.stats[10])) {
                    target.showText(0, "\u95ea\u907f");
                    return false;
                }
                short critRate = attacker.stats[9];
                int attack = attacker.stats[5];
                short defense = target.stats[6];
                boolean critical = false;
                // A roll on the attacker's stats[9] doubles attack before defense is applied, e.g.
                // attack 50 becomes 100 against defense 20.
                if (Utils.chance(critRate)) {
                    attack *= 2;
                    critical = true;
                }
                // takeDamage's result is shown negated, so 30 shows as -30; a result of 0 shows
                // nothing. On a critical the negated value goes into the label text instead.
                int damage = target.takeDamage(attack, defense);
                if (damage != 0) {
                    if (critical) {
                        target.showText(0, "\u66b4\u51fb" + String.valueOf(-damage));
                    } else {
                        target.showText(-damage, (String) null);
                    }
                }
                // Action 12 follows the hit when the target is dead afterwards and 10 otherwise,
                // even when the damage was 0.
                if (target.isDead()) {
                    target.setAction((short) 12);
                } else {
                    target.setAction((short) 10);
                }
                break;
            }
            case 1: {
                short[] info = GameData.skillInfo[skill];
                short[] effect = GameData.skillEffects[skill];
                int scope = action[2];
                target.receiveSkill(info[7], effect);
                // GameData.skillStatus holds pairs of status id and mode. A mode-1 pair inflicts
                // the status when a 30 roll succeeds; every other pair, including a mode-1 pair
                // whose roll fails, goes to the removal branch, and a label appears only when add
                // or remove reports a change.
                short[] statuses = GameData.skillStatus[skill];
                int i = 0;
                while (i < statuses.length) {
                    if (statuses[i + 1] == 1 && Utils.chance(30)) {
                        if (target.addStatus((int) statuses[i])) {
                            target.showText(0, "" + GameData.statusNames[statuses[i]]);
                        }
                    } else if (target.removeStatus(statuses[i])) {
                        target.showText(0, "\u51cf" + GameData.statusNames[statuses[i]]);
                    }
                    i += 2;
                }
                // scope is the target type: 0, 1 and 4 apply the skill modifiers to allies or
                // self, 2 and 3 deal damage to the other side, and 5 and 6 revive a unit with flag
                // 256 and then apply modifiers with the third argument false.
                switch (scope) {
                    case 0:
                    case 1:
                    case 4: {
                        target.applyModifiers(effect, true, true);
                        break;
                    }
                    case 2:
                    case 3: {
                        if (target.hasFlag(2048)) {
                            return false;
                        }
                        boolean critical = false;
                        int dealt;
                        if (effect[1] < 0) {
                            // negative value: percentage of max HP
                            int hpChange = target.stats[2] * effect[1] / 100;
                            if (hpChange == 0) {
                                hpChange = -1;
                            }
                            target.changeHp(hpChange);
                            dealt = -hpChange;
                        } else {
                            int power = 0;
                            short defense = 0;
                            // A positive effect[1] uses the full attack; otherwise a positive
                            // effect[7] scales attack by that percent, e.g. attack 80 with
                            // effect[7] 150 gives 120; with neither, power and defense stay 0 and
                            // a critical still doubles the 0.
                            if (effect[1] > 0) {
                                power = attacker.stats[5];
                                defense = target.stats[6];
                            } else if (effect[7] > 0) {
                                power = attacker.stats[5] * effect[7] / 100;
                                defense = target.stats[6];
                            }
                            if (Utils.chance(attacker.stats[9])) {
                                power *= 2;
                                critical = true;
                            }
                            dealt = target.takeDamage(power, defense);
                        }
                        if (dealt != 0) {
                            if (critical) {
                                target.showText(0, "\u66b4\u51fb" + String.valueOf(-dealt));
                            } else {
                                target.showText(-dealt, (String) null);
                            }
                        }
                        if (target.isDead()) {
                            target.setAction((short) 12);
                            return true;
                        }
                        target.setAction((short) 10);
                        return true;
                    }
                    case 5:
                    case 6: {
                        // A target with flag 256 first gets resetStats and a fixed label; the
                        // modifiers are then applied to downed and standing targets alike.
                        if (target.hasFlag(256)) {
                            target.resetStats();
                            target.showText(0, "\u590d\u6d3b");
                        }
                        target.applyModifiers(effect, true, false);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Runs when a player action ends: for a skill it calls changeMp with the negated
     * skillInfo[skill][9]; other kinds change nothing. Enemy actions do not call it.
     */
    private static void applyModifier(Actor unit, int[] action) {
        if (guardKey14 != Guard.keys[14]) {
            return;
        }
        switch (action[0]) {
            case 1: {
                unit.changeMp(-GameData.skillInfo[action[1]][9]);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Uses item action[1] on the given unit through Hero.useItem, then poses it with action 12 if
     * dead or 10 otherwise. consume is passed through as given; playerActUpdate passes 1 only for
     * the last target of a group.
     */
    public static boolean applyItem(Actor unit, int[] action, int consume) {
        if (guardKey17 != Guard.keys[17]) {
            return false;
        }
        boolean used = Hero.useItem(unit, action[1], consume);
        if (unit.isDead()) {
            unit.setAction((short) 12);
        } else {
            unit.setAction((short) 10);
        }
        return used;
    }

    /**
     * Spawns the visual effect for an action on its host. With no target the host is the caster
     * and the id is action[3]; with a target the host is the target and the id is action[4].
     * Returns null when GameCanvas.battleEffectAnim is -1 or the chosen id is -1, and callers then
     * keep no effect.
     */
    private static EffectSprite createEffect(Actor caster, int[] action, Actor target) {
        if (guardKey14 != Guard.keys[14]) {
            return null;
        }
        short animId = GameCanvas.battleEffectAnim;
        if (animId == -1) {
            return null;
        }
        int effectId;
        Actor host;
        if (target == null) {
            effectId = action[3];
            host = caster;
        } else {
            effectId = action[4];
            host = target;
        }
        if (effectId != -1) {
            return host.spawnEffect(animId, (short) effectId, host.props[8], host.props[9], 0, 0, false, (byte) 1, host.props[4]);
        }
        return null;
    }

    /**
     * Resets timers[0], runs the exit hook of the state being left and the enter hook of the new
     * one, and only then stores it as currentState, so an enter hook still sees the old state.
     * Calling it with the current state reruns that state's exit and enter. Enter hooks read
     * activeIndex and actionData, so callers set those before the call, as gaugeUpdate and
     * menuUpdate do.
     */
    public static final void changeState(byte state) {
        if (guardKey15 != Guard.keys[15]) {
            return;
        }
        // step increments timers[0] before dispatching, so the first update after a change sees 1;
        // introUpdate and playerActUpdate rely on that.
        BattleScene.timers[0] = 0;
        BattleScene.preState = BattleScene.currentState;
        switch (BattleScene.preState) {
            case 0: {
                BattleScene.introExit();
                break;
            }
            case 1: {
                BattleScene.settleExit();
                break;
            }
            case 2: {
                BattleScene.gaugeExit();
                break;
            }
            case 3: {
                BattleScene.enemyChooseExit();
                break;
            }
            case 4: {
                BattleScene.enemyActExit();
                break;
            }
            case 5: {
                BattleScene.menuExit();
                break;
            }
            case 6: {
                BattleScene.playerActExit();
                break;
            }
            case 7: {
                BattleScene.resultExit();
                break;
            }
            case 8: {
                BattleScene.leaveExit();
                break;
            }
            default:
                break;
        }
        BattleScene.nextState = state;
        switch (BattleScene.nextState) {
            case 0: {
                // Entering state 0 starts a fade through startFadeIn; introUpdate waits for
                // fadeInDone before moving on.
                BattleScene.startFadeIn();
                break;
            }
            case 1: {
                BattleScene.settleEnter();
                break;
            }
            case 2: {
                BattleScene.gaugeEnter();
                break;
            }
            case 3: {
                BattleScene.enemyChooseEnter();
                break;
            }
            case 4: {
                BattleScene.enemyActEnter();
                break;
            }
            case 5: {
                BattleScene.menuEnter();
                break;
            }
            case 6: {
                BattleScene.playerActEnter();
                break;
            }
            case 7: {
                BattleScene.resultEnter();
                break;
            }
            case 8: {
                BattleScene.leaveEnter();
                break;
            }
            default:
                break;
        }
        BattleScene.currentState = BattleScene.nextState;
    }

    private static final void setHero(BattleScene battleScene) {
        if (guardKey14 != Guard.keys[14]) {
            return;
        }
        BattleScene.playerHero = battleScene;
    }

    /**
     * selectedIndex names the GameCanvas.battleResults slot that leaveUpdate fills; enter resets
     * it to -1, which skips the write, so it must be set after enter.
     */
    public static final void setSelected(int index) {
        if (guardKey14 != Guard.keys[14]) {
            return;
        }
        BattleScene.selectedIndex = index;
    }

    /**
     * Takes the party heroes that have flag 8, prepares them, places both sides by
     * formationLayouts and fills playerUnits, enemyUnits and allUnits, players first in allUnits.
     * Returns the distinct ids of hero props[16] followed by enemy props[6] values not already
     * listed. Each side must hold 1 to 4 units, since the layout row is chosen by count - 1.
     */
    private static int[] loadUnits() {
        if (guardKey15 != Guard.keys[15]) {
            return null;
        }
        Vector ids = new Vector();
        int playerCount = 0;
        Vector party = new Vector();
        int i = 0;
        while (i < GameCanvas.partySize) {
            Hero hero = (Hero) GameCanvas.getActor(GameCanvas.partyIds[i]);
            // Only heroes with flag 8 join the battle, and settleUpdate relies on that flag.
            if (hero != null && hero.hasFlag(8)) {
                party.addElement(hero);
                hero.prepareForBattle();
                hero.setFacing((short) 0);
                hero.setAction((short) 5);
                hero.stats[20] = 0;
                hero.props[6] = hero.stats[30];
                // Mode 2 makes every hero immune to damage through flag 2048 until leaveUpdate
                // clears it.
                switch (playerHero.stats[31]) {
                    case 2: {
                        hero.setFlag(2048);
                        break;
                    }
                    default:
                        break;
                }
            }
            ++i;
        }
        BattleScene.playerUnits = null;
        BattleScene.playerUnits = new Actor[party.size()];
        int slot = 0;
        i = 0;
        while (i < party.size()) {
            Actor unit = (Actor) party.elementAt(i);
            // Java evaluates arguments left to right, so the two slot++ yield x then y from the
            // same layout row; e.g. the second of three heroes stands at (165, 165).
            unit.setPosition(formationLayouts[0][party.size() - 1][slot++], formationLayouts[0][party.size() - 1][slot++]);
            BattleScene.playerUnits[playerCount++] = unit;
            ++i;
        }
        i = 0;
        while (i < BattleScene.playerUnits.length) {
            String id = String.valueOf(((Hero) BattleScene.playerUnits[i]).props[16]);
            if (!ids.contains(id)) {
                ids.addElement(id);
            }
            ++i;
        }
        int enemyCount = 0;
        // The encounter in playerHero.stats must list at least one enemy, as the spawned Vector's
        // size() is read directly.
        Vector enemies = playerHero.spawnUnits();
        BattleScene.enemyUnits = null;
        BattleScene.enemyUnits = new Actor[enemies.size()];
        slot = 0;
        i = 0;
        while (i < enemies.size()) {
            Actor unit = (Actor) enemies.elementAt(i);
            // Example: three enemies use row 2 of the enemy layouts, so the first stands at (30,
            // 130) and the second at (65, 165).
            unit.setPosition(formationLayouts[1][enemies.size() - 1][slot++], formationLayouts[1][enemies.size() - 1][slot++]);
            BattleScene.enemyUnits[enemyCount++] = unit;
            ++i;
        }
        i = 0;
        while (i < BattleScene.enemyUnits.length) {
            String id = String.valueOf(BattleScene.enemyUnits[i].props[6]);
            if (!ids.contains(id)) {
                ids.addElement(id);
            }
            ++i;
        }
        int index = 0;
        BattleScene.allUnits = new Actor[BattleScene.playerUnits.length + BattleScene.enemyUnits.length];
        i = 0;
        while (i < BattleScene.playerUnits.length) {
            BattleScene.allUnits[index++] = BattleScene.playerUnits[i];
            ++i;
        }
        i = 0;
        while (i < BattleScene.enemyUnits.length) {
            BattleScene.allUnits[index++] = BattleScene.enemyUnits[i];
            ++i;
        }
        int[] result = new int[ids.size()];
        i = 0;
        while (i < ids.size()) {
            result[i] = Integer.parseInt((String) ids.elementAt(i));
            ++i;
        }
        return result;
    }

    /**
     * Advances the animation and state of every unit with flag 8; the action, menu and result
     * updates call it once per step.
     */
    private static void updateUnits() {
        if (guardKey16 != Guard.keys[16]) {
            return;
        }
        int i = 0;
        while (i < BattleScene.allUnits.length) {
            Actor unit = BattleScene.allUnits[i];
            if (unit.hasFlag(8)) {
                unit.updateAnimation();
                unit.getState();
            }
            ++i;
        }
    }

    /**
     * Draws in layer order: background, units with flag 16, live bullets, then the GameCanvas
     * overlay, all shifted by the camera offset.
     */
    private static void drawBattle(Graphics graphics, int layer) {
        if (guardKey16 != Guard.keys[16]) {
            return;
        }
        short x = GameCanvas.cameraOffset[0];
        short y = GameCanvas.cameraOffset[1];
        BattleScene.drawBackground(graphics, x, y);
        BattleScene.drawUnits(graphics, x, y);
        BattleScene.drawBullets(graphics);
        GameCanvas.drawOverlay(graphics);
    }

    /**
     * Clears the screen, then draws either the tile map when playerHero.stats[30] is -1 or the
     * loaded background image.
     */
    private static void drawBackground(Graphics graphics, int x, int y) {
        if (guardKey15 != Guard.keys[15]) {
            return;
        }
        GameCanvas.fillScreen(graphics, 0);
        if (playerHero.stats[30] == -1) {
            // The map origin is the hero's position shifted by 120 and 160, half of the 240 by 320
            // screen used elsewhere here, matching the TileMap.setView call in loadAssets.
            TileMap.draw(graphics, x + (playerHero.props[8] - 120), y + (playerHero.props[9] - 160), false);
        } else {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x, y is the image's top-left corner.
            graphics.drawImage(backgroundImage, x, y, 20);
        }
    }

    /**
     * Only units with flag 16 are drawn, at their props[8], props[9] position plus the given
     * offset.
     */
    private static void drawUnits(Graphics graphics, int x, int y) {
        if (guardKey16 != Guard.keys[16]) {
            return;
        }
        int i = 0;
        while (i < BattleScene.allUnits.length) {
            if (BattleScene.allUnits[i].hasFlag(16)) {
                BattleScene.allUnits[i].paintOverlay(graphics, BattleScene.allUnits[i].props[8] + x, BattleScene.allUnits[i].props[9] + y);
            }
            ++i;
        }
    }

    public static void drawCursor(Graphics graphics, int x, int y, boolean useRegion) {
        if (guardKey17 != Guard.keys[17]) {
            return;
        }
        if (cursorImage == null) {
            return;
        }
        // cursor bobs horizontally between -3 and 3
        BattleScene.timers[3] += BattleScene.timers[4] > 0 ? 1 : -1;
        if (BattleScene.timers[3] > 3) {
            BattleScene.timers[4]--;
        } else if (BattleScene.timers[3] < -3) {
            BattleScene.timers[4]++;
        }
        int drawX = x + BattleScene.timers[3];
        if (useRegion) {
            GameCanvas.drawImageRegion(graphics, cursorImage, 0, 0, cursorImage.getWidth(), cursorImage.getHeight(), drawX, y, 0, 4);
        } else {
            graphics.drawImage(cursorImage, drawX, y, 0);
        }
    }

    /**
     * Starts a battle for the playerHero set by startBattle: clears battleEnded, the selected
     * result slot and all timers, makes sure the bullet pool exists, pushes menu screen 120 and
     * enters state 0, whose first update loads the assets.
     */
    public static void enter() {
        if (guardKey14 != Guard.keys[14]) {
            return;
        }
        if (playerHero == null) {
            return;
        }
        battleEnded = false;
        selectedIndex = -1;
        int i = 0;
        while (i < timers.length) {
            timers[i] = 0;
            ++i;
        }
        ensureBullets();
        MenuScreen.pushScreen(120);
        changeState((byte) 0);
    }

    /**
     * Loads the background, cursor and number images and then builds the units. A stats[30] of -2
     * picks the image index with Utils.random(3); -1 uses the tile map centred on the hero instead
     * of an image.
     */
    public static void loadAssets() {
        if (guardKey14 != Guard.keys[14]) {
            return;
        }
        if (playerHero.stats[30] != -1) {
            int background = playerHero.stats[30];
            if (background == -2) {
                background = Utils.random(3);
            }
            backgroundImage = Utils.loadImage("BFBack_" + background);
        } else {
            TileMap.setView(playerHero.props[8] - 120, playerHero.props[9] - 160, true);
        }
        cursorImage = Utils.loadImage("cursor");
        numberImage = Utils.loadImage("number");
        unitIds = BattleScene.loadUnits();
    }

    /**
     * Drops every reference the battle holds, including the bullet pool, so the next enter
     * allocates a new pool; playerHero is cleared too, so startBattle must run again before
     * another enter.
     */
    public static void release() {
        if (guardKey17 != Guard.keys[17]) {
            return;
        }
        BattleScene.allUnits = null;
        BattleScene.enemyUnits = null;
        BattleScene.playerUnits = null;
        playerHero = null;
        backgroundImage = null;
        cursorImage = null;
        numberImage = null;
        targetUnit = null;
        candidateUnits.removeAllElements();
        candidateLabels.removeAllElements();
        primaryAction = null;
        secondaryAction = null;
        BattleScene.actionData = null;
        BattleScene.clearBullets();
        BattleScene.flushPending();
    }

    private static void flushPending() {
        if (guardKey15 != Guard.keys[15]) {
            return;
        }
    }

    /**
     * One logic step: timers[0] grows first, then the current state's update runs. Bullets and
     * frame events run only in states 2 to 7, and any exception they throw is caught and dropped,
     * leaving the state as its update left it.
     */
    public static void step() {
        if (guardKey16 != Guard.keys[16]) {
            return;
        }
        BattleScene.timers[0]++;
        switch (BattleScene.currentState) {
            case 0: {
                BattleScene.introUpdate();
                break;
            }
            case 1: {
                BattleScene.settleUpdate();
                break;
            }
            case 2: {
                BattleScene.gaugeUpdate();
                break;
            }
            case 3: {
                BattleScene.enemyChooseUpdate();
                break;
            }
            case 4: {
                BattleScene.enemyActUpdate();
                break;
            }
            case 5: {
                BattleScene.menuUpdate();
                break;
            }
            case 6: {
                BattleScene.playerActUpdate();
                break;
            }
            case 7: {
                BattleScene.resultUpdate();
                break;
            }
            case 8: {
                BattleScene.leaveUpdate();
                break;
            }
            default:
                break;
        }
        if (BattleScene.currentState == 2 || BattleScene.currentState == 3 || BattleScene.currentState == 4 || BattleScene.currentState == 5 || BattleScene.currentState == 6 || BattleScene.currentState == 7) {
            try {
                BattleScene.updateBullets();
                BattleScene.runFrameEvents();
            }
            catch (Exception ignored) {
            }
        }
    }

    /**
     * Draws the current state, then in state 2 the fixed label while timers[2] is above 0.
     * timers[2] counts down here, so the 10 set by menuUpdate lasts 10 paint calls rather than 10
     * steps.
     */
    public static void paint(Graphics graphics) {
        if (guardKey14 != Guard.keys[14]) {
            return;
        }
        switch (BattleScene.currentState) {
            case 0: {
                BattleScene.introPaint(graphics);
                break;
            }
            case 1: {
                BattleScene.settlePaint(graphics);
                break;
            }
            case 2: {
                BattleScene.gaugePaint(graphics);
                break;
            }
            case 3: {
                BattleScene.enemyChoosePaint(graphics);
                break;
            }
            case 4: {
                BattleScene.enemyActPaint(graphics);
                break;
            }
            case 5: {
                BattleScene.menuPaint(graphics);
                break;
            }
            case 6: {
                BattleScene.playerActPaint(graphics);
                break;
            }
            case 7: {
                BattleScene.resultPaint(graphics);
                break;
            }
            case 8: {
                BattleScene.leavePaint(graphics);
                break;
            }
            default:
                break;
        }
        if (BattleScene.currentState == 2 && BattleScene.timers[2] > 0) {
            BattleScene.timers[2]--;
            graphics.setColor(16777215);
            MenuScreen.drawCenteredText(graphics, "\u65e0\u6548");
        }
    }

    private static void startFadeIn() {
        if (guardKey17 != Guard.keys[17]) {
            return;
        }
        GameCanvas.startFade(-1, 10);
    }

    private static void introExit() {
        if (guardKey16 != Guard.keys[16]) {
            return;
        }
    }

    /**
     * Assets load on the first step of state 0 (timers[0] == 1), while the fade started by
     * changeState is already running; the state moves to 1 once GameCanvas reports the fade in
     * done.
     */
    private static void introUpdate() {
        if (guardKey16 != Guard.keys[16]) {
            return;
        }
        if (BattleScene.timers[0] == 1) {
            BattleScene.loadAssets();
        }
        if (GameCanvas.fadeInDone()) {
            BattleScene.changeState((byte) 1);
        }
    }

    private static void introPaint(Graphics graphics) {
        if (guardKey17 != Guard.keys[17]) {
            return;
        }
        BattleScene.drawBackground(graphics, 0, 0);
        GameCanvas.drawOverlay(graphics);
    }

    /**
     * Loads the sound at soundIds[2] as the battle music and plays it if music is on, empties
     * movedUnits and puts every unit into action 5.
     */
    private static void settleEnter() {
        if (guardKey16 != Guard.keys[16]) {
            return;
        }
        GameCanvas.bgm = Utils.loadSound(GameCanvas.soundIds[2]);
        if (GameCanvas.musicOn) {
            Utils.playSound(GameCanvas.bgm);
        }
        if (movedUnits == null) {
            movedUnits = new Vector();
        }
        movedUnits.removeAllElements();
        int i = 0;
        while (i < BattleScene.allUnits.length) {
            BattleScene.allUnits[i].setAction((short) 5);
            ++i;
        }
    }

    private static void settleExit() {
        if (guardKey15 != Guard.keys[15]) {
            return;
        }
    }

    /**
     * Animates units with flag 8 and records each once when its action is done. The state moves to
     * 2 only when movedUnits holds as many units as allUnits, so a unit without flag 8, or one
     * whose action never finishes, keeps the battle in this state.
     */
    private static void settleUpdate() {
        if (guardKey16 != Guard.keys[16]) {
            return;
        }
        int i = 0;
        while (i < BattleScene.allUnits.length) {
            Actor unit = BattleScene.allUnits[i];
            if (unit.hasFlag(8)) {
                unit.updateAnimation();
                unit.getState();
                if (unit.isActionDone() && !movedUnits.contains(unit)) {
                    movedUnits.addElement(unit);
                }
            }
            ++i;
        }
        if (movedUnits.size() == BattleScene.allUnits.length) {
            BattleScene.changeState((byte) 2);
        }
    }

    private static void settlePaint(Graphics graphics) {
        if (guardKey16 != Guard.keys[16]) {
            return;
        }
        BattleScene.drawBattle(graphics, 0);
        MenuScreen.drawBattleBase(graphics);
    }

    /**
     * True only in battle modes 0 and 1 after a loss; gaugeUpdate then also clears waiting before
     * the result state.
     */
    private static boolean canSpendFreeAction() {
        if (guardKey14 != Guard.keys[14]) {
            return false;
        }
        if ((playerHero.stats[31] == 0 || playerHero.stats[31] == 1) && BattleScene.battleOutcome == -1) {
            return true;
        }
        return false;
    }

    private static void gaugeEnter() {
        if (guardKey16 != Guard.keys[16]) {
            return;
        }
    }

    private static void gaugeExit() {
        if (guardKey17 != Guard.keys[17]) {
            return;
        }
    }

    /**
     * Runs while nobody has a turn. It pauses while playerHero is busy, counts down the
     * post-action delay in timers[1], and checks for the end before each side's pass and after
     * both. Players go before enemies and each side goes by index, so on a tie the earlier unit
     * acts first; the first full gauge returns at once, so units after it are not updated this
     * step.
     */
    private static void gaugeUpdate() {
        if (guardKey14 != Guard.keys[14]) {
            return;
        }
        if (playerHero.isBusy(true)) {
            return;
        }
        if (BattleScene.timers[1] > 0) {
            BattleScene.timers[1]--;
        }
        if (BattleScene.checkBattleEnd()) {
            if (BattleScene.canSpendFreeAction()) {
                BattleScene.waiting = false;
                BattleScene.changeState((byte) 7);
            } else {
                BattleScene.changeState((byte) 7);
            }
            return;
        }
        int i = 0;
        while (i < BattleScene.playerUnits.length) {
            Actor unit = BattleScene.playerUnits[i];
            if (unit.hasFlag(8)) {
                unit.updateAnimation();
                unit.getState();
                if (!unit.hasFlag(512) && !unit.hasFlag(256)) {
                    if (BattleScene.timers[1] == 0 && !BattleScene.battleEnded) {
                        // fill the turn gauge by speed; a full gauge gives the turn
                        unit.stats[20] += unit.stats[0];
                        // Example: stats[0] 40 adds 40 per step while timers[1] is 0, so the gauge
                        // reaches 520 on the 13th step and the turn starts; the 20 over 500 is
                        // lost, as the gauge is set to 0.
                        if (unit.stats[20] >= 500) {
                            unit.stats[20] = 0;
                            BattleScene.activeIndex = i;
                            unit.setAction((short) 6);
                            BattleScene.changeState((byte) 5);
                            return;
                        }
                    }
                    // Status and effect ticks run for every standing unit each unpaused step, even
                    // while the delay or battleEnded holds the gauge.
                    unit.updateStatus();
                    unit.updateEffects();
                }
            }
            ++i;
        }
        if (BattleScene.checkBattleEnd()) {
            if (BattleScene.canSpendFreeAction()) {
                BattleScene.waiting = false;
                BattleScene.changeState((byte) 7);
            } else {
                BattleScene.changeState((byte) 7);
            }
            return;
        }
        // Enemy gauges work the same way, but a full one leads to state 3 for chooseAction instead
        // of the menu.
        i = 0;
        while (i < BattleScene.enemyUnits.length) {
            Actor unit = BattleScene.enemyUnits[i];
            if (unit.hasFlag(8)) {
                unit.updateAnimation();
                unit.getState();
                if (!unit.hasFlag(512) && !unit.hasFlag(256)) {
                    if (BattleScene.timers[1] == 0 && !BattleScene.battleEnded) {
                        unit.stats[20] += unit.stats[0];
                        if (unit.stats[20] >= 500) {
                            unit.stats[20] = 0;
                            BattleScene.activeIndex = i;
                            unit.setAction((short) 6);
                            BattleScene.changeState((byte) 3);
                            return;
                        }
                    }
                    unit.updateStatus();
                    unit.updateEffects();
                }
            }
            ++i;
        }
        if (BattleScene.checkBattleEnd()) {
            if (BattleScene.canSpendFreeAction()) {
                BattleScene.waiting = false;
                BattleScene.changeState((byte) 7);
            } else {
                BattleScene.changeState((byte) 7);
            }
        }
    }

    private static void gaugePaint(Graphics graphics) {
        if (guardKey16 != Guard.keys[16]) {
            return;
        }
        if (!BattleScene.waiting) {
            BattleScene.drawBattle(graphics, 0);
            MenuScreen.drawBattleBase(graphics);
        }
    }

    private static void enemyChooseEnter() {
        if (guardKey16 != Guard.keys[16]) {
            return;
        }
        // Clears the previous target type and action before the enemy chooses.
        BattleScene.targetType = -1;
        BattleScene.actionData = null;
        BattleScene.enemyUnits[BattleScene.activeIndex].setAction((short) 6);
    }

    private static void enemyChooseExit() {
        if (guardKey17 != Guard.keys[17]) {
            return;
        }
    }

    /**
     * Asks the active enemy's chooseAction for actionData and routes by kind. Kinds 0 and 1 build
     * candidates from the enemy's own view, pick one at random for single-target types and go to
     * state 4. Kind 3 rolls 20 for the guard pose, shows one of two fixed labels and returns to
     * the gauges. A null action passes the turn; any other kind leaves the state as it is, so
     * chooseAction is asked again next step.
     */
    private static void enemyChooseUpdate() {
        if (guardKey14 != Guard.keys[14]) {
            return;
        }
        Actor caster = BattleScene.enemyUnits[BattleScene.activeIndex];
        BattleScene.actionData = ((Enemy) caster).chooseAction();
        if (BattleScene.actionData != null) {
            switch (BattleScene.actionData[0]) {
                case 0:
                case 1: {
                    BattleScene.targetType = BattleScene.actionData[2];
                    candidateUnits.removeAllElements();
                    candidateLabels.removeAllElements();
                    switch (BattleScene.targetType) {
                        // From the enemy's view, types 0 and 1 list standing allies with flag 8,
                        // and types 2 and 3 list standing players with flag 8.
                        case 0:
                        case 1: {
                            int i = 0;
                            while (i < BattleScene.enemyUnits.length) {
                                Actor unit = BattleScene.enemyUnits[i];
                                if (!unit.hasFlag(512) && !unit.hasFlag(256) && unit.hasFlag(8)) {
                                    BattleScene.candidateUnits.addElement(unit);
                                    BattleScene.candidateLabels.addElement(String.valueOf(i));
                                }
                                ++i;
                            }
                            break;
                        }
                        case 2:
                        case 3: {
                            int i = 0;
                            while (i < BattleScene.playerUnits.length) {
                                Actor unit = BattleScene.playerUnits[i];
                                if (!unit.hasFlag(512) && !unit.hasFlag(256) && unit.hasFlag(8)) {
                                    BattleScene.candidateUnits.addElement(unit);
                                    BattleScene.candidateLabels.addElement(String.valueOf(i));
                                }
                                ++i;
                            }
                            break;
                        }
                        case 4: {
                            BattleScene.candidateUnits.addElement(caster);
                            BattleScene.candidateLabels.addElement(String.valueOf(BattleScene.activeIndex));
                            break;
                        }
                        // Types 5 and 6 list allies with flag 512 or 256; only when none exist do
                        // they fall back to standing allies, as for types 0 and 1.
                        case 5:
                        case 6: {
                            int i = 0;
                            while (i < BattleScene.enemyUnits.length) {
                                Actor unit = BattleScene.enemyUnits[i];
                                if (unit.hasFlag(512) || unit.hasFlag(256)) {
                                    BattleScene.candidateUnits.addElement(unit);
                                    BattleScene.candidateLabels.addElement(String.valueOf(i));
                                }
                                ++i;
                            }
                            if (BattleScene.candidateUnits.size() != 0) break;
                            i = 0;
                            while (i < BattleScene.enemyUnits.length) {
                                Actor unit = BattleScene.enemyUnits[i];
                                if (!unit.hasFlag(512) && !unit.hasFlag(256) && unit.hasFlag(8)) {
                                    BattleScene.candidateUnits.addElement(unit);
                                    BattleScene.candidateLabels.addElement(String.valueOf(i));
                                }
                                ++i;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    BattleScene.targetSlot = 0;
                    BattleScene.candidateIndex = -1;
                    BattleScene.targetUnit = null;
                    // Single-target types pick one candidate at random; group types keep
                    // targetUnit null and candidateIndex -1 and hit every candidate later.
                    switch (BattleScene.targetType) {
                        case 0:
                        case 2:
                        case 4:
                        case 5: {
                            BattleScene.targetSlot = Utils.random(BattleScene.candidateUnits.size());
                            BattleScene.candidateIndex = Integer.parseInt((String) BattleScene.candidateLabels.elementAt(BattleScene.targetSlot));
                            BattleScene.targetUnit = (Actor) BattleScene.candidateUnits.elementAt(BattleScene.targetSlot);
                            break;
                        }
                        default:
                            break;
                    }
                    BattleScene.changeState((byte) 4);
                    break;
                }
                case 3: {
                    if (Utils.chance(20)) {
                        caster.setAction((short) 11);
                        caster.showText(0, "\u9632\u5fa1");
                    } else {
                        caster.showText(0, "\u9632\u5fa1\u5931\u8d25");
                    }
                    BattleScene.changeState((byte) 2);
                    break;
                }
                default:
                    break;
            }
        } else {
            BattleScene.changeState((byte) 2);
        }
    }

    private static void enemyChoosePaint(Graphics graphics) {
        if (guardKey14 != Guard.keys[14]) {
            return;
        }
    }

    private static void enemyActEnter() {
        if (guardKey14 != Guard.keys[14]) {
            return;
        }
        // Spawns the caster-side effect and starts action 9 with a variant: actionData[5] for kind
        // 0 and actionData[5] + 1 for kind 1, e.g. 2 becomes 3.
        BattleScene.primaryAction = null;
        BattleScene.secondaryAction = null;
        Actor caster = BattleScene.enemyUnits[BattleScene.activeIndex];
        BattleScene.primaryAction = BattleScene.createEffect(caster, BattleScene.actionData, null);
        switch (BattleScene.actionData[0]) {
            case 0: {
                caster.actionVariant = (byte) BattleScene.actionData[5];
                caster.setAction((short) 9);
                break;
            }
            case 1: {
                caster.actionVariant = (byte) (BattleScene.actionData[5] + 1);
                caster.setAction((short) 9);
                break;
            }
            default:
                break;
        }
    }

    private static void enemyActExit() {
        if (guardKey15 != Guard.keys[15]) {
            return;
        }
    }

    private static void enemyActUpdate() {
        if (guardKey17 != Guard.keys[17]) {
            return;
        }
        // The action lands on any step where the caster effect or the caster reports a hit frame:
        // single types hit targetUnit, group types every candidate, and each landed hit spawns a
        // target effect, secondaryAction keeping the last. The state returns to the gauges with a
        // 5-step delay once that effect finishes or the caster's action is done.
        BattleScene.updateUnits();
        Actor caster = BattleScene.enemyUnits[BattleScene.activeIndex];
        boolean effectHit = BattleScene.primaryAction != null && BattleScene.primaryAction.hasFrameEvent() && BattleScene.primaryAction.isHitFrame();
        boolean casterHit = caster.hasFrameEvent() && caster.isHitFrame();
        if (effectHit || casterHit) {
            switch (BattleScene.targetType) {
                case 0:
                case 2:
                case 4:
                case 5: {
                    if (!BattleScene.applyEffect(caster, BattleScene.targetUnit, BattleScene.actionData)) break;
                    BattleScene.secondaryAction = BattleScene.createEffect(caster, BattleScene.actionData, BattleScene.targetUnit);
                    break;
                }
                case 1:
                case 3:
                case 6: {
                    int i = 0;
                    while (i < BattleScene.candidateUnits.size()) {
                        Actor target = (Actor) BattleScene.candidateUnits.elementAt(i);
                        if (BattleScene.applyEffect(caster, target, BattleScene.actionData)) {
                            BattleScene.secondaryAction = BattleScene.createEffect(caster, BattleScene.actionData, target);
                        }
                        ++i;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // && binds tighter than ||, so this reads as (target effect exists and is finished) or
        // caster done.
        if (BattleScene.secondaryAction != null && BattleScene.secondaryAction.isFinished() || caster.isActionDone()) {
            BattleScene.timers[1] = 5;
            BattleScene.changeState((byte) 2);
        }
    }

    private static void enemyActPaint(Graphics graphics) {
        if (guardKey16 != Guard.keys[16]) {
            return;
        }
        // Draws the background, enemies, players, the bottom base and the overlay; the units are
        // drawn without the camera offset, unlike drawUnits.
        BattleScene.drawBackground(graphics, GameCanvas.cameraOffset[0], GameCanvas.cameraOffset[1]);
        int i = 0;
        while (i < BattleScene.enemyUnits.length) {
            Actor unit = BattleScene.enemyUnits[i];
            if (unit.hasFlag(16)) {
                if (BattleScene.activeIndex == i) {
                    // The condition reduces to kind 1: for a skill the active enemy is drawn in
                    // its own place, while for kind 0 it is skipped here and drawn over its target
                    // below.
                    if (BattleScene.actionData[0] != 0 && BattleScene.actionData[0] == 1) {
                        unit.paintOverlay(graphics, unit.props[8], unit.props[9]);
                    }
                } else {
                    unit.paintOverlay(graphics, unit.props[8], unit.props[9]);
                }
            }
            ++i;
        }
        i = 0;
        while (i < BattleScene.playerUnits.length) {
            Actor unit = BattleScene.playerUnits[i];
            if (unit.hasFlag(16)) {
                unit.paintOverlay(graphics, unit.props[8], unit.props[9]);
                // For kind 0 the active enemy is drawn at the chosen player's position for type 2,
                // or over every standing player with flag 8 for type 3.
                if (BattleScene.actionData[0] == 0) {
                    switch (BattleScene.targetType) {
                        case 2: {
                            if (BattleScene.candidateIndex != i) break;
                            BattleScene.enemyUnits[BattleScene.activeIndex].paintOverlay(graphics, unit.props[8], unit.props[9]);
                            break;
                        }
                        case 3: {
                            if (unit.hasFlag(512) || unit.hasFlag(256) || !unit.hasFlag(8)) break;
                            BattleScene.enemyUnits[BattleScene.activeIndex].paintOverlay(graphics, unit.props[8], unit.props[9]);
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
            ++i;
        }
        MenuScreen.drawBattleBase(graphics);
        GameCanvas.drawOverlay(graphics);
    }

    private static void setMenuMode(int mode) {
        if (guardKey14 != Guard.keys[14]) {
            return;
        }
        // Mode 0 clears highlights by the old targetType before resetting it, highlights the
        // acting hero and forgets the target. Mode 1 moves the highlight from the hero to the
        // first candidate for single types or to all candidates for group types, so candidateUnits
        // must be filled first.
        switch (mode) {
            case 0: {
                BattleScene.clearTargetHighlight();
                BattleScene.playerUnits[BattleScene.activeIndex].highlighted = true;
                BattleScene.candidateIndex = -1;
                BattleScene.targetUnit = null;
                BattleScene.actionData = null;
                BattleScene.targetType = -1;
                break;
            }
            case 1: {
                BattleScene.playerUnits[BattleScene.activeIndex].highlighted = false;
                BattleScene.targetSlot = 0;
                switch (BattleScene.targetType) {
                    // Type 2 first sets message to the name of the candidate at the slot and then
                    // falls through to the single-target setup; type 3 does the same before the
                    // group setup. Both cast the candidate to Enemy, which holds because the menu
                    // lists enemyUnits for these types.
                    case 2: {
                        BattleScene.message = ((Enemy) BattleScene.candidateUnits.elementAt(BattleScene.targetSlot)).getName();
                    }
                    case 0:
                    case 4:
                    case 5: {
                        BattleScene.candidateIndex = Integer.parseInt((String) BattleScene.candidateLabels.elementAt(BattleScene.targetSlot));
                        BattleScene.targetUnit = (Actor) BattleScene.candidateUnits.elementAt(BattleScene.targetSlot);
                        BattleScene.targetUnit.highlighted = true;
                        break;
                    }
                    case 3: {
                        BattleScene.message = ((Enemy) BattleScene.candidateUnits.elementAt(BattleScene.targetSlot)).getName();
                    }
                    case 1:
                    case 6: {
                        int i = 0;
                        while (i < BattleScene.candidateUnits.size()) {
                            ((Actor) BattleScene.candidateUnits.elementAt(i)).highlighted = true;
                            ++i;
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
        BattleScene.menuMode = mode;
    }

    private static void clearTargetHighlight() {
        if (guardKey17 != Guard.keys[17]) {
            return;
        }
        // Unhighlights by the current targetType: targetUnit alone for types 0, 2, 4 and 5, every
        // candidate for 1, 3 and 6.
        switch (BattleScene.targetType) {
            case 0:
            case 2:
            case 4:
            case 5: {
                if (BattleScene.targetUnit == null) break;
                BattleScene.targetUnit.highlighted = false;
                break;
            }
            case 1:
            case 3:
            case 6: {
                int i = 0;
                while (i < BattleScene.candidateUnits.size()) {
                    ((Actor) BattleScene.candidateUnits.elementAt(i)).highlighted = false;
                    ++i;
                }
                break;
            }
            default:
                break;
        }
    }

    private static void menuEnter() {
        if (guardKey14 != Guard.keys[14]) {
            return;
        }
        // Opens the command menu for the hero whose gauge filled: mode 0 highlights it, MenuScreen
        // gets it as the current player, and screen 120 is pushed.
        BattleScene.setMenuMode(0);
        MenuScreen.setPlayer((Hero) BattleScene.playerUnits[BattleScene.activeIndex]);
        MenuScreen.pushScreen(120);
    }

    private static void menuExit() {
        if (guardKey17 != Guard.keys[17]) {
            return;
        }
    }

    private static void menuUpdate() {
        if (guardKey17 != Guard.keys[17]) {
            return;
        }
        // The paid prompt and the shortage notice take every key while set; 327680 proceeds and
        // 131072 backs out, and this return keeps units from animating while the prompt is up.
        if (killConfirm) {
            if (Input.isKeyPressed(327680)) {
                killConfirm = false;
                // The purse must hold more than 666, so exactly 666 leads to the notice. On
                // payment every enemy gets flag 256, the outcome becomes 2 with summaryIndex -1,
                // and the result state starts.
                if (GameCanvas.parties[0].getMoney() > 666) {
                    GameCanvas.parties[0].addMoney(-666);
                    BattleScene.battleOutcome = 2;
                    BattleScene.summaryIndex = -1;
                    int i = 0;
                    while (i < BattleScene.enemyUnits.length) {
                        BattleScene.enemyUnits[i].setFlag(256);
                        ++i;
                    }
                    BattleScene.changeState((byte) 7);
                } else {
                    noMoneyWarning = true;
                    // Re-entering state 5 runs menuEnter again, so the menu is rebuilt and
                    // pushed anew.
                    BattleScene.changeState((byte) 5);
                }
            } else if (Input.isKeyPressed(131072)) {
                BattleScene.changeState((byte) 5);
                killConfirm = false;
            }
            return;
        }
        if (noMoneyWarning) {
            if (Input.anyKeyPressed()) {
                MenuScreen.resultShown = false;
                noMoneyWarning = false;
            }
            return;
        }
        BattleScene.updateUnits();
        switch (BattleScene.menuMode) {
            case 0: {
                // Once MenuScreen.pickedItem is non-null it becomes the action; its [2] is the
                // target type, listed from the player's view, so 0 and 1 mean heroes and 2 and 3
                // mean enemies.
                MenuScreen.reloadCurrentScreen();
                if (MenuScreen.pickedItem != null) {
                    BattleScene.actionData = MenuScreen.pickedItem;
                    switch (BattleScene.actionData[0]) {
                        case 0:
                        case 1:
                        case 2: {
                            BattleScene.targetType = BattleScene.actionData[2];
                            candidateUnits.removeAllElements();
                            candidateLabels.removeAllElements();
                            switch (BattleScene.targetType) {
                                case 0:
                                case 1: {
                                    int i = 0;
                                    while (i < BattleScene.playerUnits.length) {
                                        Actor unit = BattleScene.playerUnits[i];
                                        if (!unit.hasFlag(512) && !unit.hasFlag(256) && unit.hasFlag(8)) {
                                            BattleScene.candidateUnits.addElement(unit);
                                            BattleScene.candidateLabels.addElement(String.valueOf(i));
                                        }
                                        ++i;
                                    }
                                    break;
                                }
                                case 2:
                                case 3: {
                                    int i = 0;
                                    while (i < BattleScene.enemyUnits.length) {
                                        Actor unit = BattleScene.enemyUnits[i];
                                        if (!unit.hasFlag(512) && !unit.hasFlag(256) && unit.hasFlag(8)) {
                                            BattleScene.candidateUnits.addElement(unit);
                                            BattleScene.candidateLabels.addElement(String.valueOf(i));
                                        }
                                        ++i;
                                    }
                                    break;
                                }
                                case 4: {
                                    BattleScene.candidateUnits.addElement(BattleScene.playerUnits[BattleScene.activeIndex]);
                                    BattleScene.candidateLabels.addElement(String.valueOf(BattleScene.activeIndex));
                                    break;
                                }
                                case 5:
                                case 6: {
                                    int i = 0;
                                    while (i < BattleScene.playerUnits.length) {
                                        Actor unit = BattleScene.playerUnits[i];
                                        if (unit.hasFlag(512) || unit.hasFlag(256)) {
                                            BattleScene.candidateUnits.addElement(unit);
                                            BattleScene.candidateLabels.addElement(String.valueOf(i));
                                        }
                                        ++i;
                                    }
                                    if (BattleScene.candidateUnits.size() != 0) break;
                                    i = 0;
                                    while (i < BattleScene.playerUnits.length) {
                                        Actor unit = BattleScene.playerUnits[i];
                                        if (!unit.hasFlag(512) && !unit.hasFlag(256) && unit.hasFlag(8)) {
                                            BattleScene.candidateUnits.addElement(unit);
                                            BattleScene.candidateLabels.addElement(String.valueOf(i));
                                        }
                                        ++i;
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            BattleScene.setMenuMode(1);
                            break;
                        }
                        case 3: {
                            // Kind 3 replaces modifier 0, 0 on the hero with one built from half
                            // its stats[0], e.g. 35 gives 17, with 100 as the next argument, poses
                            // it with action 11 and ends the turn with no delay.
                            Actor defender = BattleScene.playerUnits[BattleScene.activeIndex];
                            defender.clearModifier((short) 0, (short) 0);
                            defender.addModifier((short) 0, (short) 0, (short) (defender.stats[0] * 50 / 100), (short) 100, false);
                            defender.setAction((short) 11);
                            defender.highlighted = false;
                            BattleScene.changeState((byte) 2);
                            break;
                        }
                        case 4: {
                            // The prompt opens only outside modes 1, 2 and 3; otherwise timers[2]
                            // is set to 10 for the label painted in state 2 and the turn passes to
                            // the gauges.
                            if (BattleScene.playerHero.stats[31] != 2 && BattleScene.playerHero.stats[31] != 3 && BattleScene.playerHero.stats[31] != 1 && Utils.chance(100)) {
                                killConfirm = true;
                            } else {
                                BattleScene.timers[2] = 10;
                                BattleScene.changeState((byte) 2);
                            }
                            BattleScene.playerUnits[BattleScene.activeIndex].highlighted = false;
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            }
            case 1: {
                switch (BattleScene.targetType) {
                    // The name is read before keys are handled, so after a move the message shows
                    // the new target on the next step.
                    case 2: {
                        BattleScene.message = ((Enemy) BattleScene.candidateUnits.elementAt(BattleScene.targetSlot)).getName();
                    }
                    case 0:
                    case 4:
                    case 5: {
                        // Key 2 moves forward and key 1 back through the candidates, wrapping at
                        // both ends: with three candidates, forward from slot 2 gives 0 and back
                        // from 0 gives 2. Each move unhighlights the old unit and highlights the
                        // new one.
                        if (Input.isKeyPressed(2)) {
                            ((Actor) BattleScene.candidateUnits.elementAt(BattleScene.targetSlot)).highlighted = false;
                            BattleScene.targetSlot++;
                            if (BattleScene.targetSlot >= BattleScene.candidateLabels.size()) {
                                BattleScene.targetSlot = 0;
                            }
                            BattleScene.candidateIndex = Integer.parseInt((String) BattleScene.candidateLabels.elementAt(BattleScene.targetSlot));
                            BattleScene.targetUnit = (Actor) BattleScene.candidateUnits.elementAt(BattleScene.targetSlot);
                            BattleScene.targetUnit.highlighted = true;
                            break;
                        }
                        if (!Input.isKeyPressed(1)) break;
                        ((Actor) BattleScene.candidateUnits.elementAt(BattleScene.targetSlot)).highlighted = false;
                        BattleScene.targetSlot--;
                        if (BattleScene.targetSlot < 0) {
                            BattleScene.targetSlot = candidateLabels.size() - 1;
                        }
                        BattleScene.candidateIndex = Integer.parseInt((String) BattleScene.candidateLabels.elementAt(BattleScene.targetSlot));
                        BattleScene.targetUnit = (Actor) BattleScene.candidateUnits.elementAt(BattleScene.targetSlot);
                        BattleScene.targetUnit.highlighted = true;
                        break;
                    }
                    case 1:
                    case 3:
                    case 6: {
                        int i = 0;
                        while (i < BattleScene.candidateUnits.size()) {
                            ((Actor) BattleScene.candidateUnits.elementAt(i)).highlighted = true;
                            ++i;
                        }
                        break;
                    }
                    default:
                        break;
                }
                // The proceed key clears highlights and starts the action in state 6; the back key
                // returns to mode 0 and MenuScreen's previous screen.
                if (Input.isKeyPressed(327680)) {
                    BattleScene.clearTargetHighlight();
                    BattleScene.changeState((byte) 6);
                    return;
                }
                if (!Input.isKeyPressed(131072)) return;
                BattleScene.setMenuMode(0);
                MenuScreen.returnToPrevious();
                break;
            }
            default:
                break;
        }
    }

    private static void menuPaint(Graphics graphics) {
        if (guardKey17 != Guard.keys[17]) {
            return;
        }
        // The prompt and the notice replace the whole battle picture; otherwise mode 0 draws the
        // menu stack and mode 1 the base with the target's name.
        if (killConfirm) {
            graphics.setColor(16777215);
            MenuScreen.drawCenteredText(graphics, "\u79d2\u6740\u6240\u6709\u654c\u4eba\uff08boss\u65e0\u6548\uff09,\u82b1\u8d39666\u91d1\u94b1\uff0c\u662f\u5426\u79d2\u6740\uff1f");
            return;
        }
        if (noMoneyWarning) {
            graphics.setColor(16777215);
            MenuScreen.drawCenteredText(graphics, "\u60a8\u6ca1\u6709\u8db3\u591f\u7684\u91d1\u94b1\u7528\u6765\u79d2\u6740\u654c\u4eba\uff1f");
            return;
        }
        BattleScene.drawBattle(graphics, 0);
        if (BattleScene.menuMode == 0) {
            MenuScreen.drawScreenStack(graphics);
        } else if (BattleScene.menuMode == 1) {
            MenuScreen.drawBattleBase(graphics);
            MenuScreen.drawDarkDescription(graphics, BattleScene.message);
        }
    }

    private static void playerActEnter() {
        if (guardKey16 != Guard.keys[16]) {
            return;
        }
        // Same as enemyActEnter but for the active hero; an item (kind 2) starts no caster action
        // here.
        BattleScene.primaryAction = null;
        BattleScene.secondaryAction = null;
        Actor caster = BattleScene.playerUnits[BattleScene.activeIndex];
        BattleScene.primaryAction = BattleScene.createEffect(caster, BattleScene.actionData, null);
        switch (BattleScene.actionData[0]) {
            case 0: {
                caster.actionVariant = (byte) BattleScene.actionData[5];
                caster.setAction((short) 9);
                break;
            }
            case 1: {
                caster.actionVariant = (byte) (BattleScene.actionData[5] + 1);
                caster.setAction((short) 9);
                break;
            }
            default:
                break;
        }
    }

    private static void playerActExit() {
        if (guardKey15 != Guard.keys[15]) {
            return;
        }
        // Clears actionData, targetUnit and the candidate units when the action ends;
        // candidateLabels keeps its contents until the next list is built.
        BattleScene.actionData = null;
        BattleScene.targetSlot = 0;
        BattleScene.targetUnit = null;
        BattleScene.candidateUnits.removeAllElements();
    }

    private static void playerActUpdate() {
        if (guardKey15 != Guard.keys[15]) {
            return;
        }
        // Kinds 0 and 1 land on hit frames as in enemyActUpdate; kind 2 uses the item once, on the
        // first step of the state. When the target effect finishes or the hero's action is done,
        // applyModifier runs for the action and the gauges wait 5 steps.
        BattleScene.updateUnits();
        Actor caster = BattleScene.playerUnits[BattleScene.activeIndex];
        switch (BattleScene.actionData[0]) {
            case 0:
            case 1: {
                boolean effectHit = BattleScene.primaryAction != null && BattleScene.primaryAction.hasFrameEvent() && BattleScene.primaryAction.isHitFrame();
                boolean casterHit = caster.hasFrameEvent() && caster.isHitFrame();
                if (!(effectHit || casterHit)) break;
                switch (BattleScene.targetType) {
                    case 0:
                    case 2:
                    case 4:
                    case 5: {
                        if (!BattleScene.applyEffect(caster, BattleScene.targetUnit, BattleScene.actionData)) break;
                        BattleScene.secondaryAction = BattleScene.createEffect(caster, BattleScene.actionData, BattleScene.targetUnit);
                        break;
                    }
                    case 1:
                    case 3:
                    case 6: {
                        int i = 0;
                        while (i < BattleScene.candidateUnits.size()) {
                            Actor target = (Actor) BattleScene.candidateUnits.elementAt(i);
                            if (BattleScene.applyEffect(caster, target, BattleScene.actionData)) {
                                BattleScene.secondaryAction = BattleScene.createEffect(caster, BattleScene.actionData, target);
                            }
                            ++i;
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 2: {
                if (BattleScene.timers[0] != 1) break;
                switch (BattleScene.targetType) {
                    case 0:
                    case 2:
                    case 4:
                    case 5: {
                        if (!BattleScene.applyItem(BattleScene.targetUnit, BattleScene.actionData, 1)) break;
                        BattleScene.secondaryAction = BattleScene.createEffect(caster, BattleScene.actionData, BattleScene.targetUnit);
                        break;
                    }
                    case 1:
                    case 3:
                    case 6: {
                        int i = 0;
                        while (i < BattleScene.candidateUnits.size()) {
                            Actor target = (Actor) BattleScene.candidateUnits.elementAt(i);
                            // Only the last target passes 1 as consume, so a group item is spent
                            // once for the whole group; e.g. three targets pass 0, 0, 1.
                            if (BattleScene.applyItem(target, BattleScene.actionData, i == BattleScene.candidateUnits.size() - 1 ? 1 : 0)) {
                                BattleScene.secondaryAction = BattleScene.createEffect(caster, BattleScene.actionData, target);
                            }
                            ++i;
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
        if (BattleScene.secondaryAction != null && BattleScene.secondaryAction.isFinished() || caster.isActionDone()) {
            BattleScene.applyModifier(caster, BattleScene.actionData);
            BattleScene.timers[1] = 5;
            BattleScene.changeState((byte) 2);
        }
    }

    private static void playerActPaint(Graphics graphics) {
        if (guardKey16 != Guard.keys[16]) {
            return;
        }
        // Like enemyActPaint with the sides swapped, plus bullets; for a skill the active hero is
        // drawn 20 pixels right of its place.
        BattleScene.drawBackground(graphics, GameCanvas.cameraOffset[0], GameCanvas.cameraOffset[1]);
        int i = 0;
        while (i < BattleScene.playerUnits.length) {
            Actor unit = BattleScene.playerUnits[i];
            if (unit.hasFlag(16)) {
                if (BattleScene.activeIndex == i) {
                    if (BattleScene.actionData[0] != 0 && BattleScene.actionData[0] == 1) {
                        unit.paintOverlay(graphics, unit.props[8] + 20, unit.props[9]);
                    }
                } else {
                    unit.paintOverlay(graphics, unit.props[8], unit.props[9]);
                }
            }
            ++i;
        }
        i = 0;
        while (i < BattleScene.enemyUnits.length) {
            Actor unit = BattleScene.enemyUnits[i];
            if (unit.hasFlag(16)) {
                unit.paintOverlay(graphics, unit.props[8], unit.props[9]);
                if (BattleScene.actionData[0] == 0) {
                    switch (BattleScene.targetType) {
                        case 2: {
                            if (BattleScene.candidateIndex != i) break;
                            BattleScene.playerUnits[BattleScene.activeIndex].paintOverlay(graphics, unit.props[8], unit.props[9]);
                            break;
                        }
                        case 3: {
                            if (unit.hasFlag(512) || unit.hasFlag(256) || !unit.hasFlag(8)) break;
                            BattleScene.playerUnits[BattleScene.activeIndex].paintOverlay(graphics, unit.props[8], unit.props[9]);
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
            ++i;
        }
        BattleScene.drawBullets(graphics);
        GameCanvas.drawOverlay(graphics);
        MenuScreen.drawBattleBase(graphics);
    }

    private static void resultEnter() {
        if (guardKey15 != Guard.keys[15]) {
            return;
        }
        // Stops the battle music; for outcome 1 or 2 it builds up to three result pages from the
        // enemies: drops and money, experience with level-ups, and extra lines.
        Utils.stopSound(GameCanvas.bgm);
        if (BattleScene.battleOutcome == 1 || BattleScene.battleOutcome == 2) {
            summaries.removeAllElements();
            rewardLines.removeAllElements();
            expLines.removeAllElements();
            extraLines.removeAllElements();
            Vector names = new Vector();
            Vector counts = new Vector();
            int exp = 0;
            // Money starts at 100 for every win, before any enemy adds to it.
            int money = 100;
            int i = 0;
            while (i < BattleScene.enemyUnits.length) {
                Actor unit = BattleScene.enemyUnits[i];
                // enemies 9 or more levels below the leader give nothing
                if (GameCanvas.parties[0].stats[16] - unit.stats[16] < 9) {
                    // Each hero later receives this whole exp total; it is not split among them.
                    exp += unit.stats[11];
                }
                // A roll on enemyInfo[props[14]][7] decides whether the enemy gives money, its
                // item and its equipment; exp does not depend on it.
                if (Utils.chance(GameData.enemyInfo[unit.props[14]][7])) {
                    if (GameCanvas.parties[0].stats[16] - unit.stats[16] < 9) {
                        money += unit.getMoney();
                        // The level gap scales the running total, including the base 100 and
                        // earlier enemies' money. Example: 100 plus 50 at a gap of 3 gives 150 *
                        // 60 / 100 = 90; a gap of 0 or less keeps the total.
                        switch (GameCanvas.parties[0].stats[16] - unit.stats[16]) {
                            case 1: {
                                money = money * 80 / 100;
                                break;
                            }
                            case 2: {
                                money = money * 70 / 100;
                                break;
                            }
                            case 3: {
                                money = money * 60 / 100;
                                break;
                            }
                            case 4: {
                                money = money * 50 / 100;
                                break;
                            }
                            case 5: {
                                money = money * 40 / 100;
                                break;
                            }
                            case 6: {
                                money = money * 30 / 100;
                                break;
                            }
                            case 7: {
                                money = money * 20 / 100;
                                break;
                            }
                            case 8: {
                                money = money * 10 / 100;
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    // Each item drop adds its own line with count 1 even if the name is listed
                    // already; equipment with a listed name raises that line's count instead, e.g.
                    // X1 becomes X2.
                    short itemId = GameData.enemyInfo[unit.props[14]][8];
                    if (itemId != -1) {
                        Item item = Item.create(1, itemId);
                        Hero.addItem(item);
                        names.addElement(item.getName());
                        counts.addElement(String.valueOf(1));
                    }
                    short equipmentId = GameData.enemyInfo[unit.props[14]][9];
                    if (equipmentId != -1) {
                        Item item = Item.create(0, equipmentId);
                        Hero.addEquipment(item);
                        if (!names.contains(item.getName())) {
                            names.addElement(item.getName());
                            counts.addElement(String.valueOf(1));
                        } else {
                            // The count is swapped by removing it and inserting the new String at
                            // the same position, keeping names and counts aligned.
                            int position = names.indexOf(item.getName());
                            int count = Integer.parseInt((String) counts.elementAt(position)) + 1;
                            counts.removeElementAt(position);
                            counts.insertElementAt(String.valueOf(count), position);
                        }
                    }
                }
                ++i;
            }
            i = 0;
            while (i < names.size()) {
                rewardLines.addElement("" + names.elementAt(i) + " X" + counts.elementAt(i));
                ++i;
            }
            GameCanvas.parties[0].addMoney(money);
            rewardLines.addElement("\u91d1\u94b1 " + money);
            i = 0;
            while (i < BattleScene.playerUnits.length) {
                Hero hero = (Hero) BattleScene.playerUnits[i];
                // Experience goes into each hero's stats[31]; checkLevelUp returns the new level
                // or -1.
                hero.stats[31] += exp;
                expLines.addElement("[" + hero.getName() + "]\u5f97\u7ecf\u9a8c" + exp);
                int newLevel = hero.checkLevelUp();
                if (newLevel != -1) {
                    expLines.addElement("[" + hero.getName() + "]\u5347\u81f3" + newLevel + "\u7ea7");
                }
                ++i;
            }
            // Outcome 2 starts at -1 so the fixed label shows first and the first key press opens
            // page 0.
            summaryIndex = 0;
            if (BattleScene.battleOutcome == 2) {
                summaryIndex = -1;
            }
            // Each page puts '&' after every line, so lines A and B become A&B&.
            if (rewardLines.size() > 0) {
                String text = "";
                int line = 0;
                while (line < rewardLines.size()) {
                    text = text + (String) rewardLines.elementAt(line) + "&";
                    ++line;
                }
                summaries.addElement(text);
            }
            if (expLines.size() > 0) {
                String text = "";
                int line = 0;
                while (line < expLines.size()) {
                    text = text + (String) expLines.elementAt(line) + "&";
                    ++line;
                }
                summaries.addElement(text);
            }
            if (extraLines.size() > 0) {
                String text = "";
                int line = 0;
                while (line < extraLines.size()) {
                    text = text + (String) extraLines.elementAt(line) + "&";
                    ++line;
                }
                summaries.addElement(text);
            }
        }
        // Keys are cleared so a press left over from the battle does not skip the first page.
        Input.clearKeys();
    }

    private static void resultExit() {
        if (guardKey14 != Guard.keys[14]) {
            return;
        }
    }

    private static void resultUpdate() {
        if (guardKey17 != Guard.keys[17]) {
            return;
        }
        // Sets GameCanvas.sceneMode to 1 every step. With pages to show, each key press clears
        // keys, moves to the next page and resets scrolling, and passing the last page starts
        // state 8.
        GameCanvas.sceneMode = 1;
        BattleScene.updateUnits();
        if ((BattleScene.battleOutcome == 1 || BattleScene.battleOutcome == 2) && summaries.size() > 0) {
            if (Input.anyKeyPressed()) {
                Input.clearKeys();
                ++summaryIndex;
                scrollOffset = 0;
                if (summaryIndex >= summaries.size()) {
                    BattleScene.changeState((byte) 8);
                }
            }
        } else if (BattleScene.timers[0]++ > 20) {
            BattleScene.changeState((byte) 8);
        }
    }

    private static void resultPaint(Graphics graphics) {
        if (guardKey15 != Guard.keys[15]) {
            return;
        }
        // Draws the dimmed battle with its units, then the outcome: a fixed label for a loss, the
        // current page in a scrolling panel for a win, and for outcome 2 a fixed label while
        // summaryIndex is -1, then the pages.
        BattleScene.drawBackground(graphics, 0, 0);
        MenuScreen.drawBattleBase(graphics);
        Utils.fillTranslucentRect(graphics, 0, 0, 240, 320, Integer.MIN_VALUE);
        BattleScene.drawUnits(graphics, 0, 0);
        switch (BattleScene.battleOutcome) {
            case -1: {
                graphics.setColor(16777215);
                MenuScreen.drawCenteredText(graphics, "\u6218\u6597\u5931\u8d25");
                break;
            }
            case 1: {
                if (summaries.size() > 0 && BattleScene.summaryIndex < summaries.size()) {
                    String text = (String) summaries.elementAt(BattleScene.summaryIndex);
                    int[] frame = MenuScreen.getFrameRectsChecked(196611)[0];
                    MenuScreen.drawPanel(graphics, frame, 41421, new int[]{10878975}, false, false, false, false, 0);
                    graphics.setColor(16777215);
                    int textHeight = MenuScreen.drawTextInRect(graphics, text, BattleScene.scrollOffset, frame, 17);
                    // scroll text that does not fit and wrap around at the end
                    if (textHeight > frame[4]) {
                        // Example: text 120 high in a frame 80 high scrolls 3 per paint; after 41
                        // paints the offset is -123, beyond -120, so it restarts at 80 below the
                        // top.
                        BattleScene.scrollOffset -= 3;
                    }
                    if (-BattleScene.scrollOffset > textHeight) {
                        BattleScene.scrollOffset = frame[4];
                    }
                }
                break;
            }
            case 2: {
                if (BattleScene.summaryIndex == -1) {
                    graphics.setColor(16777215);
                    MenuScreen.drawCenteredText(graphics, "\u79d2\u6740\u6210\u529f");
                    break;
                }
                if (summaries.size() > 0 && BattleScene.summaryIndex < summaries.size()) {
                    String text = (String) summaries.elementAt(BattleScene.summaryIndex);
                    int[] frame = MenuScreen.getFrameRectsChecked(196611)[0];
                    MenuScreen.drawPanel(graphics, frame, 41421, new int[]{10878975}, false, false, false, false, 0);
                    graphics.setColor(16777215);
                    int textHeight = MenuScreen.drawTextInRect(graphics, text, BattleScene.scrollOffset, frame, 17);
                    if (textHeight > frame[4]) {
                        BattleScene.scrollOffset -= 3;
                    }
                    if (-BattleScene.scrollOffset > textHeight) {
                        BattleScene.scrollOffset = frame[4];
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    private static void leaveEnter() {
        if (guardKey16 != Guard.keys[16]) {
            return;
        }
        // Starts the fade out that leaveUpdate waits for.
        GameCanvas.startFade(1, 10);
    }

    private static void leaveExit() {
        if (guardKey16 != Guard.keys[16]) {
            return;
        }
    }

    private static void leaveUpdate() {
        if (guardKey15 != Guard.keys[15]) {
            return;
        }
        // After the fade each hero runs leaveBattle, resetAnimation, clearStatus and refreshStats,
        // mode 2 drops its flag 2048, and the map view returns to the camera. The outcome goes to
        // battleResults when a slot was selected, a win revives downed heroes, and the battle mode
        // picks the next GameCanvas state; playerHero must still be set here.
        if (GameCanvas.fadeOutDone()) {
            int i = 0;
            while (i < BattleScene.playerUnits.length) {
                Hero hero = (Hero) BattleScene.playerUnits[i];
                hero.leaveBattle();
                hero.resetAnimation();
                hero.clearStatus();
                hero.refreshStats();
                switch (playerHero.stats[31]) {
                    case 2: {
                        hero.clearFlag(2048);
                        break;
                    }
                    default:
                        break;
                }
                ++i;
            }
            TileMap.setView(GameCanvas.cameraX, GameCanvas.cameraY, true);
            if (BattleScene.selectedIndex != -1) {
                // Only outcome 1 records 1; a loss and the paid outcome 2 both record -1.
                GameCanvas.battleResults[BattleScene.selectedIndex] = (short) (BattleScene.battleOutcome == 1 ? 1 : -1);
            }
            switch (BattleScene.battleOutcome) {
                case -1: {
                    // A loss in mode 1 goes to state 4 and returns before restoreScene; a loss in
                    // mode 0 reaches state 4 through the mode switch below, and in modes 2 and 3
                    // follows the same path as a win.
                    if (playerHero.stats[31] == 1) {
                        GameCanvas.setState((byte) 4);
                        return;
                    }
                    break;
                }
                case 1: {
                    i = 0;
                    while (i < BattleScene.playerUnits.length) {
                        Actor unit = (Hero) BattleScene.playerUnits[i];
                        if (unit.hasFlag(256)) {
                            // restore(false) runs only for heroes with flag 256, and only after a
                            // win.
                            unit.restore(false);
                        }
                        ++i;
                    }
                    break;
                }
                default:
                    break;
            }
            // Mode 0 goes to GameCanvas state 4; modes 1 to 3 restore the scene and go to state 8,
            // mode 3 calling restore(true) on every hero first. Other modes set no GameCanvas
            // state here.
            switch (playerHero.stats[31]) {
                case 0: {
                    GameCanvas.setState((byte) 4);
                    break;
                }
                case 1: {
                    GameCanvas.restoreScene();
                    GameCanvas.setState((byte) 8);
                    break;
                }
                case 2: {
                    GameCanvas.restoreScene();
                    GameCanvas.setState((byte) 8);
                    break;
                }
                case 3: {
                    i = 0;
                    while (i < BattleScene.playerUnits.length) {
                        ((Hero) BattleScene.playerUnits[i]).restore(true);
                        ++i;
                    }
                    GameCanvas.restoreScene();
                    GameCanvas.setState((byte) 8);
                    break;
                }
                default:
                    break;
            }
        }
    }

    private static void leavePaint(Graphics graphics) {
        if (guardKey15 != Guard.keys[15]) {
            return;
        }
        BattleScene.drawBackground(graphics, 0, 0);
        GameCanvas.drawOverlay(graphics);
    }

    private static void runFrameEvents() {
        if (guardKey16 != Guard.keys[16]) {
            return;
        }
        // Plays the current frame event of the caster effect, the target effect and every unit
        // with flag 8, each at its own position and flip.
        if (BattleScene.primaryAction != null && BattleScene.primaryAction.hasFrameEvent()) {
            BattleScene.playFrameEvent(BattleScene.primaryAction.owner, BattleScene.primaryAction.getFrameEvent(), BattleScene.primaryAction.x, BattleScene.primaryAction.y, BattleScene.primaryAction.getFlip() != 0);
        }
        if (BattleScene.secondaryAction != null && BattleScene.secondaryAction.hasFrameEvent()) {
            BattleScene.playFrameEvent(BattleScene.secondaryAction.owner, BattleScene.secondaryAction.getFrameEvent(), BattleScene.secondaryAction.x, BattleScene.secondaryAction.y, BattleScene.secondaryAction.getFlip() != 0);
        }
        if (BattleScene.allUnits != null) {
            int i = 0;
            while (i < BattleScene.allUnits.length) {
                Actor unit = BattleScene.allUnits[i];
                if (unit.hasFlag(8) && unit.hasFrameEvent()) {
                    BattleScene.playFrameEvent(unit, unit.getFrameEvent(), unit.props[8], unit.props[9], unit.getFlip() != 0);
                }
                ++i;
            }
        }
    }

    private static void playFrameEvent(Actor source, int event, int x, int y, boolean flipped) {
        if (guardKey17 != Guard.keys[17]) {
            return;
        }
        // Event 10 shakes the screen, 11 flashes it, 12 to 15 do nothing, and any other value of 1
        // or more spawns bullet type event - 1 at x, y with no owner, e.g. event 3 gives type 2; 0
        // and below do nothing.
        switch (event) {
            case 10: {
                GameCanvas.shakeScreen(3, 600);
                break;
            }
            case 11: {
                GameCanvas.flashScreen(5);
                break;
            }
            case 12:
            case 13:
            case 14:
            case 15: {
                break;
            }
            default: {
                // other positive events spawn bullet type (event - 1)
                if (event < 1) break;
                BattleScene.addBullet(event - 1, x, y, null);
                break;
            }
        }
    }

    private static void ensureBullets() {
        if (guardKey16 != Guard.keys[16]) {
            return;
        }
        // Allocates the 500-slot pool only once; a later enter keeps an existing pool and any
        // bullets in it.
        if (BattleScene.bullets == null) {
            BattleScene.bullets = new int[500][];
            BattleScene.bulletOwners = new Actor[500];
        }
    }

    private static void clearBullets() {
        if (guardKey14 != Guard.keys[14]) {
            return;
        }
        BattleScene.bullets = null;
        BattleScene.bulletOwners = null;
    }

    private static void addBullet(int type, int x, int y, Actor owner) {
        if (guardKey15 != Guard.keys[15]) {
            return;
        }
        // Ignores types outside BulletData.definitions and creates the bullets on layer 1, mode 0,
        // with no owner, so they never follow a unit.
        if (type < BulletData.definitions.length && type >= 0) {
            BattleScene.createBullets(x, y, type, 1, 0, owner);
        }
    }

    private static int[][] createBullets(int x, int y, int type, int layer, int mode, Actor owner) {
        if (guardKey16 != Guard.keys[16]) {
            return null;
        }
        // Builds one 30-int record per part of the bullet type from BulletData, then copies them
        // into the first free pool slots in order. If fewer slots are free than parts, the
        // remaining parts are dropped. Returns the built records, not the pooled copies.
        short[][][] definitions = BulletData.definitions;
        int[][] created = new int[definitions[type].length][30];
        int i = 0;
        while (i < created.length) {
            created[i][0] = definitions[type][i][0];
            created[i][1] = definitions[type][i][1];
            created[i][2] = definitions[type][i][2];
            created[i][3] = definitions[type][i][3];
            created[i][4] = definitions[type][i][4];
            created[i][5] = definitions[type][i][5];
            created[i][6] = definitions[type][i][6];
            created[i][7] = definitions[type][i][7];
            created[i][8] = definitions[type][i][8];
            // Slots 28 and 29 keep the raw offsets, which updateBullets adds to the owner's
            // position for owned bullets.
            created[i][28] = definitions[type][i][9];
            created[i][29] = definitions[type][i][10];
            // -1 places at the screen edge, -2 at a random spot
            if (definitions[type][i][9] == -1) {
                created[i][9] = GameCanvas.cameraX + 240;
            } else if (definitions[type][i][9] == -2) {
                created[i][9] = GameCanvas.cameraX + Utils.random(240);
            } else {
                created[i][9] = x + definitions[type][i][9];
            }
            if (definitions[type][i][10] == -1) {
                created[i][10] = GameCanvas.cameraY + 320;
            } else if (definitions[type][i][10] == -2) {
                created[i][10] = GameCanvas.cameraY + Utils.random(320);
            } else {
                created[i][10] = y + definitions[type][i][10];
            }
            created[i][11] = definitions[type][i][11];
            created[i][12] = definitions[type][i][12];
            created[i][13] = definitions[type][i][13];
            // Slot 14 is 0 for an owned bullet and -1 otherwise; updateBullets moves only owned
            // ones along with their owner.
            if (owner != null) {
                created[i][14] = 0;
            } else {
                created[i][14] = -1;
            }
            created[i][15] = layer;
            created[i][16] = -1;
            created[i][17] = 0;
            created[i][18] = 0;
            created[i][19] = 0;
            created[i][20] = 0;
            BattleScene.setBulletState(created[i], (short) 0);
            // Passing -1 leaves field 22 and the frame untouched, since setBulletDirection
            // ignores negative values.
            BattleScene.setBulletDirection(created[i], (short) -1);
            created[i][23] = 0;
            // Motion type 0 gets a starting velocity from speed [5] at angle [4] and a direction
            // frame from that angle; other types keep zero velocity.
            switch (created[i][0]) {
                case 0: {
                    int[] velocity = BattleScene.computeVelocity(created[i][5], created[i][4]);
                    BattleScene.setBulletDirection(created[i], Actor.angleToFrame(created[i][4]));
                    created[i][17] = velocity[0];
                    created[i][18] = velocity[1];
                    break;
                }
                default:
                    break;
            }
            ++i;
        }
        int next = 0;
        int slot = 0;
        while (slot < BattleScene.bullets.length && next < created.length) {
            if (BattleScene.bullets[slot] == null) {
                BattleScene.bullets[slot] = new int[created[next].length];
                BattleScene.bulletOwners[slot] = owner;
                int k = 0;
                while (k < created[next].length) {
                    BattleScene.bullets[slot][k] = created[next][k];
                    ++k;
                }
                ++next;
            }
            ++slot;
        }
        return created;
    }

    private static void updateBullets() {
        if (guardKey14 != Guard.keys[14]) {
            return;
        }
        // For each live record it advances the animation, frees it on one of three conditions and
        // moves the survivors. Slot 12 works as a timer: below 0 it counts up and the bullet is
        // neither moved nor drawn, above 1 it counts down, at 1 the record is freed on the next
        // update, and 0 keeps it. Example: 3 lasts two updates and is freed on the third; -2 waits
        // two updates and moves on the third.
        if (BattleScene.bullets == null) {
            return;
        }
        int i = 0;
        while (i < BattleScene.bullets.length) {
            if (BattleScene.bullets[i] != null) {
                int animIndex = BattleScene.bullets[i][1];
                if (animIndex != -1) {
                    Animation animation = GameCanvas.animations[animIndex];
                    if (animation != null) {
                        BattleScene.advanceBulletAnimation(animation, (short) BattleScene.bullets[i][2], BattleScene.bullets[i]);
                    }
                }
                // A record in state 1 is freed once its animation progress in [19] and [20] reads
                // 0, and so is a record without flag 16; flag 16 keeps a state-0 bullet alive past
                // that point.
                if (BattleScene.bullets[i][21] == 1 && BattleScene.bullets[i][19] == 0 && BattleScene.bullets[i][20] == 0) {
                    BattleScene.bullets[i] = null;
                } else if (BattleScene.bullets[i][12] == 1) {
                    BattleScene.bullets[i] = null;
                } else if (!BattleScene.hasBulletFlag(BattleScene.bullets[i], (short) 16) && BattleScene.bullets[i][19] == 0 && BattleScene.bullets[i][20] == 0) {
                    BattleScene.bullets[i] = null;
                }
            }
            if (BattleScene.bullets[i] != null) {
                // bullets bound to an owner follow it
                if (BattleScene.bullets[i][14] != -1 && BattleScene.bulletOwners[i] != null) {
                    BattleScene.bullets[i][9] = BattleScene.bulletOwners[i].props[8] + BattleScene.bullets[i][28];
                    BattleScene.bullets[i][10] = BattleScene.bulletOwners[i].props[9] + BattleScene.bullets[i][29];
                }
                // Type 0 adds acceleration [7], [8] to velocity and then velocity to position, so
                // velocity 2 with acceleration 1 moves 3, then 4, then 5.
                if (BattleScene.bullets[i][12] >= 0 && BattleScene.bullets[i][21] != 1) {
                    switch (BattleScene.bullets[i][0]) {
                        case 0: {
                            BattleScene.bullets[i][17] += BattleScene.bullets[i][7];
                            BattleScene.bullets[i][18] += BattleScene.bullets[i][8];
                            BattleScene.bullets[i][9] += BattleScene.bullets[i][17];
                            BattleScene.bullets[i][10] += BattleScene.bullets[i][18];
                            break;
                        }
                        default:
                            break;
                    }
                }
                if (BattleScene.bullets[i][12] < 0) {
                    BattleScene.bullets[i][12]++;
                }
                if (BattleScene.bullets[i][12] > 1) {
                    BattleScene.bullets[i][12]--;
                }
            }
            ++i;
        }
    }

    public static void drawBullets(Graphics graphics) {
        if (guardKey15 != Guard.keys[15]) {
            return;
        }
        // Draws each live record whose timer in [12] is 0 or more, using its animation with frame
        // [2] and progress [19] at position [9], [10].
        if (BattleScene.bullets == null) {
            return;
        }
        int i = 0;
        while (i < BattleScene.bullets.length) {
            if (BattleScene.bullets[i] != null && BattleScene.bullets[i][12] >= 0) {
                int animIndex = BattleScene.bullets[i][1];
                if (animIndex >= 0 && animIndex <= GameCanvas.animations.length) {
                    Animation animation = GameCanvas.animations[animIndex];
                    if (animation == null) {
                        System.out.println(">>drawBullet(): Cant paint! maybe you don't set \"Pack Anim?\" to \"No\"!! Or you dont select this animation into this scene! Or has error in load animation");
                    } else {
                        animation.draw(graphics, BattleScene.bullets[i][2], BattleScene.bullets[i][19], BattleScene.bullets[i][9], BattleScene.bullets[i][10], false);
                    }
                }
            }
            ++i;
        }
    }

    private static final short[] advanceBulletAnimation(Animation animation, short frame, int[] bullet) {
        if (guardKey15 != Guard.keys[15]) {
            return null;
        }
        // Copies progress [19], [20] into the shared pair, lets Animation.advance update it for
        // the given frame, and writes it back into the record.
        BattleScene.scratchPair[0] = (short) bullet[19];
        BattleScene.scratchPair[1] = (short) bullet[20];
        animation.advance(frame, scratchPair);
        bullet[19] = BattleScene.scratchPair[0];
        bullet[20] = BattleScene.scratchPair[1];
        return BattleScene.scratchPair;
    }

    public static int[] computeVelocity(int speed, int angle) {
        if (guardKey14 != Guard.keys[14]) {
            return null;
        }
        int[] velocity = new int[2];
        // Speed 0 gives a zero vector without calling Utils; otherwise each component comes from
        // Utils.xComponent and Utils.yComponent.
        if (speed == 0) {
            velocity[1] = 0;
            velocity[0] = 0;
        } else {
            velocity[0] = Utils.xComponent(speed, angle);
            velocity[1] = Utils.yComponent(speed, angle);
        }
        return velocity;
    }

    public static void setBulletState(int[] bullet, short state) {
        if (guardKey15 != Guard.keys[15]) {
            return;
        }
        // Stores the state in [21]; entering state 1 switches frame [2] to [6] when [6] is 0 or
        // more.
        bullet[21] = state;
        if (state == 1 && bullet[6] >= 0) {
            bullet[2] = bullet[6];
        }
    }

    public static boolean hasBulletFlag(int[] bullet, short flag) {
        if (guardKey16 != Guard.keys[16]) {
            return false;
        }
        // Tests a bit mask against [11], e.g. flag 16 against flags 20 is true since 20 & 16 is
        // 16.
        return (bullet[11] & flag) != 0;
    }

    public static void setBulletDirection(int[] bullet, short value) {
        if (guardKey15 != Guard.keys[15]) {
            return;
        }
        // Stores a direction in [22] and maps it to frame [2] by the direction count in [13]: 4
        // halves it (direction 6 gives frame 3), 8 and 16 use it as is, and any other count leaves
        // the frame; negative values change nothing.
        if (value < 0) {
            return;
        }
        bullet[22] = value;
        switch (bullet[13]) {
            case 4: {
                bullet[2] = (short) (value / 2);
                break;
            }
            case 8: {
                bullet[2] = value;
                break;
            }
            case 16: {
                bullet[2] = value;
                break;
            }
            default:
                break;
        }
    }
}
