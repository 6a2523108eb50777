import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The hero's state and the per-level tables, indexed by level 0..50.
 */
public final class PlayerData {
    public static String heroName;
    public static int level;
    public static int exp;
    public static int hp;
    public static int mp;
    public static int gold;
    /** The level number drawn on the HUD. */
    public static Image levelImage;
    public static int[] expNeeded = new int[51];
    public static int[] attack = new int[51];
    public static int[] defense = new int[51];
    public static int[] maxHp = new int[51];
    public static int[] maxMp = new int[51];
    public static int[] skillPower = new int[51];
    /** Item stacks held. */
    public static Vector inventory = new Vector();
    /** Equipped pieces: slot 0 kind 1, slot 1 kind 5, slot 2 kind 6. */
    public static Item[] equipped = new Item[3];
    /** Where the hero stands, in pixels, when the map loads. */
    public static int spawnX;
    public static int spawnY;
    /** The hero's look replayed through Actor.setAnim: action, mirror, frame. */
    public static int snapAction;
    public static int snapMirror;
    public static int snapFrame;
    /** Item ids equipped in slots 0, 1 and 2. */
    public static int slotA;
    public static int slotB;
    public static int slotC;

    /** Fills the level tables and starts an empty inventory. */
    public static void loadData() {
        for (int i = 0; i <= 50; ++i) {
            expNeeded[i] = 40 * i * i + 60;
            attack[i] = 12 + 4 * i;
            defense[i] = 5 + 2 * i;
            maxHp[i] = 80 + 20 * i;
            maxMp[i] = 20 + 6 * i;
            skillPower[i] = 60 + 10 * i;
        }
        inventory = new Vector();
    }

    /** New-game defaults: level 1 with full HP and MP, standing on map "0" with its first gear. */
    public static void loadGame() {
        heroName = "Yu";
        level = 1;
        exp = 0;
        gold = 100;
        hp = maxHp[level];
        mp = maxMp[level];
        spawnX = 5 << 4;
        spawnY = 16 << 4;
        snapAction = 0;
        snapMirror = 0;
        snapFrame = 0;
        slotA = 0;
        slotB = 1;
        slotC = 2;
    }
}
