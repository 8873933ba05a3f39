/*
 * A plain holder filled by its constructor. getRank decides whether and where a mission shows in
 * the list, and getColor is derived from that rank, so a new progress code needs both updated. The
 * fields are public, so the rank follows any later change to progress.
 */
package app.mission;

/**
 * One quest as the mission lists show it: a copy of a QuestTask's title, description, kind and
 * progress (0 not taken, 1 or 2 under way, 99 done and waiting for its reward, 100 finished).
 */
public final class Mission {
    public short id;
    /** 0 main, 1 side, the task's category. */
    public byte type;
    public short progress;
    public String title;
    public String description;

    public Mission(short id, byte type, short progress, String title, String description) {
        this.id = id;
        this.type = type;
        this.progress = progress;
        this.title = title;
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The list rank: 1 under way, 2 waiting for the reward, 3 finished, and 0 for a mission the
     * list leaves out. It is nonzero exactly for the progress values MissionTable.refreshCounts
     * counts (2 only for main missions), so the list sized from those counts holds them all.
     */
    public int getRank() {
        switch (progress) {
            case 1:
                return 1;
            case 2:
                // A side mission (type 1) at progress 2 ranks 0 and is left out of the list.
                return type == 0 ? 1 : 0;
            case 99:
                return 2;
            case 100:
                return 3;
            default:
                return 0;
        }
    }

    /** Text colour: white under way, green waiting for the reward, grey finished. */
    public int getColor() {
        // Example: progress 99 gives rank 2 and green; progress 2 on a main mission gives rank 1
        // and white.
        switch (getRank()) {
            case 2:
                return 0x00FF00;
            case 3:
                return 0x808080;
            default:
                return 0xFFFFFF;
        }
    }

    /** The outline colour of the list cell. */
    public int getLayer() {
        return 0x333333;
    }
}
