/**
 * A skill of an actor. power is the damage of each hit, hitCount the hits of one use and maxTurns
 * the plain attacks between two uses (turnsLeft counts them down). A ranged skill shows the hero
 * aura in its effectType. active marks the attack in progress; ready is set when it lands and
 * cooldown then counts the loops of its damage over time.
 */
public final class ActorSkill {
    public int power;
    public int hitCount;
    public int maxTurns;
    public int turnsLeft;
    public boolean ranged;
    public int effectType;
    public boolean active;
    public boolean ready;
    public int cooldown;
}
