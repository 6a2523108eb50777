import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A template read from role.bin, or a figure on the map made from one by init. posX and posY are
 * pixels: the figure stands on the line posY, its cell is (posY / 16, posX / 16), and it is drawn
 * centred on posX + 8. Actions index sprites: 0..2 walk down, side and up, 3..5 stand, 6..8 hurt,
 * 9..11 die, 12..14 attack, 15..20 skills; side actions face left, mirrored for right. Walking and
 * standing loop; the others play once and hold their last frame.
 */
public final class Actor {
    public String name = "";
    public int kind;
    public int posX;
    public int posY;
    /** posY where the actor was placed. run resets restY to it now and then. */
    public int homeY;
    public int restY;
    public int speed;
    /** Direction code of the last step: -1 up, -2 down, -3 left, -4 right. */
    public int facing = -2;
    public int hp;
    public int maxHp;
    public int attack;
    public int defense;
    public int spriteSize;
    public int renderMode;
    public int expReward;
    public int dropGold;
    public boolean boss;
    /** Rows of {item id, chance in percent, quantity}. */
    public int[][] dropTable;
    public ActorSkill[] skills;
    /** Distance in pixels within which the actor chases the hero; 0 gives up. */
    public int chaseRange;
    public int attackReach;
    public int attackCooldown;
    /** Set when a collision met the actor moving up, left, down or right. */
    public boolean[] blockedDirs = new boolean[4];
    /** 0 idle, 1 walking, 2 attacking, 3 hurt. An attack or hurt action ends back in 0. */
    public int state;
    /** 0 while alive; counts up from 1 once dead. */
    public int deadTimer;
    /** The last damage taken, shown as damageImage rising from damagePos. */
    public int damage;
    public Image damageImage;
    public int[] damagePos = new int[2];
    /** Current action, the index into sprites. */
    public int action;
    /** 1 when the current action is mirrored, else 0. */
    public int mirror;
    /** One animation strip per action. */
    public Effect[] sprites;
    public String[] dialogLines;
    private int dialogTotal;
    /** x, y, width and height of the body, relative to posX and posY. */
    private int[] collisionBox = new int[4];
    private static final int[] NO_BOX = new int[4];
    private int frame;
    /** A blow whose attack box is live until the first draw after a hit test has read it. */
    private boolean swing;
    private boolean swingRead;

    /**
     * Template record: UTF name, shorts maxHp, attack and defense, byte speed, shorts chaseRange,
     * attackReach and attackCooldown (ms), four bytes of collision box, a byte action count and
     * one Effect record per action, whose hit box is that action's attack box.
     */
    public final void readFrom(DataInputStream in) throws IOException {
        this.name = in.readUTF();
        this.maxHp = in.readShort();
        this.hp = this.maxHp;
        this.attack = in.readShort();
        this.defense = in.readShort();
        this.speed = in.readByte();
        this.chaseRange = in.readShort();
        this.attackReach = in.readShort();
        this.attackCooldown = in.readShort();
        for (int i = 0; i < 4; ++i) {
            this.collisionBox[i] = in.readByte();
        }
        this.sprites = new Effect[in.readByte()];
        for (int i = 0; i < this.sprites.length; ++i) {
            this.sprites[i] = new Effect();
            this.sprites[i].ofActor = true;
            this.sprites[i].readFrom(in);
        }
    }

    /**
     * Makes this actor a copy of template standing in cell (row, col), facing and standing as the
     * template faces. Skills are copied so that each actor counts its own turns.
     */
    public final void init(Actor template, int row, int col) {
        this.name = template.name;
        this.kind = template.kind;
        this.speed = template.speed;
        this.facing = template.facing;
        this.maxHp = template.maxHp;
        this.hp = template.maxHp;
        this.attack = template.attack;
        this.defense = template.defense;
        this.spriteSize = template.spriteSize;
        this.renderMode = template.renderMode;
        this.expReward = template.expReward;
        this.dropGold = template.dropGold;
        this.boss = template.boss;
        this.dropTable = template.dropTable;
        this.chaseRange = template.chaseRange;
        this.attackReach = template.attackReach;
        this.attackCooldown = template.attackCooldown;
        this.collisionBox = template.collisionBox;
        this.sprites = template.sprites;
        if (template.skills != null) {
            this.skills = new ActorSkill[template.skills.length];
            for (int i = 0; i < this.skills.length; ++i) {
                if (template.skills[i] == null) continue;
                this.skills[i] = new ActorSkill();
                this.skills[i].power = template.skills[i].power;
                this.skills[i].hitCount = template.skills[i].hitCount;
                this.skills[i].maxTurns = template.skills[i].maxTurns;
                this.skills[i].ranged = template.skills[i].ranged;
                this.skills[i].effectType = template.skills[i].effectType;
            }
        }
        this.posX = col << 4;
        this.posY = (row << 4) + 15;
        this.homeY = this.posY;
        this.restY = this.posY;
        switch (this.facing) {
            case -1: {
                this.setAnim(5, 0, 0);
                break;
            }
            case -3: {
                this.setAnim(4, 0, 0);
                break;
            }
            case -4: {
                this.setAnim(4, 1, 0);
                break;
            }
            default: {
                this.setAnim(3, 0, 0);
            }
        }
    }

    /**
     * Picks action, mirror (1 mirrored) and frame; -1 keeps a value. The frame restarts only when
     * the action or mirror changes or the current action has played out, so a walk keeps
     * animating while its steps ask for it again.
     */
    public final void setAnim(int action, int mirror, int frame) {
        boolean restart = action >= 0 && action != this.action || mirror >= 0 && mirror != this.mirror || this.playedOut();
        if (action >= 0) {
            this.action = action;
        }
        if (mirror >= 0) {
            this.mirror = mirror;
        }
        if (frame >= 0 && restart) {
            this.frame = frame;
            this.swing = this.sprites != null && this.sprites[this.action].getHitBox()[2] > 0;
            this.swingRead = false;
        }
    }

    /** Sets mirror and frame of the current action. */
    public final void setFrame(int mirror, int frame) {
        this.mirror = mirror;
        this.frame = frame;
    }

    private boolean playedOut() {
        return this.sprites != null && this.action >= 6 && this.frame >= this.sprites[this.action].frameCount - 1;
    }

    /**
     * Draws the current frame for the camera at (cameraX, cameraY), then moves to the next one. A
     * blow holds its first frame until a hit test has seen it.
     */
    public final void draw(Graphics g, int cameraX, int cameraY) {
        Effect strip = this.sprites[this.action];
        strip.draw(g, this.posX + 8 - cameraX, this.posY + 1 - cameraY, this.frame, this.mirror == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
        if (this.swing) {
            if (!this.swingRead) {
                return;
            }
            this.swing = false;
        }
        if (this.frame < strip.frameCount - 1) {
            ++this.frame;
        } else if (this.action < 6) {
            this.frame = 0;
        } else if (this.state == 2 || this.state == 3) {
            this.state = 0;
        }
    }

    /**
     * Moves speed pixels in direction (-1 up, -2 down, -3 left, -4 right). sign 1 is a step forward,
     * which also turns the actor that way; -1 backs it out of a collision, keeping its facing.
     */
    public final void step(int direction, int sign, int index) {
        switch (direction) {
            case -1: {
                this.posY -= this.speed;
                break;
            }
            case -2: {
                this.posY += this.speed;
                break;
            }
            case -3: {
                this.posX -= this.speed;
                break;
            }
            case -4: {
                this.posX += this.speed;
                break;
            }
            default: {
                return;
            }
        }
        if (sign > 0) {
            this.facing = direction;
        }
    }

    public final int[] getCollisionBox() {
        return this.collisionBox;
    }

    /**
     * The current action's attack box while its blow is live, so that one blow hits once in the
     * first hit test after it starts. Actions without one, and blows already drawn, give an empty
     * box.
     */
    public final int[] getAttackBox() {
        if (!this.swing) {
            return NO_BOX;
        }
        this.swingRead = true;
        return this.sprites[this.action].getHitBox();
    }

    public final void setDialogCount(byte count) {
        this.dialogLines = new String[count];
        this.dialogTotal = 0;
    }

    public final void addDialog(String line) {
        this.dialogLines[this.dialogTotal++] = line;
    }

    /** Line i of the dialogue, or null past the last. */
    public final String getDialog(int i) {
        if (this.dialogLines == null || i >= this.dialogTotal) {
            return null;
        }
        return this.dialogLines[i];
    }

    public final int dialogCount() {
        return this.dialogTotal;
    }
}
