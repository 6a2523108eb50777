/*
 * Plays the shipped maps and story in one running game; t01 to t12 run in name order because each
 * starts where the last left the hero, map, story stage and inventory. Several tests jump ahead by
 * writing storyStage, or freeze the loop and place the hero through Phone.walkFrom, then read
 * private world fields by reflection. Fire is pressed only while choiceMade shows a page or choice
 * waiting for it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Maps, actors and story, played in order on the shipped maps from one start of GameMIDlet:
 * continue without a save, walking, a tile script, talking, exits, music, autosave and the scene
 * scripts of the story up to its ending.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {
    /**
     * Indices into world().actors, used for the cutscene's camera focus and the villager's walk.
     */
    private static final int ELDER = 6;
    private static final int VILLAGER = 8;

    @BeforeClass
    public static void startPhone() {
        Phone.start();
        Phone.toMenu(-7);
    }

    private static GameWorld world() {
        return Phone.world();
    }

    private static Actor hero() {
        return world().actors[0];
    }

    /**
     * Slot 3 of scriptArgs, read as the text of the dialogue line now running.
     */
    private static String line() {
        return ((String[]) Phone.get(world(), "scriptArgs"))[3];
    }

    /** Presses fire when a page or choice waits for it; always true. */
    private static boolean fireWhenReady() {
        if (((Boolean) Phone.get(world(), "choiceMade")).booleanValue()) {
            Phone.key(-5);
        }
        // Returning true lets this lead a wait condition with &&, so each poll pages on while only
        // the right-hand test ends the wait.
        return true;
    }

    private static void waitDialog() {
        // The timeout message carries the hero's position, partner and stage to show where the
        // hero stood.
        Phone.waitFor("dialogue at " + hero().posX + "," + hero().posY + " partner " + world().interactIndex + " stage " + world().storyStage, 5000, new Phone.Condition() {
            public boolean holds() {
                return world().dialogActive && "a".equals(Phone.scriptCommand());
            }
        });
    }

    @Test
    public void t01_continueWithoutSaveStartsANewGameOnMap0() {
        Phone.menuPick(1);
        // Continue without a save passes screen 5 with newGame set, then loads into play.
        Phone.waitScreen(5, 5000);
        assertTrue(world().newGame);
        Phone.waitScreen(24, 20000);
        assertTrue(GameResources.started);
        Phone.newGame();
        assertEquals("0", GameWorld.currentMapId);
        assertEquals(-2, world().storyStage);
        // A fresh game: hero at (80, 256), level 1 with the full hp and mp of that level, and
        // track 1.
        assertEquals(80, hero().posX);
        assertEquals(256, hero().posY);
        assertEquals(1, PlayerData.level);
        assertEquals(PlayerData.maxHp[1], PlayerData.hp);
        assertEquals(PlayerData.maxMp[1], PlayerData.mp);
        assertNotNull(PlayerData.levelImage);
        assertEquals(1, GameScreen.sound.currentTrack);
    }

    @Test
    public void t02_walkingMovesAnimatesAndTheCameraFollowsToTheEdge() {
        Phone.hold(54, 1200);
        // Key 54 walks right past x 120; after a pause cameraX is posX - 120, half the 240 width.
        assertTrue(hero().posX > 120);
        assertEquals(-4, hero().facing);
        assertEquals(1, hero().action);
        assertEquals(1, hero().mirror);
        Phone.sleep(100);
        assertEquals(hero().posX - 120, world().cameraX);
        Phone.hold(-3, 4500);
        // Walking left stops at x 16 with the camera clamped at 0; facing -2 then puts cameraY at
        // posY - 160, half of 320.
        assertEquals(16, hero().posX);
        assertEquals(0, world().cameraX);
        Phone.hold(-2, 400);
        assertEquals(-2, hero().facing);
        assertEquals(hero().posY - 160, world().cameraY);
    }

    @Test
    public void t03_treesAndFiguresBlockTheWay() {
        // From cell (3, 18) the hero starts at y (18 << 4) + 12 = 300 and stops at 304; from (8,
        // 19), y 316, it stops at 332 before the elder, who becomes interactIndex.
        Phone.walkFrom(3, 18, 56, 500);
        assertEquals(304, hero().posY);
        Phone.walkFrom(8, 19, -2, 600);
        assertEquals(332, hero().posY);
        assertEquals(ELDER, world().interactIndex);
    }

    @Test
    public void t04_tileScriptShowsTheSignAndPushesBack() {
        Phone.walkFrom(4, 25, -2, 300);
        waitDialog();
        assertEquals("Bi\u1ec3n b\u00e1o", ((String[]) Phone.get(world(), "scriptArgs"))[2]);
        int y = hero().posY;
        Phone.finishDialog(15000);
        // After the tile script ends the hero stands 4 pixels back up.
        assertEquals(y - 4, hero().posY);
    }

    @Test
    public void t05_talkingRunsTheChoiceQuestGiftAndGold() {
        Phone.walkFrom(8, 19, -2, 600);
        Phone.key(-5);
        waitDialog();
        // Pages on until slot 4 of scriptArgs is set, marking the choice; key -2 then selects
        // index 1 before fire confirms.
        Phone.waitFor("choice", 15000, new Phone.Condition() {
            public boolean holds() {
                if (((String[]) Phone.get(world(), "scriptArgs"))[4] != null) {
                    return true;
                }
                if (((Boolean) Phone.get(world(), "choiceMade")).booleanValue()) {
                    Phone.key(-5);
                }
                return false;
            }
        });
        Phone.sleep(200);
        Phone.key(-2);
        assertEquals(1, ((Integer) Phone.get(world(), "choiceIndex")).intValue());
        Phone.key(-5);
        waitDialog();
        assertEquals(-1, world().storyStage);
        Phone.finishDialog(30000);
        // The answer's effects: stage 0, quest 2, 150 gold, three of item 6, and an empty
        // actorGrid[12][15].
        assertEquals(0, world().storyStage);
        assertEquals(2, GameResources.currentQuest);
        assertEquals(150, PlayerData.gold);
        Item potion = (Item) PlayerData.inventory.elementAt(0);
        assertEquals(6, potion.itemId);
        assertEquals(3, potion.count);
        assertEquals(0, world().actorGrid[12][15]);
        Phone.walkFrom(8, 19, -2, 600);
        Phone.key(-5);
        waitDialog();
        assertTrue(line().startsWith("H\u00e3y \u0111\u00e1nh b\u1ea1i"));
        Phone.key(-1);
        Phone.finishDialog(15000);
        assertEquals(0, world().storyStage);
        // Left soft key then three rights reach screen 19, whose taskText must be quest 2's text
        // at slot 2.
        Phone.keys(-6, -4, -4, -4);
        assertEquals(19, Phone.screen());
        Phone.sleep(200);
        assertEquals(GameResources.questTexts[2][2], Phone.get(Phone.canvas(), "taskText"));
        Phone.key(-7);
        assertEquals(24, Phone.screen());
    }

    @Test
    public void t06_lockedExitShowsItsMessageAndPushesBack() {
        // Walking right from (27, 17) meets a locked exit: its line shows, the hero stays left of
        // x 464 = 29 << 4 and the map stays 0.
        Phone.walkFrom(27, 17, -4, 1200);
        waitDialog();
        assertEquals("Con \u0111\u01b0\u1eddng ph\u00eda \u0111\u00f4ng b\u1ecb \u0111\u00e1 ch\u1eb7n.", line());
        assertTrue(hero().posX < 464);
        Phone.finishDialog(15000);
        assertEquals("0", GameWorld.currentMapId);
    }

    @Test
    public void t07_openExitWipesToMap1WhereTheNorthExitIsLocked() {
        // The open exit runs screen 15, then 14, then play on map 1 at (112, 256) with track 4.
        Phone.walkFrom(14, 28, -2, 300);
        Phone.waitScreen(15, 3000);
        Phone.waitScreen(14, 3000);
        Phone.waitScreen(24, 10000);
        assertEquals("1", GameWorld.currentMapId);
        assertEquals(112, hero().posX);
        assertEquals(256, hero().posY);
        assertEquals(4, GameScreen.sound.currentTrack);
        Phone.walkFrom(7, 1, -1, 400);
        waitDialog();
        assertEquals("Ph\u00eda tr\u01b0\u1edbc qu\u00e1 nguy hi\u1ec3m.", line());
        Phone.finishDialog(15000);
    }

    @Test
    public void t08_enteringMap2SavesTheGameWithAHintAndPlaysItsTrack() throws Exception {
        // Stage 2 opens the north exit; entering map 2 saves, so the hint shows and the store
        // holds one record.
        world().storyStage = 2;
        Phone.walkFrom(7, 1, -1, 400);
        Phone.waitFor("map 2", 15000, () -> "2".equals(GameWorld.currentMapId));
        Phone.waitScreen(24, 15000);
        assertEquals("H\u1ec7 th\u1ed1ng: l\u01b0u th\u00e0nh c\u00f4ng", world().hintText);
        assertTrue(world().hintVisible);
        assertEquals(2, GameScreen.sound.currentTrack);
        RecordStore store = RecordStore.openRecordStore("gameName", false);
        assertEquals(1, store.getNumRecords());
    }

    @Test
    public void t09_hermitDarkensTheCaveWaitsAndRollsTheStory() {
        // The hermit's script turns overlayOn on while it runs and off at its end, leaving stage 3
        // and progress 2.
        Phone.walkFrom(10, 3, -2, 600);
        Phone.key(-5);
        Phone.waitFor("overlay", 5000, new Phone.Condition() {
            public boolean holds() {
                return ((Boolean) Phone.get(world(), "overlayOn")).booleanValue();
            }
        });
        Phone.finishDialog(15000);
        assertFalse(((Boolean) Phone.get(world(), "overlayOn")).booleanValue());
        assertEquals(3, world().storyStage);
        assertEquals(2, GameResources.progress);
    }

    @Test
    public void t10_servantTakesTheHeroBackToTheVillage() {
        Phone.walkFrom(14, 3, -2, 600);
        Phone.key(-5);
        waitDialog();
        Phone.finishDialog(15000);
        Phone.waitScreen(24, 15000);
        assertEquals("0", GameWorld.currentMapId);
        assertEquals(80, hero().posX);
        assertEquals(352, hero().posY);
    }

    @Test
    public void t11_eldersCutscenePansWalksTurnsAndRewards() {
        // Stage 1 makes the elder run his cutscene: focus pans to actor 6 under a 20-pixel
        // letterbox, and villager 8 walks to x 17 << 4 = 272, then y 25 << 4 = 400.
        world().storyStage = 1;
        Phone.walkFrom(8, 19, -2, 600);
        int gold = PlayerData.gold;
        Phone.key(-5);
        Phone.waitFor("pan to the elder", 10000, new Phone.Condition() {
            public boolean holds() {
                return ((Integer) Phone.get(world(), "focusActorIndex")).intValue() == ELDER;
            }
        });
        assertEquals(20, ((Integer) Phone.get(world(), "letterboxHeight")).intValue());
        Actor villager = world().actors[VILLAGER];
        Phone.waitFor("the villager's walk", 30000, () -> fireWhenReady() && villager.posX == 17 << 4);
        Phone.waitFor("the villager's return", 30000, () -> fireWhenReady() && villager.posY == 25 << 4);
        Phone.finishDialog(60000);
        // Afterwards focus is back on the hero, the letterbox closed, stage 2, 200 more gold, no
        // quest and two of item 7 last in the inventory.
        assertEquals(0, ((Integer) Phone.get(world(), "focusActorIndex")).intValue());
        assertEquals(0, ((Integer) Phone.get(world(), "letterboxHeight")).intValue());
        assertEquals(-1, world().actors[ELDER].facing);
        assertEquals(4, world().actors[VILLAGER].kind);
        assertEquals(2, world().storyStage);
        assertEquals(gold + 200, PlayerData.gold);
        assertEquals(-1, GameResources.currentQuest);
        Item water = (Item) PlayerData.inventory.lastElement();
        assertEquals(7, water.itemId);
        assertEquals(2, water.count);
    }

    @Test
    public void t12_theHermitsLastWordsRollTheEndingIntoTheMenu() {
        // Stage 3 opens the east exit that was locked before; the hermit's last dialogue goes
        // through screen 2 to the menu and clears the actors.
        world().storyStage = 3;
        Phone.walkFrom(27, 17, -4, 1200);
        Phone.waitFor("map 2", 15000, () -> "2".equals(GameWorld.currentMapId));
        Phone.waitScreen(24, 15000);
        Phone.walkFrom(10, 3, -2, 600);
        Phone.key(-5);
        waitDialog();
        Phone.finishDialog(15000);
        Phone.waitScreen(2, 15000);
        Phone.waitScreen(6, 15000);
        assertNull(world().actors);
    }
}
