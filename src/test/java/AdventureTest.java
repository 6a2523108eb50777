/*
 * Plays the game end to end as one story from a single start of the phone. Steps run in name order
 * and each takes up the world where the step before left it, so reordering or dropping one breaks
 * those after it. A scene is staged through the static PlayerData and the live GameWorld while the
 * loop is frozen, then played with key codes and checked by polling with time limits. Actor slot 0
 * is the hero and placeHero moves it. Expected numbers come from PlayerData's level tables, such
 * as expNeeded[1] = 40 + 60 = 100.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Fighting, skills, potions, the shop, the menus and character screens, saving, loading and
 * death, played in order on the shipped maps from one start of GameMIDlet. Each step sets its
 * scene up with the game loop paused, then plays it with keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdventureTest {
    /**
     * Actor slots in world().actors on map 0. An actorGrid cell holds slot + 1 and 0 when empty,
     * as t11 checks with BANDIT + 1.
     */
    private static final int BOSS = 1;
    private static final int BANDIT = 2;
    private static final int OTHER_BANDIT = 3;

    @BeforeClass
    public static void startPhone() {
        // Starts the MIDlet once for the whole class, so every step shares that one game.
        Phone.start();
        Phone.toMenu(-7);
    }

    private static GameWorld world() {
        return Phone.world();
    }

    private static Actor actor(int slot) {
        return world().actors[slot];
    }

    /** Pauses the loop and stands actor slot at (col, row) face to face with the hero below. */
    private static void faceUpAt(int slot, int col, int row) {
        // posY (row << 4) + 15 is the cell's bottom line, the same line Actor.init stands an actor
        // on. Facing -2 and -1 turn the pair toward each other.
        Phone.freeze();
        world().moveActorTo(slot, col << 4, (row << 4) + 15);
        actor(slot).facing = -2;
        Phone.placeHero(col, row + 1);
        actor(0).facing = -1;
    }

    /** Presses key every 300 ms, as a player repeats a blow, until it lands. */
    private static void strike(int key, String what, Phone.Condition landed) {
        // Stops pressing as soon as landed holds, after at most ten presses. The final waitFor
        // gives one more second and fails the step with what if the blow never lands.
        for (int i = 0; i < 10 && !landed.holds(); ++i) {
            Phone.key(key);
            Phone.sleep(150);
        }
        Phone.waitFor(what, 1000, landed);
    }

    private static int countOf(int itemId) {
        // Gives the count of the first stack with that id, or 0 when none is held.
        for (int i = 0; i < PlayerData.inventory.size(); ++i) {
            Item item = (Item) PlayerData.inventory.elementAt(i);
            if (item.itemId == itemId) {
                return item.count;
            }
        }
        return 0;
    }

    private static void stock(int... idAndCount) {
        // Clears first, so stock() with no arguments empties the inventory. The arguments are id,
        // count pairs.
        PlayerData.inventory.removeAllElements();
        for (int i = 0; i < idAndCount.length; i += 2) {
            world().changeInventory(2, idAndCount[i], idAndCount[i + 1]);
        }
    }

    private static void talkTo(int col, int row) {
        // Starts two rows above the cell and walks down (-2) for 600 ms so the hero ends facing
        // the actor, then presses -5 to talk.
        Phone.walkFrom(col, row - 2, -2, 600);
        Phone.key(-5);
    }

    private static void menu(int entry) {
        // -7 opens the in-game menu, screen 7. Each -2 moves down one entry and -5 picks it.
        Phone.key(-7);
        assertEquals(7, Phone.screen());
        for (int i = 0; i < entry; ++i) {
            Phone.key(-2);
        }
        Phone.key(-5);
    }

    @Test
    public void t01_newGameStartsOnMap0() {
        // Equipped slots 0, 1 and 2 hold items 0, 1 and 2, as loadGame sets slotA, slotB and
        // slotC.
        Phone.newGame();
        assertEquals("0", GameWorld.currentMapId);
        assertEquals(1, PlayerData.level);
        assertEquals(0, PlayerData.equipped[0].itemId);
        assertEquals(1, PlayerData.equipped[1].itemId);
        assertEquals(2, PlayerData.equipped[2].itemId);
    }

    @Test
    public void t02_blowsHurtAndKillABanditForExpLevelDropsAndGold() {
        faceUpAt(BANDIT, 8, 8);
        // Moves the other bandit to cell (26, 2), away from the fight, so only BANDIT takes part.
        world().moveActorTo(OTHER_BANDIT, 26 << 4, (2 << 4) + 15);
        Actor bandit = actor(BANDIT);
        // A sure drop: item 9 at 100 percent, quantity 2, checked below by countOf(9).
        bandit.dropTable = new int[][] {{9, 100, 2}};
        // exp starts at 95, 5 below the 100 needed, so the kill must raise the hero to level 2.
        // The asserts expect 20 exp left over there, the excess carried into the new level.
        PlayerData.exp = PlayerData.expNeeded[1] - 5;
        int gold = PlayerData.gold;
        Image level = PlayerData.levelImage;
        Phone.thaw();
        // 88 is the bandit's full HP here. The first blow must take 59 to 72.
        strike(-5, "a hit", () -> bandit.hp < 88);
        int damage = 88 - bandit.hp;
        assertTrue(damage >= 59 && damage <= 72);
        assertNotNull(bandit.damageImage);
        // The damage number rises: its y must shrink within 300 ms, and then the image is cleared.
        int numberY = bandit.damagePos[1];
        Phone.sleep(300);
        assertTrue(bandit.damagePos[1] < numberY);
        Phone.waitFor("the number to vanish", 3000, () -> bandit.damageImage == null);
        strike(-5, "death", () -> bandit.deadTimer > 0);
        // A level-up refills HP and MP to the level 2 rows, maxHp[2] = 120 and maxMp[2] = 32, and
        // builds a new levelImage.
        assertEquals(2, PlayerData.level);
        assertEquals(20, PlayerData.exp);
        assertEquals(PlayerData.maxHp[2], PlayerData.hp);
        assertEquals(PlayerData.maxMp[2], PlayerData.mp);
        assertNotSame(level, PlayerData.levelImage);
        assertEquals(2, countOf(9));
        assertTrue(PlayerData.gold >= gold + 10 && PlayerData.gold <= gold + 20);
        assertTrue(world().hintText.indexOf("Nh\u1eadn ti\u1ec1n") > 0);
        // The dead bandit leaves actorGrid cell [8][8] only after its body has lingered for a
        // while.
        Phone.waitFor("the body to go", 8000, () -> world().actorGrid[8][8] == 0);
    }

    @Test
    public void t03_aBanditNearbyChasesAndAttacks() {
        Phone.freeze();
        // The bandit starts 80 pixels right of the hero (columns 13 and 8). The step expects it to
        // close that gap and hit within 8 s.
        world().moveActorTo(OTHER_BANDIT, 13 << 4, (5 << 4) + 15);
        Phone.placeHero(8, 9);
        // Full HP at the current level, so any drop comes from the bandit's blow.
        int hp = PlayerData.hp = PlayerData.maxHp[PlayerData.level];
        int distance = actor(OTHER_BANDIT).posX - actor(0).posX;
        Phone.thaw();
        Phone.waitFor("an attack", 8000, () -> PlayerData.hp < hp);
        assertTrue(actor(OTHER_BANDIT).posX - actor(0).posX < distance);
    }

    @Test
    public void t04_skillsCostManaHitWithSkillPowerAndNeedMana() {
        faceUpAt(OTHER_BANDIT, 8, 8);
        Actor bandit = actor(OTHER_BANDIT);
        bandit.hp = 88;
        PlayerData.mp = 30;
        Phone.thaw();
        // Key 49 casts the skill. A cast costs 3 MP, so the MP spent is a multiple of 3 however
        // many presses the strike loop made.
        strike(49, "a skill hit", () -> bandit.hp < 88);
        assertEquals(0, (30 - PlayerData.mp) % 3);
        int mp = PlayerData.mp;
        // With the hero at level 2 since t02, skillPower is 60 + 10 * 2 = 80. The bounds work out
        // to 60 * (72 - 5) / 100 = 40 and 60 * (88 - 5) / 100 = 49.
        int power = PlayerData.skillPower[PlayerData.level];
        int damage = 88 - bandit.hp;
        assertTrue(damage >= 60 * (power * 90 / 100 - 5) / 100 && damage <= 60 * (power * 110 / 100 - 5) / 100);
        // Key 51 spends exactly 3 MP at once, without waiting for a hit.
        Phone.key(51);
        assertEquals(mp - 3, PlayerData.mp);
    }

    @Test
    public void t05_theBossSkillHurtsOverTimeAndItsDeathRaisesTheStory() {
        faceUpAt(BOSS, 15, 3);
        Actor boss = actor(BOSS);
        // turnsLeft 0 lets the boss use its first skill without any plain attacks first.
        boss.skills[0].turnsLeft = 0;
        PlayerData.hp = 500;
        int stage = world().storyStage;
        Phone.thaw();
        Vector drops = new Vector();
        // Records every HP drop for 4 s. Drops of exactly 25 are counted as skill ticks, and at
        // least two must appear.
        int last = PlayerData.hp;
        long end = System.currentTimeMillis() + 4000;
        while (System.currentTimeMillis() < end) {
            if (PlayerData.hp != last) {
                drops.addElement(new Integer(last - PlayerData.hp));
                last = PlayerData.hp;
            }
            Phone.sleep(5);
        }
        int skillHits = 0;
        for (int i = 0; i < drops.size(); ++i) {
            skillHits += ((Integer) drops.elementAt(i)).intValue() == 25 ? 1 : 0;
        }
        assertTrue("hits " + drops, skillHits >= 2);
        // 2 MP is below the cost of 3, so key 49 must spend nothing, leave useSkill off and do no
        // damage to the boss.
        PlayerData.mp = 2;
        Phone.key(49);
        assertEquals(2, PlayerData.mp);
        assertFalse(world().useSkill);
        Phone.sleep(400);
        assertEquals(500, boss.hp);
        // A huge defense pushes the blow down to its floor, and the step expects that floor to be
        // 1 HP.
        boss.defense = 10000;
        strike(-5, "the least blow", () -> boss.hp == 499);
        boss.defense = 12;
        // With 1 HP left and its normal defense back, the boss dies on the next blow that lands.
        boss.hp = 1;
        Phone.sleep(400);
        strike(-5, "the boss to fall", () -> boss.deadTimer > 0);
        // The boss's death moves storyStage on by one and opens a dialogue, which finishDialog
        // plays through.
        assertEquals(stage + 1, world().storyStage);
        assertTrue(world().dialogActive);
        Phone.finishDialog(15000);
        Phone.waitFor("the body to go", 8000, () -> world().actorGrid[3][15] == 0);
    }

    @Test
    public void t06_quickPotionsUseOneItemUpToTheLevelsMaximum() {
        // Two of item 6, one of item 9 and one of item 7.
        stock(6, 2, 9, 1, 7, 1);
        int maxHp = PlayerData.maxHp[PlayerData.level];
        PlayerData.hp = maxHp - 20;
        // Key 42 uses one HP item: from 20 short, HP stops at the level's maximum, one item 6 is
        // used and item 9 is left alone.
        Phone.key(42);
        assertEquals(maxHp, PlayerData.hp);
        assertEquals(1, countOf(6));
        assertEquals(1, countOf(9));
        // From 10 HP it ends at 60, so the second item 6 restores 50 here. Item 9 still stays at
        // 1.
        PlayerData.hp = 10;
        Phone.key(42);
        assertEquals(60, PlayerData.hp);
        assertEquals(1, countOf(9));
        // After the third press no item of kind 0 is left, while kind 1 remains until key 35 fills
        // MP to the maximum with it.
        Phone.key(42);
        assertFalse(GameScreen.hasItemOfKind(0));
        assertTrue(GameScreen.hasItemOfKind(1));
        PlayerData.mp = PlayerData.maxMp[PlayerData.level] - 1;
        Phone.key(35);
        assertEquals(PlayerData.maxMp[PlayerData.level], PlayerData.mp);
        assertFalse(GameScreen.hasItemOfKind(1));
    }

    @Test
    public void t07_shopBuysChecksMoneyScrollsSellsAtHalfPriceAndLeaves() {
        world().storyStage = 0;
        // Empties the inventory, so the count of item 6 after buying is just what was bought.
        stock();
        talkTo(21, 21);
        // While waiting, any pending choice is confirmed with -5 until screen 22 shows.
        Phone.waitFor("the shop", 15000, () -> {
            if (((Boolean) Phone.get(world(), "choiceMade")).booleanValue()) {
                Phone.key(-5);
            }
            return Phone.screen() == 22;
        });
        Phone.key(-5);
        assertEquals(23, Phone.screen());
        PlayerData.gold = 1000;
        // -4 raises the quantity to 2, and 1000 - 960 = 40 means 20 gold each.
        Phone.keys(-5, -4, -5);
        assertEquals(960, PlayerData.gold);
        assertEquals(2, countOf(6));
        // 10 gold is too little: nothing changes, and lastDenyTime must be stamped within the last
        // 2 s.
        PlayerData.gold = 10;
        Phone.keys(-5, -5);
        assertEquals(10, PlayerData.gold);
        assertEquals(2, countOf(6));
        assertTrue(System.currentTimeMillis() - ((Long) Phone.get(Phone.canvas(), "lastDenyTime")).longValue() < 2000);
        // The quantity wraps both ways: left from 1 gives 99, and right from 99 gives 1.
        Phone.keys(-5, -3);
        assertEquals(99, world().tradeQuantity);
        Phone.key(-4);
        assertEquals(1, world().tradeQuantity);
        // Six downs move the cursor to tick 6 and scroll the list by one small-font line, so
        // listOffsetY is listTopY minus smallFontHeight.
        Phone.keys(-2, -2, -2, -2, -2, -2);
        assertEquals(6, Phone.tick());
        int listTop = ((Integer) Phone.get(Phone.canvas(), "listTopY")).intValue();
        assertEquals(listTop - GameResources.smallFontHeight, ((Integer) Phone.get(Phone.canvas(), "listOffsetY")).intValue());
        world().dropItemIds = new int[0];
        Phone.key(-5);
        assertEquals(0, world().tradeDialogStep);
        Phone.key(-7);
        assertEquals(24, Phone.screen());
        Phone.finishDialog(15000);
        // Three of item 6 to sell, priced at 25.
        stock(6, 3);
        ((Item) PlayerData.inventory.elementAt(0)).price = 25;
        Phone.key(-5);
        Phone.waitFor("the shop", 15000, () -> {
            if (((Boolean) Phone.get(world(), "choiceMade")).booleanValue()) {
                Phone.key(-5);
            }
            return Phone.screen() == 22;
        });
        Phone.keys(-2, -5);
        assertEquals(23, Phone.screen());
        Phone.keys(-5, -5);
        // Selling three at half of 25 pays 3 * 25 / 2 = 75 / 2 = 37 in integer division, added to
        // the 10 gold left.
        assertEquals(10 + 37, PlayerData.gold);
        assertEquals(0, PlayerData.inventory.size());
        Phone.key(-7);
        Phone.finishDialog(15000);
    }

    @Test
    public void t08_characterScreensShowBonusesUsePotionsAndSwapEquipment() {
        // Items 3, 4 and 5 to wear and item 6 to drink.
        stock(3, 1, 4, 1, 5, 1, 6, 1);
        // -6 opens the character screen 17. The bonus totals are read from GameScreen's static
        // fields through Phone.get.
        Phone.key(-6);
        assertEquals(17, Phone.screen());
        assertEquals(5, ((Integer) Phone.get(GameScreen.class, "bonusAttack")).intValue());
        assertEquals(2, ((Integer) Phone.get(GameScreen.class, "bonusArmor")).intValue());
        assertEquals(10, ((Integer) Phone.get(GameScreen.class, "bonusHp")).intValue());
        Phone.key(-1);
        assertEquals(2, Phone.tick());
        // Each -5, -5 pair equips the next item, and the piece it replaces, 0, 1 or 2, goes back
        // to the inventory.
        Phone.keys(-4, -5, -5);
        assertEquals(18, Phone.screen());
        assertEquals(3, PlayerData.equipped[0].itemId);
        Phone.keys(-5, -5);
        assertEquals(4, PlayerData.equipped[1].itemId);
        Phone.keys(-5, -5);
        assertEquals(5, PlayerData.equipped[2].itemId);
        assertEquals(1, countOf(0));
        assertEquals(1, countOf(1));
        assertEquals(1, countOf(2));
        PlayerData.hp = 10;
        // Item 6 from the same list takes HP from 10 to 60 and is used up.
        Phone.keys(-5, -5);
        assertEquals(60, PlayerData.hp);
        assertEquals(0, countOf(6));
        // -4 moves on to screens 20 and then 19. -7 returns to play.
        Phone.key(-4);
        assertEquals(20, Phone.screen());
        Phone.key(-4);
        assertEquals(19, Phone.screen());
        Phone.key(-7);
        assertEquals(24, Phone.screen());
    }

    @Test
    public void t09_inGameMenuResumesSetsSoundShowsHelpAndSaves() {
        menu(4);
        assertEquals(7, Phone.screen());
        Phone.key(-7);
        // Entry 0 resumes play, entry 1 opens screen 8, entry 2 opens screen 9, and entry 3 saves
        // and shows a hint.
        menu(0);
        assertEquals(24, Phone.screen());
        menu(1);
        assertEquals(8, Phone.screen());
        Phone.key(-7);
        assertEquals(7, Phone.screen());
        Phone.keys(-2, -2, -5);
        assertEquals(9, Phone.screen());
        Phone.key(-7);
        assertEquals(7, Phone.screen());
        Phone.keys(-2, -2, -2, -5);
        assertEquals(24, Phone.screen());
        assertEquals("H\u1ec7 th\u1ed1ng: l\u01b0u th\u00e0nh c\u00f4ng", world().hintText);
    }

    @Test
    public void t10_loadBringsBackEverythingTheSaveHeld() {
        // Remembers what the save made in t09 held, then changes position, story, level, gold, HP,
        // gear and inventory, so the load must bring back each one.
        int x = actor(0).posX;
        int y = actor(0).posY;
        int look = actor(0).action;
        int stage = world().storyStage;
        int level = PlayerData.level;
        int exp = PlayerData.exp;
        int gold = PlayerData.gold;
        int hp = PlayerData.hp;
        int mp = PlayerData.mp;
        int progress = GameResources.progress;
        Phone.freeze();
        Phone.placeHero(20, 20);
        world().storyStage = 9;
        PlayerData.level = 5;
        PlayerData.gold = 1;
        PlayerData.hp = 3;
        PlayerData.equipped[0] = world().itemTypes[0];
        PlayerData.inventory.removeAllElements();
        Phone.thaw();
        menu(4);
        // Loading passes through screen 5 before play resumes on screen 24.
        Phone.waitScreen(5, 3000);
        Phone.waitScreen(24, 20000);
        assertEquals("0", GameWorld.currentMapId);
        assertEquals(x, actor(0).posX);
        assertEquals(y, actor(0).posY);
        assertEquals(look, actor(0).action);
        assertEquals(stage, world().storyStage);
        assertEquals(level, PlayerData.level);
        assertEquals(exp, PlayerData.exp);
        assertEquals(gold, PlayerData.gold);
        assertEquals(hp, PlayerData.hp);
        assertEquals(mp, PlayerData.mp);
        assertEquals(progress, GameResources.progress);
        assertEquals(3, PlayerData.equipped[0].itemId);
        assertEquals(4, PlayerData.equipped[1].itemId);
        assertEquals(5, PlayerData.equipped[2].itemId);
        assertEquals(1, countOf(0));
        assertEquals(1, countOf(1));
        assertEquals(1, countOf(2));
        // The boss slain in t05 stays out of its cell after the load.
        assertEquals(0, world().actorGrid[3][15]);
    }

    @Test
    public void t11_slainBanditsComeBackButTheBossStaysGone() {
        world().storyStage = 0;
        // Walking down from (14, 28) leaves map 0 for map 1, and walking down from (7, 18) on map
        // 1 leads back.
        Phone.walkFrom(14, 28, -2, 300);
        Phone.waitFor("map 1", 15000, () -> "1".equals(GameWorld.currentMapId));
        Phone.waitScreen(24, 15000);
        Phone.walkFrom(7, 18, -2, 300);
        Phone.waitFor("map 0", 15000, () -> "0".equals(GameWorld.currentMapId));
        Phone.waitScreen(24, 15000);
        // The bandit killed in t02 stands in its cell again, while the boss's cell stays empty.
        assertEquals(BANDIT + 1, world().actorGrid[7][8]);
        assertEquals(0, world().actorGrid[3][15]);
    }

    @Test
    public void t12_fallingOnMap0WakesOnMap1WithFullHealth() {
        faceUpAt(BANDIT, 8, 8);
        // 1 HP while facing a bandit, so its next blow fells the hero.
        PlayerData.hp = 1;
        Phone.thaw();
        Phone.waitFor("waking on map 1", 15000, () -> "1".equals(GameWorld.currentMapId));
        Phone.sleep(200);
        // Pixel (112, 223) is cell row 13, column 7 by the (row << 4) + 15 rule, and music track 4
        // is playing.
        assertEquals(112, actor(0).posX);
        assertEquals(223, actor(0).posY);
        assertEquals(PlayerData.maxHp[PlayerData.level], PlayerData.hp);
        assertEquals(PlayerData.maxMp[PlayerData.level], PlayerData.mp);
        assertEquals(0, actor(0).deadTimer);
        assertEquals(4, GameScreen.sound.currentTrack);
        assertEquals(24, Phone.screen());
    }

    @Test
    public void t13_aRangedSkillShowsTheAuraOverTheHero() {
        world().storyStage = 2;
        // Walking up from (7, 1) on map 0 leads to map 2 once storyStage is 2.
        Phone.walkFrom(7, 1, -1, 400);
        Phone.waitFor("map 2", 15000, () -> "2".equals(GameWorld.currentMapId));
        Phone.waitScreen(24, 15000);
        // Slot 3 on map 2 has the ranged skill. The heroAura actor must line up with the hero's
        // posX and stand 5 pixels below its posY.
        faceUpAt(3, 4, 15);
        PlayerData.hp = 1000;
        Phone.thaw();
        Actor aura = (Actor) Phone.get(world(), "heroAura");
        Phone.waitFor("the aura", 5000, () -> aura.posX == actor(0).posX);
        assertEquals(actor(0).posY + 5, aura.posY);
    }

    @Test
    public void t14_fallingElsewhereIsGameOverThenTheMenu() {
        // The slot 3 actor from t13 is still beside the hero, and falling here ends on the
        // game-over screen 12. Then -5 leads to screen 6 and the world drops its actors.
        PlayerData.hp = 1;
        Phone.waitScreen(12, 15000);
        Phone.key(-5);
        Phone.waitScreen(6, 15000);
        assertNull(world().actors);
    }

    @Test
    public void t15_continueResumesTheSaveAndTheMenuLeadsBackToTheTitle() {
        // Continue resumes play on map 2 at (160, 160), with newGame false.
        Phone.menuPick(1);
        Phone.waitScreen(24, 20000);
        assertFalse(world().newGame);
        assertEquals("2", GameWorld.currentMapId);
        assertEquals(160, actor(0).posX);
        assertEquals(160, actor(0).posY);
        // Entry 5 opens screen 28. -7 cancels back to play, while -6 goes on to screen 6.
        menu(5);
        assertEquals(28, Phone.screen());
        Phone.key(-7);
        assertEquals(24, Phone.screen());
        menu(5);
        Phone.key(-6);
        Phone.waitScreen(6, 15000);
    }
}
