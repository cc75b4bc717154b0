package flowcontrol;

public final class WindowCounter {

    /** Stream identifier. */
    private final int streamId;

    /** Running total of counted bytes. */
    private long total;

    /** Running total of acknowledged bytes. */
    private long acknowledged;

    /**
     * Constructs a new instance of WindowCounter for the specified stream
     *
     * @param streamId stream identifier
     */
    public WindowCounter(int streamId) {
        this.streamId = streamId;
    }

    /** Calls add, using zero for each amount whose bit is set in mask (1: first, 2: second). */
	public static void addDefault(WindowCounter windowCounter, long addedTotal, long addedAcknowledged, int mask, Object ignored) {
		// A set bit overrides its argument with zero, so mask 3 calls add(0, 0) and leaves both
		// totals unchanged; the last parameter is never read.
		windowCounter.add((mask & 1) != 0 ? 0L : addedTotal, (mask & 2) != 0 ? 0L : addedAcknowledged);
    }

	public final synchronized long unacknowledged() {
        // Never negative, because add rejects any call that would leave acknowledged above total;
        // for example total 100 and acknowledged 40 gives 60.
        return total - acknowledged;
    }

    /**
     * @param addedTotal amount added to the total
     * @param addedAcknowledged amount added to the acknowledged total
     */
    public final synchronized void add(long addedTotal, long addedAcknowledged) {
        // Both amounts are checked before either field changes, so a negative argument leaves the
        // counter untouched.
        if (addedTotal < 0) {
            throw new IllegalStateException("Check failed.");
        }
        if (addedAcknowledged < 0) {
            throw new IllegalStateException("Check failed.");
        }
        // the acknowledged amount may never exceed the total; checked before the fields change,
        // so a failing call leaves the counter untouched
        if (acknowledged + addedAcknowledged > total + addedTotal) {
            throw new IllegalStateException("Check failed.");
        }
        total += addedTotal;
        acknowledged += addedAcknowledged;
    }

    @Override
    public String toString() {
        return "WindowCounter(" +
                "streamId=" + streamId +
                ", total=" + total +
                ", acknowledged=" + acknowledged +
                ", unacknowledged=" + unacknowledged() +
                ')';
    }

}
