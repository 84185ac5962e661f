package unnamed;

/**
 * One item of the depth-sorted draw list: kind 0 enemy, 1 shot, 2 prop, 3 player, 4 NPC.
 */
public final class RenderEntry {
    /**
     * Position in the list that kind names.
     */
    public int index;
    /**
     * The draw list is sorted on this.
     */
    public int depth;
    public int kind;
}
