/**
 * An item type from item.bin, or a stack of it in the inventory (count) or an equipped piece.
 * kind 1, 5 and 6 are equipment for slots 0, 1 and 2, kind 7 a potion (hpBonus and mpBonus are
 * what it restores), kind 8 a key item that is neither sold nor used up.
 */
public final class Item {
    public int itemId;
    public String name;
    public String description;
    public int count;
    public int kind;
    public int subKind;
    public int price;
    public int sellPrice;
    public int atkBonus;
    public int defBonus;
    public int hpBonus;
    public int mpBonus;
    public int spdBonus;
}
