/*
 * Runs one loaded map of a tile-based role-playing game. It reads actor templates, items, effects
 * and a map from binary resources, and draws tiles, actors and the HUD each frame. It also steps a
 * small text script one command at a time, moves and collides actors on a cell grid, resolves
 * attacks, and saves or restores progress in a record store. actorGrid ties the layers together by
 * holding actor slot plus one per cell, and scriptArgs holds the command that renderDialogBox
 * executes on the following frame. loadMap builds actors from actorTemplates and then drops them,
 * so role data must be read again before each map, and camera, render and movement code treat
 * actors[0] as the hero.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * One instance serves one GameScreen; most state is per map and is replaced by loadMap, while
 * clearedFlags, storyStage and itemTypes outlive map changes.
 */
public final class GameWorld {
	/**
	 * Used both as the resource name /data/<id>.map and, through Integer.parseInt, as the first
	 * index of clearedFlags, so it must be a decimal number from 0 to 99.
	 */
	public static String currentMapId; // 当前地图id;
	public String sceneName;

	/**
	 * Compared by script command c, set by d, raised by the chosen option index and by each boss
	 * kill, and checked against the required stage of a map exit; a new game starts it at -2.
	 */
	public int storyStage; // 剧情阶段变量;
	public int cameraX; // 镜头在x轴位置
	public int cameraY; // 镜头在y轴位置
	/**
	 * loadMap overwrites both sizes from the map file, but camera clamping and the spawn
	 * conversions shift by 4 and the TileRenderer is built with 16, so those parts agree with
	 * these sizes only while they stay 16.
	 */
	public byte tileWidth = 16; // 瓦片宽度,默认是16像素
	public byte tileHeight = 16; // 瓦片高度，默认是16像素
	/**
	 * Read as signed bytes, so a map holds at most 127 columns and 127 rows; the map's pixel width
	 * is taken as mapCols << 4.
	 */
	public byte mapCols; // 地图列数。
	public byte mapRows; // 地图行数。
	private TileLayer[] tileLayers; // 瓦片层
	private Effect[] effects;
	private Actor[] actorTemplates; // 角色类型
	/**
	 * Slot 0 is the hero throughout this class; the other slots follow the row-major order of
	 * actor cells in the map file.
	 */
	public Actor[] actors; // 地图上的角色。
	/**
	 * Indexed [map id][actor slot]; true means that actor was removed on that map, so renderScene
	 * skips it and scene action 18 removes it again on return. Only 30 slots per map fit, and
	 * loadMap resets the flag of each kind-2 actor it creates, so only actors of other kinds stay
	 * removed across reloads.
	 */
	private boolean[][] clearedFlags = new boolean[100][30];
	/**
	 * Filled by loadGame from the save and applied by scene event 21: flags for the current map
	 * remove the actor at once, flags for other maps are copied into clearedFlags.
	 */
	private boolean[][] pendingClearedFlags = new boolean[100][30];
	/**
	 * Keeps the previous hero object across a map reload so scene action 18 can carry its facing,
	 * action and mirror over; script command i also writes the facing into it, so it must be set
	 * before that command runs.
	 */
	private Actor heroSnapshot;

	public Item[] itemTypes;
	/**
	 * Jagged lists read from item.bin; loadDropTable copies row n into dropItemIds when script
	 * command 3 runs with argument n.
	 */
	private int[][] itemDrops;
	public int[] dropItemIds;
	public int tradeQuantity = 1;
	public int tradeDialogStep = 0;
	/**
	 * All four grids are indexed [row][col] and sized mapRows by mapCols in loadMap.
	 */
	private byte[][] tileMaskGrid; // 地图蒙版层数组；
	private byte[][] effectGrid; // 该地图的特殊层数组，无蒙版层。
	/**
	 * 0 is empty. While loadMap reads the file a cell briefly holds template index plus one, which
	 * is then replaced by the slot number. moveActorTo, moveActorStep and removeActor keep it in
	 * step with positions, using posX and posY divided by the tile size.
	 */
	byte[][] actorGrid; // 该地图上角色的编号加1。
	/**
	 * Negative values outside -122..-100 block movement, -100 to -122 are exits into mapTriggers
	 * row abs(value) - 100, and positive values start scriptLines[value - 1] when the hero steps
	 * on the cell.
	 */
	private byte[][] terrainGrid; // 哪些点上有限制事件或剧情
	/**
	 * Current wander direction per actor, 1 to 4, which wanderActor passes on as step codes -1 to
	 * -4.
	 */
	private int[] aiStates;
	/**
	 * Time the wander direction was last chosen; also refreshed each frame an actor chases the
	 * hero, which restarts its 3000 ms wait once the chase ends.
	 */
	private long[] aiTimes;
	/**
	 * Set by collides when an actor beyond its chase range touches something; wanderActor then
	 * picks a new direction at once.
	 */
	public boolean[] aiNeedsRetarget; // AI是否需要重新寻路。
	public boolean dialogActive = false; // 对话框状态。

	private boolean inChoiceScript = false;

	/**
	 * Slot 0 is the command name and slots 1 to 9 its arguments; parseScriptCommand nulls every
	 * slot before filling them, so a null slot marks the end of the argument list, which the
	 * choice dialog relies on to count options.
	 */
	private String[] scriptArgs = new String[10];

	private int aiIntervalMs = 3000; // AI可改变方向间隔毫秒。
	public String[] scriptLines; // 地图脚本行。
	/**
	 * Each exit row has five strings: target scene name, spawn column, spawn row, the storyStage
	 * needed to pass, and the message shown when the stage is too low.
	 */
	private String[][] mapTriggers; // 地图交换场景的出口
	private TileRenderer viewport; // 显示地图层和蒙版层
	public boolean newGame;
	public boolean sceneActive = false;
	/**
	 * Lets the credits commands black the screen only on their first frame; renderStaffRoll clears
	 * it when the roll ends.
	 */
	private boolean blackScreenDrawn = false;
	/**
	 * Skill effect sprite built from template 37. It is drawn only while both posX and posY are
	 * non-zero, so setting them to 0 hides it; ranged enemy skills place it on the hero.
	 */
	private Actor heroAura = new Actor();

	private GameScreen canvas;
	/**
	 * Tile range scanned by rendering, collision and hit tests; set by updateCamera, upper bounds
	 * exclusive and capped at the map size.
	 */
	public int viewMinCol;
	public int viewMinRow;
	public int viewMaxCol;
	public int viewMaxRow;
	/**
	 * Actor the camera follows; command e switches it once its pan finishes.
	 */
	private int focusActorIndex = 0;
	/**
	 * Start time of the three-second message box opened by command b.
	 */
	private long lastMessageTime;
	private boolean messageVisible = false;
	public boolean hintVisible = false;
	public String hintText = "";
	/**
	 * Pixels the hint text has scrolled in from the right edge, 3 per frame.
	 */
	private int hintScroll;
	/**
	 * Dark overlay opened by command t(2,size): overlayHeight is the side of the clear square
	 * around the hero and overlayImage the layer drawn around it.
	 */
	private boolean overlayOn = false;
	private int overlayHeight = 0;
	private Image overlayImage = null;
	private int healthPercent = 0;
	private String messageText = "";

	/**
	 * While true, updateCamera keeps cameraX and cameraY as set elsewhere, which lets commands e
	 * and o pan them by hand.
	 */
	private boolean cameraLocked = false;

	/**
	 * Lines of the current dialog text, wrapped once the box has opened; the credits roll also
	 * fills it, per frame.
	 */
	private String[] wrappedLines;
	/**
	 * Counts 0 to 5 frames of the dialog box opening.
	 */
	private int dialogRevealRows;
	/**
	 * Which of the two lines on a dialog page is being revealed (0 or 1); wrapLineIndex is the
	 * page's first line and wrapCharOffset the characters shown so far.
	 */
	private int wrapLineOffset;
	private int wrapCharOffset;
	private int wrapLineIndex;
	/**
	 * Set when a dialog page is fully shown or a choice list is up; the fire key acts in a dialog
	 * only while it is true.
	 */
	private boolean choiceMade;
	/**
	 * Highlighted option and number of options of the current choice list.
	 */
	private int choiceIndex = 0;
	private int choiceCount = 0;
	/**
	 * Frame counter shared by the arc fades (0 to 10) and the credits scroll (pixels), reset to 0
	 * when each finishes.
	 */
	private int scrollOffset;
	/**
	 * Height of the black bars at top and bottom, grown to 20 by t(0) and shrunk back by x(0).
	 */
	private int letterboxHeight;
	/**
	 * Set when the closing arc fade completes; keeps the screen black until a fade-in clears it.
	 */
	private boolean fullBlack = false;
	/**
	 * Time the current command was parsed; command h waits on it.
	 */
	private long scriptStartTime;
	public String currentScript;
	/**
	 * Character index in currentScript where the next command starts; resetScriptState returns it
	 * to 0.
	 */
	private int scriptReadPos;
	/**
	 * Per actor time of its last attack, so attacks are at least attackCooldown ms apart.
	 */
	private long[] actorLastAttackTime;
	/**
	 * Spawn pixel position used after a map change; script i and exits compute it as tile number
	 * << 4.
	 */
	public int spawnX;

	public int spawnY;

	/**
	 * lastMoveDir indexes blockedDirs for the latest step (0 up, 1 left, 2 down, 3 right) and
	 * lastMoveCode is the step code that undoes it.
	 */
	private int lastMoveDir;
	private int lastMoveCode;
	/**
	 * Slot of the actor the hero is touching, -1 for none; fire then talks instead of attacking.
	 */
	public int interactIndex = -1;
	public boolean useSkill = false;
	/**
	 * Scratch boxes for the hit tests, overwritten by each check.
	 */
	private int hitLeft;
	private int hitTop;
	private int hitWidth;
	private int hitHeight;
	private int targetLeft;
	private int targetTop;
	private int targetWidth;
	private int targetHeight;
	private int hitIndex;
	/**
	 * Frames of camera shake left; updateCamera counts it down, moving cameraY by shakeAmount in
	 * alternating directions.
	 */
	private byte shakeTicks;
	private byte shakeAmount = 4;
	/**
	 * Open only between openSaveStore and closeSaveStore.
	 */
	private RecordStore saveRecordStore;

	public GameWorld(GameScreen canvas) {
		lastMoveCode = 0;

		interactIndex = -1;

		// The canvas supplies the HUD images and screen switching.
		this.canvas = canvas;
	}

	/**
	 * Loading steps run one number at a time: 16 needs the templates that 3 reads, and 18 needs
	 * the actors 16 creates. Unknown numbers do nothing.
	 */
	public final void runSceneAction(int i) {
		switch (i) {
		case 1: // 需要重载资源
			if (null != actors[0]) {
				// Kept before actors is dropped so step 18 can copy the old hero's facing, action
				// and mirror onto the new one.
				heroSnapshot = actors[0];
			}
			// Only the image arrays are dropped here; the loaders rebuild them and their path
			// lists.
			GameResources.actorImages = null;
			GameResources.effectImages = null;
			GameResources.tileImages = null;

			actorTemplates = null;

			tileMaskGrid = null;
			effectGrid = null;
			actorGrid = null;
			terrainGrid = null;
			tileLayers = null;
			actors = null;
			aiStates = null;
			aiTimes = null;
			actorLastAttackTime = null;
			scriptLines = null;
			mapTriggers = null;
			interactIndex = -1;

			// Requests collection while the old map's arrays are unreferenced, before the next map
			// allocates its own.
			System.gc();
			break;
		case 3: // 加载角色数据
			try {
				loadRoleData();
			} catch (Exception e) {
			}

			break;
		case 10: // 初始化剧情数据
			try {
				loadTitleData();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 16: // 选载场景，加载地图。
			try {
				loadMap(currentMapId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 18: // 后载场景
			// Without a snapshot the hero keeps the animation it got from its template.
			if (heroSnapshot != null) {
				actors[0].facing = heroSnapshot.facing;
				actors[0].action = heroSnapshot.action;
				actors[0].mirror = heroSnapshot.mirror;
			}
			// Resets the hero's state to 0 before positioning.
			actors[0].state = 0;
			updateCamera();
			// Moves the hero from its map-file cell to the spawn pixel position and re-marks
			// actorGrid; spawnX and spawnY come from the exit or script that changed scene.
			moveActorTo(0, spawnX, spawnY);
			if (null != clearedFlags) {
				// For each slot flagged on this map, removeActor clears its cell and dialogs so it
				// is neither drawn, hit nor talked to.
				for (int ii = 0; ii < clearedFlags[Integer
						.parseInt(currentMapId)].length; ii++) {
					if (clearedFlags[Integer.parseInt(currentMapId)][ii]) {
						removeActor(ii);
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 场景事件引擎加载
	 */
	public final void handleSceneEvent(int i) {
		// Every event sets the 150-pixel overlay size, cancels a pending skill and marks the scene
		// active, even for numbers that then do nothing.
		overlayHeight = 150;
		useSkill = false;
		sceneActive = true;

		switch (i) {
		case 1: // 游戏开始画面加载
			// Event 1 starts a fresh session: images unloaded and all cleared flags forgotten.
			canvas.unloadImages();
			clearedFlags = new boolean[100][30];
			pendingClearedFlags = new boolean[100][30];
			return;
		case 2: // 加载游戏初始数据
			GameResources.loadImages();

			PlayerData.loadData();
			// A new game starts story mode at progress 0 in map 0 at stage -2, with the spawn from
			// PlayerData; otherwise loadGame restores the saved state and queues its cleared
			// flags.
			if (newGame) {
				storyStage = -2;
				currentMapId = "0";
				sceneName = "0";
				PlayerData.loadGame();
				spawnX = PlayerData.spawnX;
				spawnY = PlayerData.spawnY;
				GameResources.progress = 0;
				GameResources.started = true;
			} else {
				loadGame();
			}
			// Rebuilds the level number image shown on the HUD.
			PlayerData.levelImage = DrawUtil.buildNumberImage(
					PlayerData.level, "num", 4, 7);
			return;
		case 3: // 加载角色数据
			loadRoleData();
			return;
		case 8: // 加载物品数据
			loadItemData();
			return;
		case 10: // 初始化剧情数据

			loadTitleData();

			return;
		case 16: // 选载场景，加载地图。
			loadMap(currentMapId);
			return;
		case 21: // 读取存档后恢复英雄状态
			// Event 21 runs after a save was loaded, the map built and items read. It takes the
			// new hero as snapshot, restores its saved animation, and places it at the saved
			// position. It also re-equips the three saved item indexes from itemTypes.
			heroSnapshot = actors[0];
			heroSnapshot.setAnim(PlayerData.snapAction, PlayerData.snapMirror,
					PlayerData.snapFrame);
			updateCamera();
			moveActorTo(0, PlayerData.spawnX, PlayerData.spawnY);
			PlayerData.equipped[0] = itemTypes[PlayerData.slotA];
			PlayerData.equipped[1] = itemTypes[PlayerData.slotB];
			PlayerData.equipped[2] = itemTypes[PlayerData.slotC];
			if (null != pendingClearedFlags) {
				// Flags of the current map are applied through removeActor, which sets them in
				// clearedFlags too; flags of other maps are copied for later visits.
				for (int ii = 0; ii < pendingClearedFlags.length; ii++) {
					for (int jj = 0; jj < pendingClearedFlags[ii].length; jj++) {
						if (pendingClearedFlags[ii][jj]) {
							if (Integer.parseInt(currentMapId) == ii) {
								removeActor(jj);
							} else {
								clearedFlags[ii][jj] = pendingClearedFlags[ii][jj];
							}
						}
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/* 加载角色模板数据 */
	final void loadRoleData() {
		// role.bin holds a byte count of actor image names, each stored as /images/<name>.png,
		// then an int count of templates, each read by Actor.readFrom. The image array is only
		// sized here. After reading, each template index gets hard-coded kind, speed, stats and
		// skills that override what was read.
		InputStream stream = getClass().getResourceAsStream("/data/role.bin");
		DataInputStream in = new DataInputStream(stream);
		try {
			GameResources.actorImages = new Image[in.readByte()];
			GameResources.actorImagePaths = new String[GameResources.actorImages.length];
			for (int imgI = 0; imgI < GameResources.actorImages.length; imgI++)
				GameResources.actorImagePaths[imgI] = "/images/" + in.readUTF() + ".png";
			actorTemplates = new Actor[in.readInt()];

			for (int i = 0; i < actorTemplates.length; i++) {
				actorTemplates[i] = new Actor();
				actorTemplates[i].readFrom(in);
				// Kind steers behaviour elsewhere in this class: 2 and 5 show health bars and can
				// be damaged by actors of other kinds, 1, 3 and 4 are the ones the hero can talk
				// to, 1 and 3 stay in place and 4 wanders.
				switch (i) {
				case 0:
					actorTemplates[i].kind = 0;
					actorTemplates[i].speed = 4;
					actorTemplates[i].facing = -1;
					actorTemplates[i].attack = 17;
					actorTemplates[i].maxHp = 40;
					actorTemplates[i].spriteSize = 40;
					actorTemplates[i].defense = 12;
					actorTemplates[i].skills = new ActorSkill[4];
					break;
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
					actorTemplates[i].kind = 1;
					actorTemplates[i].speed = 4;
					actorTemplates[i].renderMode = 2;
					break;
				case 1:
				case 5:
				case 10:
				case 4:
					actorTemplates[i].kind = 1;
					actorTemplates[i].speed = 4;
					actorTemplates[i].renderMode = 2;
					break;
				case 2:
				case 3:
				case 36:
				case 35:
				case 6:
					actorTemplates[i].kind = 3;
					actorTemplates[i].speed = 4;
					actorTemplates[i].renderMode = 1;
					actorTemplates[i].facing = -1;
					break;
				case 27:
				case 28:
				case 29:
				case 30:
				case 31:
				case 7:
					actorTemplates[i].kind = 4;
					actorTemplates[i].speed = 2;
					actorTemplates[i].renderMode = 2;
					break;
				case 8:
					actorTemplates[i].kind = 3;
					actorTemplates[i].name = "Harry";
					actorTemplates[i].expReward = 50000;
					actorTemplates[i].maxHp = 50000;
					actorTemplates[i].hp = actorTemplates[i].maxHp;
					actorTemplates[i].defense = 40;
					actorTemplates[i].speed = 2;
					actorTemplates[i].dropGold = 10000;
					actorTemplates[i].attack = 70;
					actorTemplates[i].renderMode = 2;
					actorTemplates[i].facing = -2;
					actorTemplates[i].skills = new ActorSkill[2];
					actorTemplates[i].skills[0] = new ActorSkill();
					actorTemplates[i].skills[0].power = 200; // 技能攻击量。
					actorTemplates[i].skills[0].hitCount = 3; // 击打次数
					actorTemplates[i].skills[0].maxTurns = 5; // 最大回合数

					actorTemplates[i].skills[1] = new ActorSkill();
					actorTemplates[i].skills[1].power = 300; // 技能攻击量。
					actorTemplates[i].skills[1].hitCount = 3; // 击打次数
					actorTemplates[i].skills[1].maxTurns = 5; // 最大回合数
					break;
				case 9:
					actorTemplates[i].kind = 2;
					actorTemplates[i].name = "Lưu động kẻ cướp";
					actorTemplates[i].expReward = 25;
					actorTemplates[i].maxHp = 88;
					actorTemplates[i].hp = actorTemplates[i].maxHp;
					actorTemplates[i].defense = 10;
					actorTemplates[i].speed = 2;
					actorTemplates[i].renderMode = 2;
					actorTemplates[i].dropGold = 20;
					actorTemplates[i].attack = 15;
					actorTemplates[i].facing = -2;
					// Drop rows are {item index, chance in percent, quantity}; dropActorRewards
					// rolls each row on its own, so this one gives item 9 with 30 percent and item
					// 11 with 20 percent.
					actorTemplates[i].dropTable = new int[][] { { 9, 30, 1 }, { 11, 20, 1 } };
					break;
				case 37:
					// Template 37 is not placed on maps here; it seeds heroAura, the sprite used
					// for ranged skills.
					heroAura.kind = 1;
					heroAura.renderMode = 0;
					heroAura.init(actorTemplates[i], 0, 0);
					break;
				case 33:
					actorTemplates[i].kind = 5;
					actorTemplates[i].name = "D ông chủ";
					actorTemplates[i].expReward = 120;
					actorTemplates[i].maxHp = 500;
					actorTemplates[i].hp = actorTemplates[i].maxHp;
					actorTemplates[i].defense = 12;
					actorTemplates[i].speed = 2;
					actorTemplates[i].dropGold = 50;
					actorTemplates[i].attack = 20;
					actorTemplates[i].renderMode = 2;
					actorTemplates[i].facing = -2;
					// boss makes this actor's death advance storyStage by one in checkActorHit.
					actorTemplates[i].boss = true;
					actorTemplates[i].skills = new ActorSkill[1];
					actorTemplates[i].skills[0] = new ActorSkill();
					actorTemplates[i].skills[0].power = 25; // 技能攻击量。
					actorTemplates[i].skills[0].hitCount = 3; // 击打次数
					actorTemplates[i].skills[0].maxTurns = 5; // 最大回合数
					actorTemplates[i].dropTable = new int[][] { { 9, 40, 2 }, { 11, 40, 2 } };
					break;
				case 34:
					actorTemplates[i].kind = 2;
					actorTemplates[i].name = "Bộ xương người lính";

					actorTemplates[i].expReward = 450;
					actorTemplates[i].maxHp = 230;
					actorTemplates[i].hp = actorTemplates[i].maxHp;
					actorTemplates[i].defense = 12;
					actorTemplates[i].speed = 2;
					actorTemplates[i].renderMode = 2;
					actorTemplates[i].dropGold = 50;
					actorTemplates[i].attack = 50;
					actorTemplates[i].facing = -2;
					actorTemplates[i].dropTable = new int[][] { { 9, 30, 1 }, { 11, 20, 1 } };
					break;
				case 11:
					actorTemplates[i].kind = 2;
					actorTemplates[i].name = "Killer";
					actorTemplates[i].expReward = 1200;
					actorTemplates[i].maxHp = 1750;
					actorTemplates[i].hp = actorTemplates[i].maxHp;
					actorTemplates[i].defense = 25;
					actorTemplates[i].speed = 2;
					actorTemplates[i].renderMode = 2;
					actorTemplates[i].dropGold = 50;
					actorTemplates[i].attack = 65;
					actorTemplates[i].facing = -2;
					actorTemplates[i].dropTable = new int[][] { { 10, 20, 2 }, { 12, 20, 1 } };
					break;
				case 13:
					actorTemplates[i].kind = 3;
					actorTemplates[i].name = "Stone Presbyterian";

					actorTemplates[i].expReward = 4200;
					actorTemplates[i].maxHp = 75;
					actorTemplates[i].hp = actorTemplates[i].maxHp;
					actorTemplates[i].defense = 20;
					actorTemplates[i].speed = 2;
					actorTemplates[i].dropGold = 500;
					actorTemplates[i].attack = 40;
					actorTemplates[i].renderMode = 2;
					actorTemplates[i].facing = -2;
					actorTemplates[i].skills = new ActorSkill[1];
					actorTemplates[i].skills[0] = new ActorSkill();
					actorTemplates[i].skills[0].power = 120; // 技能攻击量。
					actorTemplates[i].skills[0].hitCount = 3; // 击打次数
					actorTemplates[i].skills[0].maxTurns = 5; // 最大回合数
					break;
				case 17:
					actorTemplates[i].kind = 5;
					actorTemplates[i].name = "Wicked King";
					actorTemplates[i].expReward = 5000;
					actorTemplates[i].maxHp = 10000;
					actorTemplates[i].hp = actorTemplates[i].maxHp;
					actorTemplates[i].defense = 50;
					actorTemplates[i].speed = 2;
					actorTemplates[i].dropGold = 500;
					actorTemplates[i].attack = 50;
					actorTemplates[i].renderMode = 2;
					actorTemplates[i].facing = -2;
					actorTemplates[i].skills = new ActorSkill[2];
					actorTemplates[i].skills[0] = new ActorSkill();
					actorTemplates[i].skills[0].ranged = true; // true表示为需要放技能效果。
					actorTemplates[i].skills[0].effectType = 0; // 定义效果0类型
					actorTemplates[i].skills[0].power = 200; // 技能攻击量。
					actorTemplates[i].skills[0].hitCount = 1; // 击打次数
					actorTemplates[i].skills[0].maxTurns = 5; // 最大回合数

					actorTemplates[i].skills[1] = new ActorSkill();
					actorTemplates[i].skills[1].ranged = true; // true表示为需要放技能效果。
					actorTemplates[i].skills[1].effectType = 1; // 定义效果1类型
					actorTemplates[i].skills[1].power = 200; // 技能攻击量。
					actorTemplates[i].skills[1].hitCount = 1; // 击打次数
					actorTemplates[i].skills[1].maxTurns = 5; // 最大回合数

					actorTemplates[i].dropTable = new int[][] { { 9, 30, 10 }, { 11, 30, 10 },
							{ 13, 30, 10 } };
					break;
				case 12:
					actorTemplates[i].kind = 1;
					actorTemplates[i].name = "Magic Lin";
					actorTemplates[i].expReward = 5000;
					actorTemplates[i].maxHp = 19000;
					actorTemplates[i].hp = actorTemplates[i].maxHp;
					actorTemplates[i].defense = 20;
					actorTemplates[i].speed = 2;
					actorTemplates[i].dropGold = 20;
					actorTemplates[i].attack = 60;
					actorTemplates[i].renderMode = 2;
					actorTemplates[i].facing = -2;
					actorTemplates[i].skills = new ActorSkill[1];
					actorTemplates[i].skills[0] = new ActorSkill();
					actorTemplates[i].skills[0].power = 200; // 技能攻击量。
					actorTemplates[i].skills[0].hitCount = 1; // 击打次数
					actorTemplates[i].skills[0].maxTurns = 5; // 最大回合数
					break;
				case 14:
					actorTemplates[i].kind = 2;
					actorTemplates[i].name = "Fire Beast";
					actorTemplates[i].expReward = 600;
					actorTemplates[i].maxHp = 1200;
					actorTemplates[i].hp = actorTemplates[i].maxHp;
					actorTemplates[i].defense = 20;
					actorTemplates[i].speed = 2;
					actorTemplates[i].renderMode = 2;
					actorTemplates[i].dropGold = 100;
					actorTemplates[i].attack = 40;
					actorTemplates[i].facing = -2;
					actorTemplates[i].skills = new ActorSkill[1];
					actorTemplates[i].skills[0] = new ActorSkill();
					actorTemplates[i].skills[0].power = 50; // 技能攻击量。
					actorTemplates[i].skills[0].hitCount = 3; // 击打次数
					actorTemplates[i].skills[0].maxTurns = 5; // 最大回合数
					actorTemplates[i].dropTable = new int[][] { { 9, 30, 3 }, { 11, 20, 3 } };
					break;
				case 15:
					actorTemplates[i].kind = 2;
					actorTemplates[i].name = "Ice Beast";
					actorTemplates[i].expReward = 600;
					actorTemplates[i].maxHp = 1200;
					actorTemplates[i].hp = actorTemplates[i].maxHp;
					actorTemplates[i].defense = 20;
					actorTemplates[i].speed = 2;
					actorTemplates[i].renderMode = 2;
					actorTemplates[i].dropGold = 100;
					actorTemplates[i].attack = 40;
					actorTemplates[i].facing = -2;
					actorTemplates[i].skills = new ActorSkill[1];
					actorTemplates[i].skills[0] = new ActorSkill();
					actorTemplates[i].skills[0].ranged = true;
					actorTemplates[i].skills[0].effectType = 0;
					actorTemplates[i].skills[0].power = 50; // 技能攻击量。
					actorTemplates[i].skills[0].hitCount = 3; // 击打次数
					actorTemplates[i].skills[0].maxTurns = 5; // 最大回合数
					actorTemplates[i].dropTable = new int[][] { { 9, 30, 3 }, { 11, 20, 3 } };
					break;
				case 16:
					actorTemplates[i].kind = 2;
					actorTemplates[i].name = "Gỗ động vật";
					actorTemplates[i].expReward = 600;
					actorTemplates[i].maxHp = 1200;
					actorTemplates[i].hp = actorTemplates[i].maxHp;
					actorTemplates[i].defense = 20;
					actorTemplates[i].speed = 2;
					actorTemplates[i].renderMode = 2;
					actorTemplates[i].dropGold = 100;
					actorTemplates[i].attack = 40;
					actorTemplates[i].facing = -2;
					actorTemplates[i].skills = new ActorSkill[1];
					actorTemplates[i].skills[0] = new ActorSkill();
					actorTemplates[i].skills[0].ranged = true;
					actorTemplates[i].skills[0].effectType = 1;
					actorTemplates[i].skills[0].power = 50; // 技能攻击量。
					actorTemplates[i].skills[0].hitCount = 3; // 击打次数
					actorTemplates[i].skills[0].maxTurns = 5; // 最大回合数
					actorTemplates[i].dropTable = new int[][] { { 9, 30, 3 }, { 11, 20, 3 } };
					break;
				case 18:
					actorTemplates[i].kind = 2;
					actorTemplates[i].name = "Đất động vật";
					actorTemplates[i].expReward = 600;
					actorTemplates[i].maxHp = 1200;
					actorTemplates[i].hp = actorTemplates[i].maxHp;
					actorTemplates[i].defense = 20;
					actorTemplates[i].speed = 2;
					actorTemplates[i].renderMode = 2;
					actorTemplates[i].dropGold = 100;
					actorTemplates[i].attack = 40;
					actorTemplates[i].facing = -2;
					actorTemplates[i].skills = new ActorSkill[1];
					actorTemplates[i].skills[0] = new ActorSkill();
					actorTemplates[i].skills[0].power = 50; // 技能攻击量。
					actorTemplates[i].skills[0].hitCount = 3; // 击打次数
					actorTemplates[i].skills[0].maxTurns = 5; // 最大回合数
					actorTemplates[i].dropTable = new int[][] { { 9, 30, 3 }, { 11, 20, 3 } };
					break;
				case 19:
					actorTemplates[i].kind = 2;
					actorTemplates[i].name = "Gold Beast";
					actorTemplates[i].expReward = 600;
					actorTemplates[i].maxHp = 1200;
					actorTemplates[i].hp = actorTemplates[i].maxHp;
					actorTemplates[i].defense = 20;
					actorTemplates[i].speed = 2;
					actorTemplates[i].renderMode = 2;
					actorTemplates[i].dropGold = 100;
					actorTemplates[i].attack = 40;
					actorTemplates[i].facing = -2;
					actorTemplates[i].skills = new ActorSkill[1];
					actorTemplates[i].skills[0] = new ActorSkill();
					actorTemplates[i].skills[0].power = 50; // 技能攻击量。
					actorTemplates[i].skills[0].hitCount = 3; // 击打次数
					actorTemplates[i].skills[0].maxTurns = 5; // 最大回合数
					actorTemplates[i].dropTable = new int[][] { { 9, 20, 3 }, { 11, 20, 3 } };
					break;
				case 20:
					actorTemplates[i].kind = 3;
					actorTemplates[i].name = "Zombie Thị trưởng";
					actorTemplates[i].expReward = 3000;
					actorTemplates[i].maxHp = 1500;
					actorTemplates[i].hp = actorTemplates[i].maxHp;
					actorTemplates[i].defense = 30;
					actorTemplates[i].speed = 2;
					actorTemplates[i].dropGold = 200;
					actorTemplates[i].attack = 35;
					actorTemplates[i].renderMode = 2;
					actorTemplates[i].facing = -2;
					actorTemplates[i].boss = true;
					actorTemplates[i].skills = new ActorSkill[1];
					actorTemplates[i].skills[0] = new ActorSkill();
					actorTemplates[i].skills[0].ranged = true; // true表示为需要放技能效果。
					actorTemplates[i].skills[0].effectType = 2;
					actorTemplates[i].skills[0].power = 50; // 技能攻击量。
					actorTemplates[i].skills[0].hitCount = 3; // 击打次数
					actorTemplates[i].skills[0].maxTurns = 5; // 最大回合数
					actorTemplates[i].dropTable = new int[][] { { 9, 50, 3 }, { 11, 50, 3 } };
					break;
				case 32:
					actorTemplates[i].kind = 2;
					actorTemplates[i].name = "Cướp mộ";
					actorTemplates[i].expReward = 5000;
					actorTemplates[i].maxHp = 2500;
					actorTemplates[i].hp = actorTemplates[i].maxHp;
					actorTemplates[i].defense = 30;
					actorTemplates[i].speed = 2;
					actorTemplates[i].renderMode = 2;
					actorTemplates[i].dropGold = 300;
					actorTemplates[i].attack = 75;
					actorTemplates[i].facing = -2;
					actorTemplates[i].skills = new ActorSkill[1];
					actorTemplates[i].skills[0] = new ActorSkill();
					actorTemplates[i].skills[0].power = 150; // 技能攻击量。
					actorTemplates[i].skills[0].hitCount = 3; // 击打次数
					actorTemplates[i].skills[0].maxTurns = 5; // 最大回合数
					actorTemplates[i].dropTable = new int[][] { { 10, 50, 2 }, { 12, 50, 2 } };
					break;
				// Every index not listed above gets these generic enemy stats.
				default:
					actorTemplates[i].kind = 2;
					actorTemplates[i].name = "Lưu động kẻ cướp";
					actorTemplates[i].expReward = 25;
					actorTemplates[i].maxHp = 88;
					actorTemplates[i].hp = actorTemplates[i].maxHp;
					actorTemplates[i].defense = 10;
					actorTemplates[i].speed = 2;
					actorTemplates[i].renderMode = 2;
					actorTemplates[i].dropGold = 50;
					actorTemplates[i].attack = 22;
					actorTemplates[i].facing = -2;
					actorTemplates[i].skills = new ActorSkill[1];
					actorTemplates[i].skills[0] = new ActorSkill();
					actorTemplates[i].skills[0].power = 10; // 技能攻击量。
					actorTemplates[i].skills[0].hitCount = 3; // 击打次数
					actorTemplates[i].skills[0].maxTurns = 5; // 最大回合数
					actorTemplates[i].dropTable = new int[][] { { 9, 30, 1 }, { 11, 20, 1 } };
					break;
				}
			}
			// The stream is closed only when reading succeeds.
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加载所有物品数据
	 */
	private void loadItemData() {
		// item.bin holds an int count of drop lists, each an int length followed by that many int
		// entries, then a byte count of items with their fields. The position in itemTypes is used
		// as the item index by changeInventory, loadGame and the drop tables. Inventory stacks are
		// matched by itemId, so each item's stored id has to equal its position.
		InputStream stream = getClass().getResourceAsStream("/data/item.bin");
		
		DataInputStream in = new DataInputStream(stream);
		
		try {
			itemDrops = new int[in.readInt()][];
			for (int di = 0; di < itemDrops.length; di++) {
				itemDrops[di] = new int[in.readInt()];
				for (int ri = 0; ri < itemDrops[di].length; ri++) {
					itemDrops[di][ri] = in.readInt();
				}
			}
			itemTypes = new Item[in.readByte()];
			for (int i = 0; i < itemTypes.length; i++) {
				itemTypes[i] = new Item();
				itemTypes[i].itemId = in.readByte();
				itemTypes[i].name = in.readUTF(); // 名字
				itemTypes[i].description = in.readUTF(); // 描述
				itemTypes[i].kind = in.readByte(); // 类型
				itemTypes[i].subKind = in.readByte();
				itemTypes[i].price = in.readShort();
				// sellPrice also serves as weapon power: checkActorHit adds equipped[2].sellPrice
				// to the hero's damage.
				itemTypes[i].sellPrice = in.readShort();
				// One short in each item record is read and discarded to keep the stream aligned.
				in.readShort();
				itemTypes[i].atkBonus = in.readShort();
				itemTypes[i].defBonus = in.readShort();
				itemTypes[i].hpBonus = in.readShort();
				itemTypes[i].mpBonus = in.readShort();
				itemTypes[i].spdBonus = in.readShort();
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/*
	 * 小剧情图片加载；
	 */
	final void loadTitleData() {
		// title.bin holds a byte count of effect images, a byte count of effects, then image file
		// names stored under /images/ with their own extension, then each Effect record.
		// effectGrid cells refer to these effects by index plus one.
		InputStream stream = getClass().getResourceAsStream("/data/title.bin");
		DataInputStream in = new DataInputStream(stream);
		try {
			byte imageCount = in.readByte();
			byte effectCount = in.readByte();
			// Only the array is sized; the images are created elsewhere from effectImagePaths.
			GameResources.effectImages = new Image[imageCount];
			GameResources.effectImagePaths = new String[imageCount];
			for (int i = 0; i < GameResources.effectImagePaths.length; i++) {
				GameResources.effectImagePaths[i] = "/images/" + in.readUTF();
			}
			effects = new Effect[effectCount];
			for (int i = 0; i < effects.length; i++) {
				effects[i] = new Effect();
				effects[i].readFrom(in);
			}
			in.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 地图载入。
	 */
	public final void loadMap(String mapId) {
		// Map file fields come in this order: an 8-byte header that is skipped, columns, rows,
		// tile width and height, tile image count, and actor count. Then come tile image names
		// (loaded right away), tile layers, and four bytes per cell in row-major order. Script
		// lines, dialog blocks and exit rows close the file. Any read past the data throws and is
		// caught below, leaving the map half built.
		InputStream stream = getClass().getResourceAsStream(
				"/data/" + mapId + ".map");
		DataInputStream in = new DataInputStream(stream);
		try {
			in.readLong();
			mapCols = in.readByte();
			mapRows = in.readByte();
			tileWidth = in.readByte();
			tileHeight = in.readByte();

			int imageCount = in.readByte();
			// Must equal the number of non-zero actor cells below, since each such cell fills the
			// next slot of arrays sized by it.
			int actorCount = in.readByte();
			tileMaskGrid = new byte[mapRows][mapCols];
			effectGrid = new byte[mapRows][mapCols];
			actorGrid = new byte[mapRows][mapCols];
			terrainGrid = new byte[mapRows][mapCols];
			GameResources.tileImages = new Image[imageCount];
			for (int i = 0; i < imageCount; i++) {
				GameResources.tileImages[i] = Image
						.createImage("/images/" + in.readUTF());
			}
			int layerCount = in.readByte();
			tileLayers = new TileLayer[layerCount];
			for (int i = 0; i < layerCount; i++) {
				tileLayers[i] = new TileLayer();
				tileLayers[i].load(in);
			}
			int actorIndex = 0;
			actors = new Actor[actorCount];
			aiStates = new int[actorCount];
			aiTimes = new long[actorCount];
			aiNeedsRetarget = new boolean[actorCount];
			actorLastAttackTime = new long[actorCount];

			// Cell bytes come in the order terrain, actor, effect, mask.
			for (int row = 0; row < mapRows; row++) {
				for (int col = 0; col < mapCols; col++) {
					terrainGrid[row][col] = in.readByte();
					actorGrid[row][col] = in.readByte();
					effectGrid[row][col] = in.readByte();
					tileMaskGrid[row][col] = in.readByte();

					// Example: actor byte 10 in the first actor cell builds actors[0] from
					// template 9 and rewrites the cell to 1, so the first actor cell in row-major
					// order becomes the hero slot.
					if (actorGrid[row][col] > 0) {
						actors[actorIndex] = new Actor();
						actors[actorIndex].init(actorTemplates[actorGrid[row][col] - 1],
								row, col);
						actorGrid[row][col] = (byte) (actorIndex + 1);
						// Kind-2 actors get their cleared flag reset on each load, so scene action
						// 18 finds them unflagged and they appear again; other kinds keep their
						// flag.
						if (actors[actorIndex].kind == 2) {
							clearedFlags[Integer
									.parseInt(currentMapId)][actorIndex] = false;
						}
						actorIndex++;
					}
				}
			}

			// Script lines are indexed by positive terrain values minus one.
			scriptLines = new String[in.readByte()];
			for (int i = 0; i < scriptLines.length; i++) {
				scriptLines[i] = in.readUTF();
			}

			int dialogCount = in.readByte();
			for (int d = 0; d < dialogCount; d++) {
				byte row = in.readByte();
				byte col = in.readByte();
				byte lineCount = in.readByte();
				// Dialogs attach to the actor in that cell; a cell value of 1 is the hero, which
				// takes none.
				if ((actorGrid[row][col]) > 1) {
					actors[actorGrid[row][col] - 1]
							.setDialogCount(lineCount);
					for (int j = 0; j < lineCount; j++) {
						actors[actorGrid[row][col] - 1].addDialog(in
								.readUTF());
					}
				}
			}
			int exitCount = in.readByte();
			// Each exit row has five strings; see mapTriggers.
			mapTriggers = new String[exitCount][5];
			for (int i = 0; i < exitCount; i++) {
				for (int j = 0; j < mapTriggers[i].length; j++) {
					mapTriggers[i][j] = in.readUTF();
				}
			}
			// A new renderer is built per map at screen size with 16-pixel tiles.
			viewport = new TileRenderer(GameResources.screenWidth,
					GameResources.screenHeight, 16);
			viewport.setMap(tileLayers, tileMaskGrid);
			// The camera still holds the last map's position, which updateCamera scrolls from.
			viewport.scroll(cameraX, cameraY);

			// Templates are needed only to create this map's actors, so they are dropped here and
			// the next map needs loadRoleData again.
			for (int i = 0; i < actorTemplates.length; i++) {
				actorTemplates[i] = null;
			}
			actorTemplates = null;
			in.close();
		} catch (IOException e) {
			System.out.println(1);
			e.printStackTrace();
			System.out.println(2);
			System.out.println(e.toString());
		}
	}
	
	/**
	 * Centres the camera on the focused actor unless cameraLocked, then clamps it to the map.
	 * Example: a 240-pixel-wide screen and the hero at x 40 give -80, clamped to 0. A 50-column
	 * map (800 pixels) caps cameraX at 560.
	 */
	public final void updateCamera() {
		int prevCameraX = this.cameraX;
		int prevCameraY = this.cameraY;
		
		if (!this.cameraLocked) {
			this.cameraX = (this.actors[this.focusActorIndex].posX - (GameResources.screenWidth / 2));
			this.cameraY = (this.actors[this.focusActorIndex].posY - (GameResources.screenHeight / 2));
		}
		
		if (this.cameraX < 0) {
			this.cameraX = 0;
		} else if (this.cameraX > (this.mapCols << 4) - GameResources.screenWidth) {
			this.cameraX = (this.mapCols << 4) - GameResources.screenWidth;
		}
		if (this.cameraY < 0) {
			this.cameraY = 0;
		} else if (this.cameraY > (this.mapRows << 4) - GameResources.screenHeight) {
			this.cameraY = (this.mapRows << 4) - GameResources.screenHeight;
		}
		
		// Shake is applied after clamping, so it can move cameraY a few pixels past the map edge.
		if (this.shakeTicks > 0) {
            this.shakeTicks--;
            this.cameraY = (this.shakeTicks % 2 == 0 ? this.cameraY + this.shakeAmount : this.cameraY - this.shakeAmount);
        }
		// The left bound subtracts 100 columns while the right bound adds 100 pixels. With cameraX
		// 300, a 240-wide screen and 16-pixel tiles, viewMinCol is 18 - 100, clamped to 0.
		// viewMaxCol is (300 + 240 + 100) / 16 + 1 = 41.
		this.viewMinCol = ((cameraX / this.tileWidth) - 100); // Relevant viewport range
		if (this.viewMinCol < 0) {
			this.viewMinCol = 0;
		}

		this.viewMaxCol = (((this.cameraX + GameResources.screenWidth) + 100)
				/ this.tileWidth + 1);
		if (this.viewMaxCol > this.mapCols) {
			this.viewMaxCol = this.mapCols;
		}
		
		// Rows get no margin above, only 100 pixels below.
		this.viewMinRow = (this.cameraY / this.tileHeight);
		this.viewMaxRow = (((this.cameraY + GameResources.screenHeight) + 100)
				/ this.tileHeight + 1);
		if (this.viewMaxRow > this.mapRows) {
			this.viewMaxRow = this.mapRows;
		}
		// The renderer moves by the difference, so it must already be scrolled to the previous
		// camera position, as loadMap does.
		this.viewport.scroll((this.cameraX - prevCameraX), (this.cameraY - prevCameraY));
	}

	/**
	 * 主场景剧情画面渲染。
	 */
	public final void renderScene(Graphics g2) {
		// Level 0 is raised to 1 before the HUD reads per-level tables.
		if (PlayerData.level == 0) {
			PlayerData.level = 1;
		}

		// In story mode only the current story text is shown: its row of GameResources.storyTexts
		// is copied into scriptArgs and run through the dialog box, and the map is not drawn.
		if (GameResources.started) {
			dialogActive = true;
			for (int j = 0; j < GameResources.storyTexts[GameResources.progress].length; j++) {
				scriptArgs[j] = GameResources.storyTexts[GameResources.progress][j];
			}
			renderDialogBox(g2);
			return;
		}
		viewport.draw(g2, 0, 0);

		// 渲染角色，特效
		g2.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);
		g2.setColor(0xffffff);
		g2.setFont(GameResources.smallFont); // 绘制血量。
		// Health bars for living kind-2 and kind-5 actors not yet cleared are 30 pixels wide at
		// full health: 44 of 88 hp gives 50 percent, drawn 15 pixels wide.
		for (int i = 0; i < actors.length; i++) {
			if ((actors[i].kind == 2 || actors[i].kind == 5) && actors[i].hp > 0) {
				if (!clearedFlags[Integer.parseInt(currentMapId)][i]) {
					g2.drawString(
							actors[i].name,
							(actors[i].posX - cameraX) - 15,
							(actors[i].posY - cameraY) + 6,
							GameResources.anchorTopLeft);
					g2.setColor(255, 0, 0);
					healthPercent = (actors[i].hp * 100 / actors[i].maxHp);
					g2.fillRect((actors[i].posX - cameraX) - 15,
							actors[i].posY - cameraY, healthPercent * 3
									/ 10, 4);
					g2.setColor(0xffffff);
					g2.drawRect((actors[i].posX - cameraX) - 15,
							actors[i].posY - cameraY, 30, 4);
				}
			}
		}

		// Effects and actors are drawn cell by cell over the visible range, so row order sets the
		// overlap: actors in lower rows draw over those above.
		for (int row = viewMinRow; row < viewMaxRow; row++) {
			for (int col = viewMinCol; col < viewMaxCol; col++) {
				if (effectGrid[row][col] != 0) {
					effects[effectGrid[row][col] - 1].draw(g2, col * tileWidth - cameraX, row * tileHeight - cameraY);
				}
				if (actorGrid[row][col] != 0) {
					int actorIndex = actorGrid[row][col] - 1;
					// Non-hero actors whose death timer passed 60 are removed here, which also
					// flags them cleared.
					if (actors[actorIndex].deadTimer > 60 && actorIndex != 0) {
						removeActor(actorIndex);
					} else {
						// heroAura is drawn at every occupied cell the loop reaches, so while
						// active it is drawn several times a frame.
						if ((this.heroAura.posX != 0) && (0 != this.heroAura.posY)) {
							heroAura.draw(g2, cameraX, cameraY);
						}
						if (!this.clearedFlags[Integer.parseInt(currentMapId)][actorIndex]) {
							actors[actorIndex].draw(g2, cameraX, cameraY);
						} else {
							// A cleared actor still in the grid loses its cell here instead of
							// being drawn.
							this.actorGrid[row][col] = 0;
						}
					}
				}
			}
		}
		g2.setColor(0);
		g2.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);
		// Four clipped copies of the overlay image cover the screen above, below, left and right
		// of a square of side overlayHeight around the hero.
		if (overlayOn) {
			g2.setClip(0, 0, GameScreen.screenWidth, actors[0].posY + (overlayHeight / 2)
					- cameraY - overlayHeight); // Top overlay
			g2.drawImage(this.overlayImage, 0, 0, GameResources.anchorTopLeft);
			g2.setClip(0, actors[0].posY + (overlayHeight / 2) - cameraY,
					GameScreen.screenWidth, GameScreen.screenHeight - actors[0].posY
							+ (overlayHeight / 2) + cameraY); // Bottom overlay
			g2.drawImage(this.overlayImage, 0, 0, GameResources.anchorTopLeft);
			g2.setClip(0, actors[0].posY + (overlayHeight / 2) - cameraY - overlayHeight,
					actors[0].posX - cameraX - (overlayHeight / 2), overlayHeight); // Left overlay
			g2.drawImage(this.overlayImage, 0, 0, GameResources.anchorTopLeft);
			g2.setClip(actors[0].posX - cameraX + (overlayHeight / 2), actors[0].posY
					+ (overlayHeight / 2) - cameraY - overlayHeight, GameScreen.screenWidth
					- actors[0].posX + cameraX - (overlayHeight / 2), overlayHeight); // Right overlay
			g2.drawImage(this.overlayImage, 0, 0, GameResources.anchorTopLeft);
			g2.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		}
		// The dialog box is drawn after the map; the same call also runs the current script
		// command.
		renderDialogBox(g2);

		g2.setColor(0xff0000);
		if (!this.dialogActive) {
			// Bars are clipped to half the percentage: 30 of 60 hp is 50 percent, shown 25 pixels
			// wide.
			int healthWidth = PlayerData.hp * 100 / PlayerData.maxHp[PlayerData.level];
			int manaWidth = PlayerData.mp * 100 / PlayerData.maxMp[PlayerData.level];
			g2.drawImage(this.canvas.heroIcon, 0, 0, GameResources.anchorTopLeft);
			g2.setClip(27, 8, healthWidth / 2, 10);
			g2.drawImage(this.canvas.hpBar, 27, 15, GameResources.anchorTopLeft);
			g2.setClip(27, 19, manaWidth / 2, 10);

			g2.drawImage(this.canvas.mpBar, 24, 22, GameResources.anchorTopLeft);
			g2.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);
			g2.drawImage(PlayerData.levelImage, 35, 5, GameResources.anchorCenter); // 画出主英雄等级。
			// The message from command b stays for 3000 ms with the current quest text on a second
			// line; the panel is as wide as the longer of the two plus 20 pixels.
			if (((System.currentTimeMillis() - this.lastMessageTime) <= 3000) && (this.messageVisible)) {
				int messageWidth = GameResources.smallFont.stringWidth(this.messageText);
				int questWidth = 0;
				if (GameResources.currentQuest != -1) {
					questWidth = GameResources.smallFont.stringWidth(GameResources.questTexts[GameResources.currentQuest][1]);
				}
				int boxWidth = (questWidth > messageWidth ? questWidth : messageWidth);
				DrawUtil.drawPanel((GameResources.screenWidth / 2) - (boxWidth / 2) - 10, GameResources.screenHeight / 2 - 7, boxWidth + 20, (2 * GameResources.smallFontHeight) + 10, g2);
				g2.setFont(GameResources.smallFont);
				DrawUtil.drawText(this.messageText, GameResources.screenWidth / 2, GameResources.screenHeight / 2, GameResources.anchorTopCenter, 0xffffff, g2);
				if (GameResources.currentQuest != -1) {
					DrawUtil.drawText(GameResources.questTexts[GameResources.currentQuest][1], GameResources.screenWidth / 2, (GameResources.screenHeight / 2) + GameResources.smallFontHeight, GameResources.anchorTopCenter, 0xffffff, g2);
				}
			} else {
				this.messageVisible = false;
			}
			if (this.hintVisible) {
				g2.setColor(16248590);
				DrawUtil.drawPanel(0, GameResources.screenHeight - 42, (GameResources.screenWidth - 1), 20, g2);
				g2.setFont(GameResources.smallFont);
				DrawUtil.drawText(this.hintText, GameResources.screenWidth - this.hintScroll, GameResources.screenHeight - 40, GameResources.anchorTopLeft, 0xffffff, g2);
				// The hint scrolls in from the right 3 pixels a frame and hides once it has moved
				// its trimmed width plus the screen width.
				if (this.hintScroll < GameResources.smallFont.stringWidth(this.hintText.trim()) + GameResources.screenWidth) {
					this.hintScroll += 3;
				} else {
					this.hintScroll = 0;
					this.hintVisible = false;
				}
			}
		}

		g2.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);

		// Damage numbers are drawn for every actor, outside the visible-range loop.
		for (int x = 0; x < this.actors.length; x++) {
			if (this.actors[x].damageImage != null) {
				g2.drawImage(this.actors[x].damageImage, this.actors[x].damagePos[0] - this.cameraX, this.actors[x].damagePos[1] - this.cameraY, GameResources.anchorCenter);
			}
		}
		if (!this.dialogActive) {
			g2.drawImage(GameResources.magicBarImage, 0, GameResources.screenHeight, GameResources.anchorBottomLeft);
			// Greys out the item slots at x 148 and 174 when no item of kind 0 or 1 is held.
			if (!GameScreen.hasItemOfKind(0)) {
				g2.drawImage(this.canvas.disconvertImage, 148, GameResources.screenHeight - GameResources.magicBarImage.getHeight(), GameResources.anchorTopLeft);
			}
			if (!GameScreen.hasItemOfKind(1)) {
				g2.drawImage(this.canvas.disconvertImage, 174, GameResources.screenHeight - GameResources.magicBarImage.getHeight(), GameResources.anchorTopLeft);
			}
		}
	}

	/**
	 * Runs every frame while a script is active: draws the letterbox and black screen, then
	 * executes scriptArgs. A finished command calls runNextScript, which only parses the next
	 * command, so that one executes on the following frame. Waiting commands such as a, e, o, w, h
	 * and the fades return without it and repeat.
	 */
	private void renderDialogBox(Graphics g2) {
		if (!this.dialogActive) {
			return;
		}
		g2.fillRect(0, 0, GameResources.screenWidth,
				this.letterboxHeight);
		g2.fillRect(0, GameResources.screenHeight - this.letterboxHeight,
				GameResources.screenWidth, this.letterboxHeight);

		if (this.fullBlack) {
			g2.fillRect(0, 0, GameResources.screenWidth,
					GameResources.screenHeight);
		}
		// Dialog a(id,speaker,text) leaves slot 4 empty; a filled slot 4 means a choice list
		// a(id,label,text,label,text,...).
		if (scriptArgs[0].equals("a")) { // 对话：a(编号,说话者,内容) 或选项
			if (scriptArgs[4] == null) {
				String speaker = scriptArgs[2];
				String text = scriptArgs[3];

				// The box opens over five frames, its clip growing 14 pixels a frame around the
				// middle.
				if (dialogRevealRows < 5) {
					dialogRevealRows++;
					g2.setClip(5, GameResources.screenHeight - 36
							- (dialogRevealRows * 7), 320,
							dialogRevealRows * 14);
				}
				g2.drawImage(GameResources.frame0Image, 5,
						GameResources.screenHeight - 66, 0);
				g2.setClip(0, 0, GameResources.screenWidth,
						GameResources.screenHeight);
				g2.drawImage(GameResources.frame1Image, 5,
						GameResources.screenHeight - 30
								- (dialogRevealRows * 7), 0);
				g2.drawImage(GameResources.frame2Image, 5,
						GameResources.screenHeight - 53
								+ (dialogRevealRows * 7), 0);
				if (dialogRevealRows >= 5) {
					// Text is wrapped on the first frame after the box has opened; the fire key
					// clears wrappedLines for the next dialog.
					if (this.wrappedLines == null) {
						this.wrappedLines = DrawUtil.wrapText(text,
								GameResources.screenWidth - 25,
								GameResources.smallFont);
					}
					g2.setFont(GameResources.smallFont);
					String shownName = speaker;
					if (speaker.equals("hero")) {
						shownName = PlayerData.heroName;
					}
					DrawUtil.drawText(shownName, 40, GameResources.screenHeight - 75,
							GameResources.nameAnchor, 0xffffff, g2);
					// 逐字显示两行文本
					if (this.wrapLineOffset == 0) {
						// Pages show two lines, wrapLineIndex and the one after; one more
						// character appears each frame.
						DrawUtil.drawText(this.wrappedLines[this.wrapLineIndex]
								.substring(0, this.wrapCharOffset), 10,
								GameResources.screenHeight - 60,
								GameResources.anchorTopLeft, 0xffffff, g2);
					} else {
						DrawUtil.drawText(this.wrappedLines[this.wrapLineIndex],
								10, GameResources.screenHeight - 60,
								GameResources.anchorTopLeft, 0xffffff, g2);
						DrawUtil.drawText(this.wrappedLines[this.wrapLineIndex + 1]
								.substring(0, this.wrapCharOffset), 10,
								GameResources.screenHeight - 60 + GameResources.smallFontHeight,
								GameResources.anchorTopLeft, 0xffffff, g2);
					}
					if (this.wrapCharOffset <= this.wrappedLines[this.wrapLineIndex
							+ this.wrapLineOffset].length() - 1) {
						this.wrapCharOffset++;
						return;
					}
					this.wrapLineOffset++;
					if (this.wrapLineOffset <= 1
							&& this.wrapLineIndex + this.wrapLineOffset <= this.wrappedLines.length - 1) {
						this.wrapCharOffset = 0;
						return;
					}
					this.wrapLineOffset--;
					this.choiceMade = true;
				}
				return;
			} else {
				// A choice list waits for fire at once and switches c to skip-to-match mode.
				this.choiceMade = true;
				this.inChoiceScript = true;
				// Options are counted from the first null slot: slots 1 to 6 filled gives 7 / 2 =
				// 3 options, drawn at rows si / 2 = 0, 1 and 2.
				for (int si = 1; si < scriptArgs.length; si++) {
					if (scriptArgs[si] == null) {
						choiceCount = (si / 2);
						break;
					}
				}
				// The panel has room for three rows.
				DrawUtil.drawPanel(
						(GameResources.screenWidth / 2) - 40,
						GameResources.screenHeight / 2 - 1, 80,
						(GameResources.smallFontHeight * 3) + 1, g2);
				g2.setColor(14069604);
				g2.fillRect(
						(GameResources.screenWidth / 2 - 40) + 2,
						(GameResources.screenHeight / 2) + 1
								+ (choiceIndex * GameResources.smallFontHeight),
						78, GameResources.smallFontHeight - 2);
				g2.setColor(13331544);
				g2.setFont(GameResources.smallFont);

				for (int si = 1; si < scriptArgs.length; si += 2) {
					if (scriptArgs[si] != null
							&& scriptArgs[si + 1] != null) {
						g2.drawString(scriptArgs[si] + ":"
								+ scriptArgs[si + 1],
								GameResources.screenWidth / 2,
								(GameResources.screenHeight / 2) + ((si / 2) * GameResources.smallFontHeight),
								GameResources.anchorTopCenter);
					}
				}
				return;
			}
		} else if (scriptArgs[0].equals("b")) {
			// b(1,key) shows the take-quest message and selects the questTexts row whose first
			// column equals key; any other b clears the current quest.
			this.messageVisible = true;
			this.lastMessageTime = System.currentTimeMillis();

			if (scriptArgs[1].equals("1")) {
				this.messageText = "Nh\u1eadn nhi\u1ec7m v\u1ee5";
				for (int ii = 0; ii < GameResources.questTexts.length; ii++) {
					if (scriptArgs[2].equals(GameResources.questTexts[ii][0])) {
						GameResources.currentQuest = ii;
						break;
					}
				}
			} else {
				this.messageText = "Nhi\u1ec7m v\u1ee5";
				GameResources.currentQuest = -1;
			}
			runNextScript();
		} else if (scriptArgs[0].equals("c")) { // 判断情景是否相同，相同则继续执行下一行脚本，不同则跳过
			// Outside a choice a mismatch ends the script. After a choice, commands are parsed and
			// skipped up to the next c, whose stage is tested on the next frame, so a script can
			// hold one c block per option.
			int plotRequirement = Integer.parseInt(scriptArgs[1]); // 剧情判断的数字。
			if (this.storyStage != plotRequirement) {
				if (this.inChoiceScript) {
					do {
						runNextScript();
					} while (scriptArgs[0] == null || // 跳到下一个c情景
							!scriptArgs[0].equals("c"));
				} else {
					resetScriptState();
				}
			} else {
				runNextScript();
			}
		} else if (scriptArgs[0].equals("m")) { // m(0)
			// Pushes the hero one step back against its facing, the way of its latest step; this
			// is the call moveActorStep uses to back out of a collision. lastMoveCode would hold
			// the step of whichever actor moved last.
			actors[0].step(actors[0].facing % 2 == 0 ? actors[0].facing + 1 : actors[0].facing - 1, -1, 0);
			runNextScript();
		} else if (scriptArgs[0].equals("d")) { // 情景设置
			storyStage = Integer.parseInt(scriptArgs[1]);
			runNextScript();
		} else if (scriptArgs[0].equals("e")) { // 目标角色窗口移动到场景中心。
			// Pans 4 pixels a frame on each axis toward the clamped camera position centred on the
			// actor; focus moves to it once both axes match.
			int selectedActor = Integer.parseInt(scriptArgs[1]);
			cameraLocked = true;
			int targetCameraX = (this.actors[selectedActor].posX - (GameResources.screenWidth / 2));
			int targetCameraY = (this.actors[selectedActor].posY - (GameResources.screenHeight / 2));

			if (targetCameraX < 0) {
				targetCameraX = 0;
			} else if (targetCameraX > (this.mapCols << 4) - GameResources.screenWidth) {
				targetCameraX = (this.mapCols << 4) - GameResources.screenWidth;
			}
			if (targetCameraY < 0) {
				targetCameraY = 0;
			} else if (targetCameraY > (this.mapRows << 4) - GameResources.screenHeight) {
				targetCameraY = (this.mapRows << 4) - GameResources.screenHeight;
			}

			if (this.cameraX < targetCameraX) {
				this.cameraX += 4;
			} else if (this.cameraX > targetCameraX) {
				this.cameraX -= 4;
			}

			if (this.cameraY < targetCameraY) {
				this.cameraY += 4;
			} else if (this.cameraY > targetCameraY) {
				this.cameraY -= 4;
			}

			if (this.cameraX == targetCameraX
					&& this.cameraY == targetCameraY) {
				this.focusActorIndex = selectedActor;
				this.cameraLocked = false;
				runNextScript();
			}
		} else if (scriptArgs[0].equals("w")) { // 角色移动:w(角色,列,行)
			// Walks the actor one step a frame, columns first and then rows, until its pixel
			// position divided by the tile size reaches the target cell; only then does the script
			// continue.
			int actorId = Integer.parseInt(scriptArgs[1]);
			int targetCol = Integer.parseInt(scriptArgs[2]);
			int targetRow = Integer.parseInt(scriptArgs[3]);

			if (this.actors[actorId].posX / this.tileWidth < targetCol) {
				moveActorStep(actorId, -4);
				if (this.actors[actorId].posX / this.tileWidth < targetCol) {
					return;
				}
			} else if (this.actors[actorId].posX / this.tileWidth > targetCol) {
				moveActorStep(actorId, -3);
				if (this.actors[actorId].posX / this.tileWidth > targetCol) {
					return;
				}
			}

			if (this.actors[actorId].posY / this.tileHeight < targetRow) {
				moveActorStep(actorId, -2);
				if (this.actors[actorId].posY / this.tileHeight < targetRow) {
					return;
				}
			} else if (this.actors[actorId].posY / this.tileHeight > targetRow) {
				moveActorStep(actorId, -1);
				if (this.actors[actorId].posY / this.tileHeight > targetRow) {
					return;
				}
			}

			runNextScript();
		} else if (scriptArgs[0].equals("h")) { // 计时
			// Waits until the given milliseconds have passed since this command was parsed.
			long timeElapsed = System.currentTimeMillis()
					- this.scriptStartTime;
			if (timeElapsed >= Long.parseLong(scriptArgs[1])) {
				runNextScript();
			}
		} else if (scriptArgs[0].equals("j")) { // 转向j(角色,方向)
			// Direction 0 to 3 sets facing -1 to -4 with the matching standing animation; other
			// values leave the actor as it was.
			int actorId = Integer.parseInt(scriptArgs[1]);
			int direction = Integer.parseInt(scriptArgs[2]);
			switch (direction) {
			case 0:
				this.actors[actorId].setAnim(2, 0, 0);
				this.actors[actorId].facing = -1;
				break;
			case 1:
				this.actors[actorId].setAnim(0, 0, 0);
				this.actors[actorId].facing = -2;
				break;
			case 2:
				this.actors[actorId].setAnim(1, 0, 0);
				this.actors[actorId].facing = -3;
				break;
			case 3:
				this.actors[actorId].setAnim(1, 1, 0);
				this.actors[actorId].facing = -4;
				break;
			default:
				break;
			}
			runNextScript();
		} else if (scriptArgs[0].equals("k")) { // 物品变动：k(操作,物品,数量);
			// changeInventory advances the script itself for ops 0 and 3.
			changeInventory(Integer.parseInt(scriptArgs[1]),
					Integer.parseInt(scriptArgs[2]),
					Integer.parseInt(scriptArgs[3]));
		} else if (scriptArgs[0].equals("4")) { // 获得金钱
			// Adds gold and shows the amount in the scrolling hint.
			int goldAmount = Integer.parseInt(scriptArgs[1]);
			PlayerData.gold += goldAmount;
			this.hintText = ("Nh\u1eadn:" + goldAmount + "Hai");
			this.hintVisible = true;
			runNextScript();
		} else if (scriptArgs[0].equals("o")) { // 转换镜头位置进行；
			// Like e, but pans to a given tile and leaves cameraLocked set, so the camera stays
			// there until a later e releases it.
			int destCol = Integer.parseInt(scriptArgs[1]);
			int destRow = Integer.parseInt(scriptArgs[2]);
			cameraLocked = true;
			int targetCameraX = (destCol * this.tileHeight)
					- (GameResources.screenWidth / 2);
			int targetCameraY = (destRow * this.tileWidth)
					- (GameResources.screenHeight / 2);
			if (targetCameraX < 0) {
				targetCameraX = 0;
			} else if (targetCameraX > (this.mapCols << 4)
					- GameResources.screenWidth) {
				targetCameraX = (this.mapCols << 4)
						- GameResources.screenWidth;
			}
			if (targetCameraY < 0) {
				targetCameraY = 0;
			} else if (targetCameraY > (this.mapRows << 4)
					- GameResources.screenHeight) {
				targetCameraY = (this.mapRows << 4)
						- GameResources.screenHeight;
			}
			if (this.cameraX < targetCameraX) {
				this.cameraX += 4;
			} else if (this.cameraX > targetCameraX) {
				this.cameraX -= 4;
			}
			if (this.cameraY < targetCameraY) {
				this.cameraY += 4;
			} else if (this.cameraY > targetCameraY) {
				this.cameraY -= 4;
			}
			if (this.cameraX == targetCameraX
					&& this.cameraY == targetCameraY) {
				runNextScript();
			}
		} else if (scriptArgs[0].equals("t")) {
			// Progress fade effect
			if (scriptArgs[1].equals("") || 0 == Integer.parseInt(scriptArgs[1])) {
				// t() fades the whole screen to black and t(0) grows the letterbox bars. t(1,text)
				// and t(4,text) black the screen once and roll credits, and t(4) then leaves for
				// screen 2. t(2,size) opens a dark overlay with a clear window around the hero, and
				// t(3) removes it.
				renderFadeScreen(g2, scriptArgs[1]);
			} else if (1 == Integer.parseInt(scriptArgs[1])) {
				// The black fill is drawn only on the first frame; blackScreenDrawn stays set
				// until the roll ends.
				if (!blackScreenDrawn) {
					g2.setColor(0);
					g2.setClip(0, 0, GameResources.screenWidth,
							GameResources.screenHeight);
					g2.fillRect(0, 0, GameResources.screenWidth,
							GameResources.screenHeight);
					blackScreenDrawn = true;
				}
				renderStaffRoll(g2, scriptArgs[1], scriptArgs[2]);
			} else if (2 == Integer.parseInt(scriptArgs[1])) {
				// Builds the overlay layer once when the command runs; t(3) releases it.
				overlayImage = DrawUtil.createFadeImage(0, 100, GameScreen.screenWidth,
						GameScreen.screenHeight);
				overlayOn = true;
				overlayHeight = Integer.parseInt(scriptArgs[2]);
				runNextScript();
			} else if (3 == Integer.parseInt(scriptArgs[1])) {
				overlayOn = false;
				overlayImage = null;
				runNextScript();
			} else if (4 == Integer.parseInt(scriptArgs[1])) {
				if (!blackScreenDrawn) {
					g2.setColor(0);
					g2.setClip(0, 0, GameResources.screenWidth,
							GameResources.screenHeight);
					g2.fillRect(0, 0, GameResources.screenWidth,
							GameResources.screenHeight);
					blackScreenDrawn = true;
				}
				renderStaffRoll(g2, scriptArgs[1], scriptArgs[2]);
			}

		} else if (scriptArgs[0].equals("x")) {
			// Reverse start fade
			renderFadeIn(g2, scriptArgs[1]);
		} else if (scriptArgs[0].equals("y")) {
			// Teleports an actor to a tile, given as column then row.
			moveActorTo(Integer.parseInt(scriptArgs[1]),
					(Integer.parseInt(scriptArgs[2]) * this.tileWidth),
					(Integer.parseInt(scriptArgs[3]) * this.tileHeight));
			runNextScript();
		} else if (scriptArgs[0].equals("3")) {
			// Opens screen 22 with drop list n; the script does not advance here.
			loadDropTable(Integer.parseInt(scriptArgs[1]));
		} else if (scriptArgs[0].equals("v")) {
			// Removes the actor for good on this map, flagging it cleared.
			removeActor(Integer.parseInt(scriptArgs[1]));
			runNextScript();
		} else if (scriptArgs[0].equals("u")) {
			// Actor state
			this.actors[Integer.parseInt(scriptArgs[1])].kind = Integer
					.parseInt(scriptArgs[2]);
			// u(actor,kind) changes the actor's behaviour kind and resets renderMode to 0.
			this.actors[Integer.parseInt(scriptArgs[1])].renderMode = 0;
			runNextScript();
		} else if (scriptArgs[0].equals("i")) { // 设置人物初始位置
			// i(scene,col,row,facing) sets the next spawn from tile numbers (col << 4) and the
			// facing carried by heroSnapshot, switches to screen 15 and ends the script.
			sceneName = scriptArgs[1];
			spawnX = (Integer.parseInt(scriptArgs[2])) << 4;
			spawnY = (Integer.parseInt(scriptArgs[3])) << 4;
			this.heroSnapshot.facing = (Integer.parseInt(scriptArgs[4]));
			canvas.setScreen((byte) 15);
			resetScriptState();
		}
	}
	
	/**
	 * Op 0 adds an item from a script and advances it, op 1 adds a drop, op 2 adds silently, as
	 * loadGame uses it, and op 3 removes the item's stack and advances. Additions copy the
	 * itemTypes entry so each stack keeps its own count. A stack with the same itemId grows
	 * instead: 2 held plus k(0,9,3) gives 5.
	 */
	public final void changeInventory(int op, int itemId, int quantity) {
		if ((op == 0) || (op == 1) || (op == 2)) {
			if ((op == 0) || (op == 1)) {
				hintText = "Nh\u1eadn:" + itemTypes[itemId].name + "x" + quantity;
				hintVisible = true;
			}
			Item copy = new Item();
			copy.itemId = itemTypes[itemId].itemId;
			copy.name = itemTypes[itemId].name;
			copy.description = itemTypes[itemId].description;
			copy.count = itemTypes[itemId].count;
			copy.kind = itemTypes[itemId].kind;
			copy.subKind = itemTypes[itemId].subKind;
			copy.price = itemTypes[itemId].price;
			copy.sellPrice = itemTypes[itemId].sellPrice;
			copy.atkBonus = itemTypes[itemId].atkBonus;
			copy.defBonus = itemTypes[itemId].defBonus;
			copy.hpBonus = itemTypes[itemId].hpBonus;
			copy.mpBonus = itemTypes[itemId].mpBonus;
			copy.spdBonus = itemTypes[itemId].spdBonus;
			copy.count = quantity;
			for (int ii = 0; ii < PlayerData.inventory.size(); ii++) {
				Item curItem = ((Item) PlayerData.inventory.elementAt(ii));
				if (curItem.itemId == itemId) {
					curItem.count = (curItem.count + quantity);
					// Returns right after, so op 0 advances exactly once on either path.
					if (op == 0) {
						runNextScript();
					}
					return;
				}
			}
			PlayerData.inventory.addElement(copy);
		} else if (op == 3) {
			// Removes the first stack with that id, whatever its count; with none found the script
			// still advances below.
			for (int ii = 0; ii < PlayerData.inventory.size(); ii++) {
				Item curItem = ((Item) PlayerData.inventory.elementAt(ii));
				if (curItem.itemId == itemId) {
					PlayerData.inventory.removeElementAt(ii);
					runNextScript();
					return;
				}
			}
		}
		if ((op == 0) || (op == 3)) {
			runNextScript();
		}
	}

	/**
	 * Clears the actor's old cell, sets its pixel position and marks the new cell, so the position
	 * must lie inside the map. The zero check avoids dividing by the tile width.
	 */
	public final void moveActorTo(int actorId, int posX, int posY) {
		if (0 == this.tileWidth) {
			return;
		}
		this.actorGrid[this.actors[actorId].posY / this.tileHeight][this.actors[actorId].posX
				/ tileWidth] = 0;
		this.actors[actorId].posX = posX;
		this.actors[actorId].posY = posY;
		this.actorGrid[this.actors[actorId].posY / this.tileHeight][this.actors[actorId].posX
				/ tileWidth] = (byte) (actorId + 1);
	}

	/**
	 * Clears the actor's cell, flags it cleared on this map and empties its dialogs so it cannot
	 * be talked to; the object stays in actors, only out of the grid.
	 */
	private void removeActor(int actorId) {
		this.actorGrid[this.actors[actorId].posY / this.tileHeight][this.actors[actorId].posX
				/ this.tileWidth] = 0;
		this.clearedFlags[Integer.parseInt(currentMapId)][actorId] = true;
		
		// Leaves interactIndex at -1, dropping any talk target.
		this.interactIndex = actorId;
		this.actors[this.interactIndex].setDialogCount((byte) 0);
		this.interactIndex = -1;
	}

	/**
	 * An empty fadeType closes the screen with four quarter arcs that grow 9 degrees a frame:
	 * frame 0 draws 9, frame 9 draws 90 each, a full circle. The eleventh frame fills black, sets
	 * fullBlack and advances. 0 grows the letterbox 1 pixel a frame up to 20 before advancing.
	 */
	private void renderFadeScreen(Graphics g2, String fadeType) {
		if (fadeType.equals("")) { // Full screen fade
			if (this.scrollOffset < 10) {
				for (int i = 0; i < 4; i++) {
					DrawUtil.drawArcSector((GameResources.screenWidth / 2) - 250,
							(GameResources.screenHeight / 2) + 250, 500, 500, 90 * i,
							9 * (this.scrollOffset + 1), true, 0, g2);
				}
				this.scrollOffset++;
				return;
			}
			this.scrollOffset = 0;
			g2.fillRect(0, 0, GameResources.screenWidth,
					GameResources.screenHeight);
			this.fullBlack = true;
		} else { // Letterbox fade start
			// Any other number does nothing and the script waits; renderDialogBox sends only an
			// empty value or 0 here.
			if (Integer.parseInt(fadeType) != 0) {
				return;
			}
			if (this.letterboxHeight < 20) {
				this.letterboxHeight++;
				return;
			}
		}
		runNextScript();
	}

	/**
	 * Credits scroll up 5 pixels a frame inside the middle half of the screen, wrapped at three
	 * fifths of the width. They end once scrollOffset passes lines × smallFontHeight + half the
	 * screen height: 6 lines, height 14 and screen 320 give 244, about 49 frames. Ending advances
	 * GameResources.progress and leaves story mode. Order "4" also stops music and switches to
	 * screen 2.
	 */
	private void renderStaffRoll(Graphics g2, String staffOrderStr,
			String staffEntries) {
		// The text is wrapped again every frame and released at the end of it.
		g2.setColor(0);
		g2.fillRect(0, 0, GameResources.screenWidth, GameResources.screenHeight);
		g2.setColor(0xffffff);
		this.wrappedLines = DrawUtil.wrapText(staffEntries,
				(GameResources.screenWidth * 3) / 5, GameResources.smallFont);
		if (this.scrollOffset > (this.wrappedLines.length * GameResources.smallFontHeight + (GameResources.screenHeight / 2))) {
			// Finish staff role
			this.scrollOffset = 0;
			this.wrappedLines = null;
			GameResources.started = false;
			this.dialogActive = false;
			GameResources.progress++;
			this.blackScreenDrawn = false;
			resetScriptState();
			// Order 4 leaves the game scene: music stops and screen 2 is shown.
			if (Integer.parseInt(staffOrderStr) == 4) {
				GameScreen.sound.stop();
				canvas.setScreen((byte) 2);
			}
		} else {
			// Make staff roll
			this.scrollOffset += 5;
			// Line i starts three quarters down the screen, spaced font height plus 8 pixels, and
			// rises by scrollOffset.
			g2.setClip(0, GameResources.screenHeight / 4, GameResources.screenWidth,GameResources.screenHeight / 2);
			for (int ii = 0; ii < this.wrappedLines.length; ii++) {
				g2.drawString(this.wrappedLines[ii], GameResources.screenWidth / 2,
						(GameResources.screenHeight * 3) / 4 + (ii * (GameResources.smallFontHeight + 8)) - this.scrollOffset,
						GameResources.anchorTopCenter);
			}
			this.wrappedLines = null;
		}
	}

	/**
	 * Reverses renderFadeScreen: the arcs shrink from 90 to 9 degrees per quarter over 10 frames,
	 * and 0 shrinks the letterbox to nothing. fullBlack is cleared first so the map shows through
	 * the shrinking arcs.
	 */
	private void renderFadeIn(Graphics g2, String fadeProgressStr) {
		this.fullBlack = false;
		if (fadeProgressStr.equals("")) {
			if (this.scrollOffset < 10) {
				for (int ii = 0; ii < 4; ii++) {
					DrawUtil.drawArcSector((GameResources.screenWidth / 2) - 250,
							(GameResources.screenHeight / 2) + 250, 500, 500, ii * 90,
							9 * (10 - this.scrollOffset), true, 0, g2);
				}
				this.scrollOffset++;
				return;
			}
			this.scrollOffset = 0;
		} else {
			if (Integer.parseInt(fadeProgressStr) != 0) {
				return;
			}
			if (this.letterboxHeight > 0) {
				this.letterboxHeight--;
				return;
			}
		}
		runNextScript();
	}

	/**
	 * Copies the list so screen 22 can use it without touching itemDrops; an index out of range
	 * throws.
	 */
	private void loadDropTable(int itemId) {
		dropItemIds = new int[this.itemDrops[itemId].length];
		for (int ii = 0; ii < this.itemDrops[itemId].length; ii++) {
			dropItemIds[ii] = this.itemDrops[itemId][ii];
		}
		canvas.setScreen((byte) 22);
	}

	/**
	 * Reads one command of the form name(arg,arg,...) at scriptReadPos and leaves scriptReadPos
	 * just past its closing bracket. With d(3)a(1,hero,hi) at 0, the first call gives d and 3 and
	 * moves to 4; the next gives a, 1, hero and hi. At the end of the text the script is reset
	 * instead. Arguments cannot hold commas or brackets, nine at most fit, and empty brackets give
	 * one empty argument.
	 */
	private void parseScriptCommand(String s) {
		// Marking the dialog active makes renderDialogBox execute the command and stops wandering
		// actors.
		dialogActive = true;
		for (int ai = 0; ai < scriptArgs.length; ai++) {
			if (null != scriptArgs[ai]) {
				scriptArgs[ai] = null;
			}
		}
		// Command h measures its wait from here.
		scriptStartTime = System.currentTimeMillis();
		int start2 = 0;
		int argsIndex = 1;
		// 取出下一条命令括号内的参数
		if (scriptReadPos >= s.length()) {
			resetScriptState();
			return;
		}

		// The name is everything from scriptReadPos up to the bracket, so commands must follow
		// each other with no separator.
		for (int i = scriptReadPos; i < s.length(); i++) {
			if (s.substring(i, i + 1).equals("(")) {
				start2 = i + 1;
				scriptArgs[0] = s.substring(scriptReadPos, i);
			} else if (s.substring(i, i + 1).equals(",")) {
				scriptArgs[argsIndex] = s.substring(start2, i);
				start2 = i + 1;
				argsIndex++;
			} else if (s.substring(i, i + 1).equals(")")) {
				scriptArgs[argsIndex] = s.substring(start2, i);
				scriptReadPos = i + 1;
				return;
			}
		}
	}

	/**
	 * 脚本标号解释器和执行器。
	 */
	public final void runNextScript() {
		// Does nothing without a script; otherwise parses the next command for the next frame.
		if (currentScript != null) {
			parseScriptCommand(currentScript);
		}
	}

	/**
	 * Ends the current script: the dialog box stops executing, the next script starts from its
	 * first character, and c returns to its non-choice behaviour.
	 */
	private void resetScriptState() {
		this.inChoiceScript = false;
		this.dialogActive = false;
		this.scriptReadPos = 0;
	}

	/**
	 * 程序主动循环驱动物体的主函数:
	 */
	public final void playActorMove(int index) {
		// Per-frame behaviour of one actor, chosen by kind: 1 resets to its first frame every 40
		// frames, 3 keeps animating in place, 4 wanders while no dialog runs. Other kinds, unless
		// dying, attack when the hero is within attackReach on both axes and attackCooldown has
		// passed. Otherwise they chase within chaseRange or wander.
		if (actors[index].kind == 1) {
			if (GameScreen.frameCount % 40 == 0) {
				actors[index].setFrame(actors[index].mirror, 0);
			}
			return;
		} else if (actors[index].kind == 3) {
			actors[index].setAnim(-1, actors[index].mirror, -1);
			return;
		} else if (actors[index].kind == 4) {
			if (!this.dialogActive) {
				wanderActor(index);
			}
			return;
		} else if (actors[index].deadTimer != 0) {
			return;
		}
		// A chaseRange of 0 also disables attacking.
		if ((0 != actors[index].chaseRange)
				&& (Math.abs(actors[0].posX - actors[index].posX) < actors[index].attackReach)
				&& (Math.abs(actors[0].posY - actors[index].posY) < actors[index].attackReach)
				&& (System.currentTimeMillis() - actorLastAttackTime[index] > actors[index].attackCooldown)) {
			actorLastAttackTime[index] = System.currentTimeMillis();
			actors[index].state = 2;
			if (actors[0].hp >= 0) {
				ActorSkill[] skills = actors[index].skills;
				int si = 0;
				// A skill fires when skills[0].turnsLeft is 0. With one skill and maxTurns 5, the
				// skill takes it to -1 and the next attack resets it to 5. Five more attacks count
				// it down to 0, so the skill repeats every seventh attack. With two skills the
				// counter changed after a skill attack is that of skills[1].
				if (skills != null && skills[0].turnsLeft == 0) {
					skills[0].active = true;
					if (skills[0].ranged) { // 远程攻击时启动坐标
						// The aura is placed 5 pixels below the hero and given the skill's
						// effectType as its action; checkHeroHit then tests it against the hero.
						this.heroAura.posX = this.actors[0].posX;
						this.heroAura.posY = this.actors[0].posY + 5;
						this.heroAura.renderMode = 0;
						this.heroAura.action = skills[0].effectType;
					}
					// Skill attacks use animation base 15, normal attacks base 12.
					playActorMove(index, 15, 0);
					si = 1 > skills.length - 1 ? 0 : 1;
				} else {
					if (skills != null) {
						for (int is = 0; is < skills.length; is++) {
							skills[is].active = false;
							if (skills[0].ranged) {
								this.heroAura.posX = 0;
								this.heroAura.posY = 0;
							}
						}
					}
					playActorMove(index, 12, 0);
				}
				if (skills != null) {
					skills[si].turnsLeft = (skills[si].turnsLeft < 0 ? skills[si].maxTurns : --skills[si].turnsLeft);
				}
			}
		}
		// An actor in state 2 does not move this frame.
		if (actors[index].state != 2) {
			if (Math.abs(actors[0].posX - actors[index].posX) < actors[index].chaseRange
					&& Math.abs(actors[0].posY - actors[index].posY) < actors[index].chaseRange) {
				this.aiTimes[index] = System.currentTimeMillis(); // Reset wandering timer
				// Steps toward the hero, horizontal first, with a 5-pixel dead zone: a hero 20
				// pixels to the right gives -4, so -4 steps right, -3 left, -2 down and -1 up.
				// Within 5 pixels on both axes the actor stays put.
				if (actors[0].posX > actors[index].posX + 5) {
					moveActorStep(index, -4);
				} else if (actors[0].posX < actors[index].posX - 5) {
					moveActorStep(index, -3);
				} else if (actors[0].posY > actors[index].posY + 5) {
					moveActorStep(index, -2);
				} else if (actors[0].posY < actors[index].posY - 5) {
					moveActorStep(index, -1);
				} else {
					// Once aligned, an actor not of kind 5 with any blocked direction gives up:
					// chaseRange 0 stops both chasing and attacking.
					if (actors[index].kind != 5) {
						for (int ai = 0; ai < actors[index].blockedDirs.length; ai++) {
							if (actors[index].blockedDirs[ai]) {
								// 受阻后停止追击
								actors[index].chaseRange = 0;
								return;
							}
						}
					}
				}
			} else {
				wanderActor(index);
			}
		}
	}

	private void wanderActor(int index) {
		// A new direction is drawn until it differs from the current one, at once when collides
		// asked for a retarget or after aiIntervalMs; the actor then steps that way every frame,
		// even when blocked.
		if (this.aiNeedsRetarget[index]) { // New path point
			int ranNum;
			do {
				ranNum = DrawUtil.randomRange(1, 4);
			} while (this.aiStates[index] == ranNum);
			this.aiStates[index] = ranNum;
			this.aiTimes[index] = System.currentTimeMillis();
			this.aiNeedsRetarget[index] = false;
		} else if (System.currentTimeMillis() - this.aiTimes[index] > this.aiIntervalMs) {
			// Time elapsed
			int randomState;
			do {
				randomState = DrawUtil.randomRange(1, 4);
			} while (this.aiStates[index] == randomState);
			this.aiStates[index] = randomState;
			this.aiTimes[index] = System.currentTimeMillis();
			this.aiNeedsRetarget[index] = false;
		}
		switch (this.aiStates[index]) {
		case 1:
			moveActorStep(index, -1);
			return;
		case 2:
			moveActorStep(index, -2);
			return;
		case 3:
			moveActorStep(index, -3);
			return;
		case 4:
			moveActorStep(index, -4);
			return;
		default:
			return;
		}
	}

	/**
	 * Puts the actor into state 3 with the base-6 animation for its facing, the same mapping
	 * playActorMove uses for base 6. checkActorHit calls it for the hero when a normal attack
	 * lands. Facings other than -1 to -4 change only the state.
	 */
	public final void setActorAnimation(int battlerIndex, int direction) {
		this.actors[battlerIndex].state = 3;
		switch (direction) {
		case -4:
			this.actors[battlerIndex].setAnim(7, 1, 0);
			break;
		case -3:
			this.actors[battlerIndex].setAnim(7, 0, 0);
			break;
		case -2:
			this.actors[battlerIndex].setAnim(6, 0, 0);
			break;
		case -1:
			this.actors[battlerIndex].setAnim(8, 0, 0);
			break;
		}
	}

	/**
	 * Moves an actor one step in direction -1 to -4 and undoes the step if it collides. Blocking
	 * comes from another actor already in the new cell, an obstacle tile, an effect's hit box, or
	 * another actor's collision box, scanning only the visible tile range. For the hero it also
	 * handles talk targets, exits and script tiles.
	 */
	public final void moveActorStep(int index, int direction) {
		byte terrain;
		while (true) {
			// The actor's own cell is cleared first so it does not block itself; it is re-marked
			// after the move.
			this.actorGrid[this.actors[index].posY / this.tileHeight][this.actors[index].posX
					/ this.tileWidth] = 0;
			switch (direction) { // Move actor and set direction frame
			case -4:
				this.actors[index].setAnim(1, 1, 0);
				this.lastMoveCode = -3; // 受阻时反向退回
				// lastMoveDir is the blockedDirs index that collides sets for this actor.
				this.lastMoveDir = 3;
				break;
			case -3:
				this.actors[index].setAnim(1, 0, 0);
				this.lastMoveCode = -4;
				this.lastMoveDir = 1;
				break;
			case -2:
				this.actors[index].setAnim(0, 0, 0);
				this.lastMoveCode = -1;
				this.lastMoveDir = 2;
				break;
			case -1:
				this.actors[index].setAnim(2, 0, 0);
				this.lastMoveCode = -2;
				this.lastMoveDir = 0;
				break;
			default:
				break;
			}
			this.actors[index].step(direction, 1, index);

			boolean actorBlocked;
			findBlock: {
				// An actor already in the new cell blocks at once, without the box scan.
				byte occupant = this.actorGrid[this.actors[index].posY / this.tileHeight][this.actors[index].posX
						/ this.tileWidth];
				if (occupant <= 0) {
					int boxLeft = this.actors[index].posX + this.actors[index].getCollisionBox()[0];
					int boxTop = this.actors[index].posY + this.actors[index].getCollisionBox()[1];
					int boxWidth = this.actors[index].getCollisionBox()[2];
					int boxHeight = this.actors[index].getCollisionBox()[3];
					for (int ts = this.viewMinRow; ts < this.viewMaxRow; ts++) {
						for (int cs = this.viewMinCol; cs < this.viewMaxCol; cs++) {
							// 负值且不在出口范围内的地形为障碍
							if ((terrainGrid[ts][cs] > -100 || terrainGrid[ts][cs] < -122)
									&& terrainGrid[ts][cs] < 0
									&& collides(boxLeft, boxTop, boxWidth, boxHeight, cs * this.tileWidth,
											ts * this.tileHeight, this.tileWidth, this.tileHeight, index)) {
								actorBlocked = true;
								break findBlock;
							}
							if (this.effectGrid[ts][cs] != 0
									&& collides(boxLeft, boxTop, boxWidth, boxHeight,
											(cs * this.tileWidth)
													+ this.effects[(this.effectGrid[ts][cs] - 1)].getHitBox()[0],
											(ts * this.tileHeight)
													+ this.effects[(this.effectGrid[ts][cs] - 1)].getHitBox()[1],
											this.effects[(this.effectGrid[ts][cs] - 1)].getHitBox()[2],
											this.effects[(this.effectGrid[ts][cs] - 1)].getHitBox()[3], index)) {
								actorBlocked = true;
								break findBlock;
							}
							if ((this.actorGrid[ts][cs] > 0)
									&& (this.actorGrid[ts][cs] - 1 != index)) {
								int ax = this.actorGrid[ts][cs] - 1;
								if (collides(boxLeft, boxTop, boxWidth, boxHeight,
										this.actors[ax].posX + this.actors[ax].getCollisionBox()[0],
										this.actors[ax].posY + this.actors[ax].getCollisionBox()[1],
										this.actors[ax].getCollisionBox()[2],
										this.actors[ax].getCollisionBox()[3], index)) {
									// Touching an actor of kind 1, 3 or 4 makes it the hero's talk
									// target.
									if ((index == 0)
											&& (this.actors[ax].kind == 1
											|| this.actors[ax].kind == 3
											|| this.actors[ax].kind == 4)) {
										this.interactIndex = ax;
									}
									actorBlocked = true;
									break findBlock;
								}
							}
						}
					}
					actorBlocked = false;
				} else {
					if ((index == 0)
							&& (this.actors[occupant - 1].kind == 1
							|| this.actors[occupant - 1].kind == 3
							|| this.actors[occupant - 1].kind == 4)) {
						this.interactIndex = occupant - 1;
					}
					actorBlocked = true;
				}
			}
			if (actorBlocked) { // Back up if blocked
				this.actors[index].step(this.lastMoveCode, -1, index);
			} else if (index == 0) {
				// A free step clears the hero's talk target.
				this.interactIndex = -1;
			}
			this.actorGrid[this.actors[index].posY / this.tileHeight][this.actors[index].posX
					/ this.tileWidth] = (byte) (index + 1);
			// Exits and script tiles react only to the hero and only while no script runs.
			if (dialogActive || index != 0) {
				return;
			}
			// Terrain is read at posY - 1, so a hero standing exactly on a tile boundary reads the
			// cell above.
			terrain = this.terrainGrid[(this.actors[index].posY - 1)
					/ this.tileHeight][this.actors[index].posX / this.tileWidth];
			if (terrain > -100 || terrain < -122) {
				break;
			}
			// -100到-122为场景出口
			int trigger = Math.abs(terrain) - 100;
			// Example: terrain -103 selects exit row 3, whose column and row become spawn pixels
			// through << 4.
			this.spawnX = Integer.parseInt(this.mapTriggers[trigger][1]) << 4;
			this.spawnY = Integer.parseInt(this.mapTriggers[trigger][2]) << 4;
			// With enough storyStage the scene changes to the exit's target through screen 15.
			if (this.storyStage >= Integer.parseInt(this.mapTriggers[trigger][3])) {
				sceneName = this.mapTriggers[trigger][0];
				canvas.setScreen((byte) 15);
				return;
			}
			// Otherwise the exit's message is shown as a dialog and the loop runs once more with
			// the reverse step, pushing the hero back off the exit; the new dialog makes that pass
			// return right after.
			currentScript = "a(-1,\u7CFB\u7EDF," + this.mapTriggers[trigger][4] + ")";
			parseScriptCommand(this.currentScript);
			direction = this.lastMoveCode;
			index = 0;
		}
		// Positive terrain starts that script line every time the hero lands on the cell.
		if (terrain > 0) {
			this.currentScript = this.scriptLines[terrain - 1];
			parseScriptCommand(this.currentScript);
		}
	}

	/**
	 * Called on fire outside dialogs. With a talk target it tries the target's dialog entries in
	 * order: an entry starting with c(stage) that matches storyStage keeps running, a mismatch is
	 * reset and the next tried. Any touched actor returns true, so fire does not attack it; false
	 * means no target, a missing actor or a missing entry.
	 */
	private boolean runActorScript() {
		// Run through a NPC's points and setup the dialogue
		if (interactIndex >= 0) { // 有接触对象则为正数
			if (this.actors[this.interactIndex] == null) {
				return false;
			}
			for (int di = 0; di < this.actors[this.interactIndex].dialogCount(); di++) {
				String dialog = this.actors[this.interactIndex].getDialog(di);
				if (dialog == null) {
					return false;
				}
				this.currentScript = dialog;
				parseScriptCommand(this.currentScript);
				if (scriptArgs[0].equals("c")) {
					if (Integer.parseInt(scriptArgs[1]) == storyStage) {
						return true;
					}
					resetScriptState();
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Picks a directional variant of action base by facing: base for down, base + 1 for left and
	 * right (second argument 1 for right), base + 2 for up. Bases used: 6 hurt, 9 death, 12 attack,
	 * 15 and 18 skills. Any other facing leaves the animation unchanged.
	 */
	public final void playActorMove(int index, int base, int right) {
		switch (actors[index].facing) {
		case -4:
			this.actors[index].setAnim(base + 1, 1, 0);
			break;
		case -3:
			this.actors[index].setAnim(base + 1, 0, 0);
			break;
		case -2:
			this.actors[index].setAnim(base, 0, 0);
			break;
		case -1:
			this.actors[index].setAnim(base + 2, 0, 0);
			break;
		}
	}

	/**
	 * Tests heroAura, the skill sprite, against the hero. While the hero lives it arms skills[0]
	 * of actor index. Cooldown is hitCount * 1000 / GameScreen.fps for multi-hit skills and 1 for
	 * a single hit. The actor must have skills.
	 */
	public final void checkHeroHit(int index) { // 英雄被攻击。
		// The hit box is heroAura's attack box at its position, the target the hero's collision
		// box. On contact skills[0] is armed with a cooldown: hitCount 3 at 20 fps gives 3 * 1000
		// / 20 = 150. A hero at 0 hp or less plays the death animation.
		ActorSkill[] skills = actors[index].skills;
		this.hitLeft = heroAura.posX + heroAura.getAttackBox()[0];
		this.hitTop = heroAura.posY + heroAura.getAttackBox()[1];
		this.hitWidth = heroAura.getAttackBox()[2];
		this.hitHeight = heroAura.getAttackBox()[3];
		this.targetLeft = actors[0].posX + actors[0].getCollisionBox()[0];
		this.targetTop = actors[0].posY + actors[0].getCollisionBox()[1];
		this.targetWidth = actors[0].getCollisionBox()[2];
		this.targetHeight = actors[0].getCollisionBox()[3];
		if (collides(this.hitLeft, this.hitTop, this.hitWidth, this.hitHeight, this.targetLeft, this.targetTop,
				this.targetWidth, this.targetHeight, index)) {
			if (PlayerData.hp > 0) {
				skills[0].ready = true;
				if (1 != skills[0].hitCount) {
					skills[0].cooldown = (skills[0].hitCount * 1000 / GameScreen.fps);
				} else {
					skills[0].cooldown = skills[0].hitCount;
				}
			}
			if (PlayerData.hp <= 0) {
				playActorMove(0, 9, 0);
				actors[0].deadTimer = 1;
			}
		}
	}

	/**
	 * Tests the attack box of actor index against every other actor's collision box in the visible
	 * range and returns true at the first overlap. Against the hero it arms an active skill or
	 * applies normal damage. Against a living kind-2 or kind-5 actor struck by an actor of another
	 * kind it applies hero damage. Overlaps with any other actor still return true with no effect.
	 */
	public final boolean checkActorHit(int index) {
		this.hitLeft = actors[index].posX + actors[index].getAttackBox()[0];
		this.hitTop = actors[index].posY + actors[index].getAttackBox()[1];
		this.hitWidth = actors[index].getAttackBox()[2];
		this.hitHeight = actors[index].getAttackBox()[3];
		for (int i = this.viewMinRow; i < this.viewMaxRow; i++) {
			for (int j = this.viewMinCol; j < this.viewMaxCol; j++) {
				if ((actorGrid[i][j] <= 0) || (index == actorGrid[i][j] - 1)) {
					continue;
				}
				this.hitIndex = actorGrid[i][j] - 1;
				this.targetLeft = actors[this.hitIndex].posX + actors[this.hitIndex].getCollisionBox()[0];
				this.targetTop = actors[this.hitIndex].posY + actors[this.hitIndex].getCollisionBox()[1];
				this.targetWidth = actors[this.hitIndex].getCollisionBox()[2];
				this.targetHeight = actors[this.hitIndex].getCollisionBox()[3];

				if (collides(this.hitLeft, this.hitTop, this.hitWidth, this.hitHeight, this.targetLeft, this.targetTop,
						this.targetWidth, this.targetHeight, index)) {
					if (this.hitIndex == 0) {
						if (PlayerData.hp > 0) {
							ActorSkill[] skills = actors[index].skills;
							if ((skills != null) && skills[0].active) {
								skills[0].ready = true;
								if (1 != skills[0].hitCount) {
									skills[0].cooldown = (skills[0].hitCount * 1000 / GameScreen.fps);
								} else {
									skills[0].cooldown = skills[0].hitCount;
								}
							} else {
								setActorAnimation(hitIndex,
										actors[this.hitIndex].facing);
								// Enemy normal damage is (attack - hero defense at this level) ×
								// 90..110 / 100; attack 15 against defense 10 with a roll of 100
								// gives 5. Zero or less deals nothing.
								actors[0].damage = ((actors[index].attack - PlayerData.defense[PlayerData.level]) * DrawUtil
										.randomRange(90, 110)) / 100; // 默认伤害
								if (actors[0].damage > 0) {
									PlayerData.hp -= Math
											.abs(actors[0].damage);
									System.out.println("chechAttackHit 英雄血量：="
											+ PlayerData.hp);

									actors[0].damageImage = DrawUtil
											.buildNumberImage(
													actors[0].damage,
													"hurtNumRed", 18, 26);
									actors[0].damagePos[0] = actors[0].posX;
									actors[0].damagePos[1] = actors[0].posY
											- 50;
								}
							}
						}
						// Checked even when this hit did nothing, so a hero already at 0 hp is put
						// into the death animation again.
						if (PlayerData.hp <= 0) {
							playActorMove(0, 9, 0);
							System.out.println("checkAttaackHit_dead again");
							actors[0].deadTimer = 1; // 主角死亡
							return true;
						}
					} else if ((this.actors[hitIndex].hp > 0) && ((this.actors[this.hitIndex].kind == 2) || (this.actors[this.hitIndex].kind == 5))
							&& ((actors[index].kind != 2) && (actors[index].kind != 5))) { // 只有非敌方角色能攻击敌人
						int hpBefore = actors[this.hitIndex].hp;
						// Normal hits use (weapon sellPrice + attack at level - defense) × 90..110
						// / 100, so sellPrice 5, attack 20, defense 10 and a roll of 95 give 14.
						// Skill hits use sellPrice × (skillPower × roll / 100 - defense / 2) /
						// 100. Anything below 1 becomes 1.
						if (!this.useSkill) {
							actors[this.hitIndex].damage = (PlayerData.equipped[2].sellPrice
									+ PlayerData.attack[PlayerData.level] - actors[this.hitIndex].defense)
									* DrawUtil.randomRange(90, 110) / 100;
						} else {
							actors[this.hitIndex].damage = PlayerData.equipped[2].sellPrice
									* (PlayerData.skillPower[PlayerData.level]
											* DrawUtil.randomRange(90, 110)
											/ 100 - actors[this.hitIndex].defense / 2) / 100;
						}
						if (actors[this.hitIndex].damage <= 0) {
							actors[this.hitIndex].damage = 1;
						}
						actors[this.hitIndex].hp = hpBefore
								- this.actors[this.hitIndex].damage;
						actors[this.hitIndex].damageImage = DrawUtil
								.buildNumberImage(actors[this.hitIndex].damage,
										"hurtNumRed", 18, 26);
						this.actors[this.hitIndex].damagePos[0] = actors[this.hitIndex].posX;
						this.actors[this.hitIndex].damagePos[1] = actors[this.hitIndex].posY - 50;
						playActorMove(this.hitIndex, 6, 0);
						if (actors[this.hitIndex].hp <= 0) {
							actors[this.hitIndex].deadTimer = 1;
							playActorMove(this.hitIndex, 9, 0);

							// Experience is added first, and a kill grants at most one level, only
							// below level 50. Exp 90, 100 needed and reward 25 give 115, so the
							// level rises by one with 15 left and full hp and mp.
							if ((PlayerData.exp += actors[this.hitIndex].expReward) >= PlayerData.expNeeded[PlayerData.level]) {
								if (PlayerData.level < 50) {
									PlayerData.exp -= PlayerData.expNeeded[PlayerData.level];
									PlayerData.level++;
									// 回血。
									PlayerData.hp = PlayerData.maxHp[PlayerData.level];
									PlayerData.mp = PlayerData.maxMp[PlayerData.level];
									PlayerData.levelImage = DrawUtil
											.buildNumberImage(PlayerData.level,
													"num", 4, 7);
									this.actors[0].setAnim(4, -1, 0);
									System.out
											.println("=============================chechAttackHit 英雄升级：Level=="
													+ PlayerData.level);
								}
							}

							dropActorRewards(this.hitIndex);
							// A defeated actor with dialogs runs its first entry as a script.
							if (this.actors[hitIndex].dialogLines != null) {
								String dialog = this.actors[this.hitIndex].getDialog(0);
								if (dialog == null) {
									return false;
								}
								this.currentScript = dialog;
								parseScriptCommand(this.currentScript);
							}
							if ((this.actors[this.hitIndex].boss)) {
								this.storyStage++; // 击败首领推进剧情。
							}
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Axis-aligned overlap with inclusive edges, so boxes that only touch count: (0,0,10,10) and
	 * (10,0,5,5) collide. Boxes with zero or negative size never collide. When actor index is
	 * farther than its chaseRange from the hero on either axis, it is marked for a new wander
	 * direction and its last step's direction is marked blocked. This happens for the hit checks
	 * too.
	 */
	private boolean collides(int hitLeft, int hitTop, int hitWidth,
			int hitHeight, int targetLeft, int targetTop, int targetWidth,
			int targetHeight, int index) {
		if ((hitWidth <= 0) || (hitHeight <= 0) || (targetWidth <= 0)
				|| (targetHeight <= 0)) {
			return false;
		}
		if (((targetTop + targetHeight >= hitTop)
				&& (hitTop + hitHeight >= targetTop)
				&& (targetLeft + targetWidth >= hitLeft) && (hitLeft
				+ hitWidth >= targetLeft))) {
			if ((Math.abs(actors[0].posX - actors[index].posX) > actors[index].chaseRange)
					|| (Math.abs(actors[0].posY - actors[index].posY) > actors[index].chaseRange)) {
				// Contact with player who isn't in wandering range
				this.aiNeedsRetarget[index] = true;
				actors[index].blockedDirs[this.lastMoveDir] = true;
			}
			return true;
		}
		return false;
	}

	/**
	 * Each drop row is rolled on its own against randomRange(0, 100) and added with op 1, which
	 * sets its own hint. Gold comes from randomRange(dropGold / 2, dropGold), so dropGold 20 draws
	 * from 10 to 20. The hint built here always includes the gold part and replaces the per-item
	 * hints.
	 */
	private void dropActorRewards(int index) {
		String dropped = "";
		if (null == this.actors[index].dropTable) {
			return;
		}
		for (int di = 0; di < actors[index].dropTable.length; di++) {
			if (DrawUtil.randomRange(0, 100) <= this.actors[index].dropTable[di][1]) {
				changeInventory(1, this.actors[index].dropTable[di][0],
						this.actors[index].dropTable[di][2]);
				dropped = dropped + "Nh\u1eadn:" + itemTypes[actors[index].dropTable[di][0]].name + "x"
						+ this.actors[index].dropTable[di][2] + "   ";
			}
		}
		int goldDrops = DrawUtil.randomRange(this.actors[index].dropGold / 2,
				actors[index].dropGold);
		PlayerData.gold += goldDrops;
		String hintString = dropped + "Nh\u1eadn ti\u1ec1n" + goldDrops;
		if (!hintString.equals("")) {
			this.hintText = hintString;
			this.hintVisible = true;
		}
	}

	/**
	 * 按键处理。
	 */
	public final void handleKeyAction(int keyCode) {
		// Keys -5 and 5 confirm or attack, and -1 and -2 move the choice highlight. * and # use
		// items 0 and 1, and 1 and 3 cast skills for 3 MP.
		switch (keyCode) {
		// While a dialog waits, fire either turns the page or, on the last page or a choice list,
		// resets the text state, adds choiceIndex to storyStage and parses the next command.
		// Example: stage 4 with the second option chosen becomes 5, and a following c(5) block
		// then runs.
		case -5:
		case Canvas.KEY_NUM5:
			if (dialogActive) {
				if (choiceMade) {
					choiceMade = false;
					if ((this.wrappedLines == null || (wrapLineIndex + this.wrapLineOffset) >= this.wrappedLines.length - 1)) {
						this.wrapLineOffset = 0;
						this.wrapLineIndex = 0;
						this.wrapCharOffset = 0;
						this.wrappedLines = null;
						this.dialogRevealRows = 0;
						storyStage = storyStage + choiceIndex; // 选项决定后续情景号
						System.out.println("controle 剧情选择后情景号：" + storyStage);
						choiceIndex = 0;
						runNextScript();

					} else {
						this.wrapLineIndex += 2;
						this.wrapLineOffset = 0;
						this.wrapCharOffset = 0;
					}
				}
				return;
			}
			// 与角色对话，否则普通攻击
			if (!runActorScript()) {
				// Outside dialogs fire talks to the touched actor if there is one, otherwise
				// starts a normal attack with useSkill off.
				this.actors[0].state = 2;
				this.useSkill = false;
				this.playActorMove(0, 12, 0);
			}
			return;
		case -2:
			// Only a showing choice list (slot 4 set) moves the highlight, since fire after any
			// page also adds choiceIndex to storyStage.
			if (this.dialogActive && null != scriptArgs[4]) {
				// Wraps around: with three options the highlight goes 0, 1, 2, 0.
				if (choiceIndex > choiceCount - 2) {
					choiceIndex = 0;
				} else {
					choiceIndex++;
				}
			}
			return;

		case -1:
			if (this.dialogActive && null != scriptArgs[4]) {
				if (choiceIndex < 1) {
					choiceIndex = choiceCount - 1;
				} else {
					choiceIndex--;
				}
			}
			// Keeps the index non-negative when choiceCount is 0.
			if (choiceIndex < 0) {
				choiceIndex = 0;
			}
			return;

		case Canvas.KEY_STAR:
			GameScreen.useItem(0);
			return;

		case Canvas.KEY_POUND:
			GameScreen.useItem(1);
			return;
		case Canvas.KEY_NUM3:
		case Canvas.KEY_NUM1:
			// Skills cost 3 MP; useSkill makes checkActorHit use the skill damage formula. Key 1
			// plays base 15 and key 3 base 18.
			if (PlayerData.mp < 3) {
				return;
			}
			this.actors[0].state = 2;
			this.useSkill = true;
			PlayerData.mp -= 3;
			switch (keyCode) {
			case Canvas.KEY_NUM1:
				this.playActorMove(0, 15, 0);
				break;
			case Canvas.KEY_NUM3:
				this.playActorMove(0, 18, 0);
				break;
			}
		}
	}
	
	/**
	 * Opens the store, creating it if needed, and returns its record count; returns 0 if opening
	 * or counting fails.
	 */
	public final int openSaveStore()
    {
        try{
      this.saveRecordStore = RecordStore.openRecordStore("gameName", true);
      return this.saveRecordStore.getNumRecords();
        }catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }
    
    /**
     * Exceptions are printed and 0 is returned either way.
     */
    public final int closeSaveStore()
    {
        try {
            this.saveRecordStore.closeRecordStore();
        }catch(RecordStoreNotOpenException e) {
            e.printStackTrace();
        }catch(RecordStoreException e){
            e.printStackTrace();
        }
        return 0;
    }
    
    /**
     * Save layout, read back in the same order by loadGame. It holds storyStage, map id, then hero
     * posX, posY, action, mirror and renderMode. Next come three equipped ids, the
     * inventory count with (byte id, int count) pairs, gold, level and exp. Then the level's
     * expNeeded, attack, defense, hp, maxHp, mp, maxMp, and progress. Last is the cleared-flag
     * count followed by (map, actor) pairs.
     */
    public final void saveGame()
        {
            // The whole save is one record: the first save adds it and later saves overwrite
            // record 1, the first id a record store hands out. The store is closed in finally on
            // every path.
            openSaveStore();
            try{
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeInt(this.storyStage);
            dos.writeUTF(currentMapId);
            dos.writeInt(this.actors[0].posX);
            dos.writeInt(this.actors[0].posY);
            dos.writeInt(this.actors[0].action);
            dos.writeInt(this.actors[0].mirror);
            dos.writeInt(this.actors[0].renderMode);
            dos.writeInt(PlayerData.equipped[0].itemId);
            dos.writeInt(PlayerData.equipped[1].itemId);
            dos.writeInt(PlayerData.equipped[2].itemId);
            dos.writeInt(PlayerData.inventory.size());
            
            for (int i = 0;i < PlayerData.inventory.size();i ++)
            {
                Item it = (Item)PlayerData.inventory.elementAt(i);
                // Item ids are written as one byte, so they must stay within -128 to 127.
                dos.writeByte(it.itemId);
                dos.writeInt(it.count);
            }
            dos.writeInt(PlayerData.gold);
            dos.writeInt(PlayerData.level);
            dos.writeInt(PlayerData.exp);
            dos.writeInt(PlayerData.expNeeded[PlayerData.level]);
            dos.writeInt(PlayerData.attack[PlayerData.level]);
            dos.writeInt(PlayerData.defense[PlayerData.level]);
            dos.writeInt(PlayerData.hp);
            dos.writeInt(PlayerData.maxHp[PlayerData.level]);
            dos.writeInt(PlayerData.mp);
            dos.writeInt(PlayerData.maxMp[PlayerData.level]);
            dos.writeInt(GameResources.progress);
            int clearedCount = 0;
            // Cleared flags are counted first so the reader knows how many (map, actor) pairs
            // follow.
            for (int x = 0;x < 100;x ++){
                for (int y=0;y < 30;y ++) {
                    if (this.clearedFlags[x][y]) {
                        clearedCount ++;
                    }
                }
            }
            dos.writeInt(clearedCount);
            for (int x = 0;x < 100;x ++){
                for (int y=0;y < 30;y ++) {
                    if (this.clearedFlags[x][y]) {
                        dos.writeInt(x);
                        dos.writeInt(y);
                    }
                }
            }
            byte[] data = bos.toByteArray();
            bos.close();
            dos.close();
            int records = this.saveRecordStore.getNumRecords();
            if (records == 0) {
                this.saveRecordStore.addRecord(data, 0, data.length);
            }else {
                this.saveRecordStore.setRecord(1, data, 0, data.length);
            }
        }catch(IOException e){
            e.printStackTrace();
        }catch(RecordStoreNotOpenException e) {
            e.printStackTrace();
        }catch(RecordStoreFullException e) {
            e.printStackTrace();
        }catch(RecordStoreException e) {
            e.printStackTrace();
        }finally {
            closeSaveStore();
        }
    }

	/**
	 * Restores the fields written by saveGame in the same order. Returns false with no record or
	 * on any exception. After success, loading the map and scene event 21 apply positions,
	 * equipment and cleared flags.
	 */
	private boolean loadGame()
    {
        openSaveStore();
        try {
            if (this.saveRecordStore.getNumRecords() <= 0)
            {
                closeSaveStore();
                return false;
            }
            // Leaves story mode and drops any dialog or talk target before restoring.
            GameResources.started = false;
            this.interactIndex = -1;
            this.dialogActive = false;
            ByteArrayInputStream bin = new ByteArrayInputStream(this.saveRecordStore.getRecord(1));
            DataInputStream ds = new DataInputStream(bin);
            this.storyStage = ds.readInt();
            currentMapId = ds.readUTF();
            // The saved hero position becomes the spawn, applied by scene event 21.
            PlayerData.spawnX = ds.readInt();
            this.spawnX = PlayerData.spawnX;
            PlayerData.spawnY = ds.readInt();
            this.spawnY = PlayerData.spawnY;
            // snapAction, snapMirror and snapFrame receive the saved action, mirror and renderMode.
            // Scene event 21 replays them through setAnim.
            PlayerData.snapAction = ds.readInt();
            PlayerData.snapMirror = ds.readInt();
            PlayerData.snapFrame = ds.readInt();
            PlayerData.slotA = ds.readInt();
            PlayerData.slotB = ds.readInt();
            PlayerData.slotC = ds.readInt();
            // Item data must be loaded before rebuilding the inventory, since changeInventory
            // copies from itemTypes.
            loadItemData();
            int itemCount = ds.readInt();
            for (int i = 0;i < itemCount;i ++){
                int v = ds.readByte();
                // Op 2 adds silently and merges with any stack already held.
                changeInventory(2, v, ds.readInt());
            }
            PlayerData.gold = ds.readInt();
            PlayerData.level = ds.readInt();
            PlayerData.exp = ds.readInt();
            // Per-level stats are written back into the tables at the restored level.
            PlayerData.expNeeded[PlayerData.level] = ds.readInt();
            PlayerData.attack[PlayerData.level] = ds.readInt();
            PlayerData.defense[PlayerData.level] = ds.readInt();
            PlayerData.hp = ds.readInt();
            PlayerData.maxHp[PlayerData.level] = ds.readInt();
            PlayerData.mp = ds.readInt();
            PlayerData.maxMp[PlayerData.level] = ds.readInt();
            GameResources.progress = ds.readInt();
            int clearedCount = ds.readInt();
            for (int i1 = 0;i1 < clearedCount;i1 ++)
            {
                int x1 = ds.readInt();
                int y1 = ds.readInt();
                // Flags go to pendingClearedFlags; event 21 applies them once the map is loaded.
                this.pendingClearedFlags[x1][y1] = true;
            }
            bin.close();
            ds.close();
            closeSaveStore();
            return true;
        }catch (Exception e){
            try {
                this.saveRecordStore.closeRecordStore();
            } catch (RecordStoreException ignored) {
            }
            e.printStackTrace();
        }
        return false;
    }

	
	/**
	 * 销毁资源
	 */
	public final void releaseResources() {
		// Frees the map, its actors and scripts, and the HUD and dialog images both here and on
		// the canvas; itemTypes, clearedFlags and storyStage are kept. Rendering afterwards needs
		// the loaders and images rebuilt.
		GameResources.actorImages = null;
		GameResources.effectImages = null;
		GameResources.tileImages = null;
		actorTemplates = null;
		tileMaskGrid = null;
		effectGrid = null;
		actorGrid = null;
		terrainGrid = null;
		tileLayers = null;
		actors = null;
		aiStates = null;
		aiTimes = null;
		actorLastAttackTime = null;
		scriptLines = null;
		mapTriggers = null;
		interactIndex = -1;
		GameResources.magicBarImage = null;
		GameResources.frame0Image = null; // 人物说话背景
		GameResources.frame1Image = null;
		GameResources.frame2Image = null;
		canvas.hpBar = null;
		canvas.mpBar = null;
		canvas.heroIcon = null;
		System.gc();
	}
}
