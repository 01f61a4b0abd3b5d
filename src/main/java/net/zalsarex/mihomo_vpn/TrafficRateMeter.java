/*
 * Turns cumulative upload and download byte counters into rates by comparing each sample with the
 * one before it.
 */
package net.zalsarex.mihomo_vpn;

import unnamed.ValuePair;

public final class TrafficRateMeter {
    private long generation = -1;
    private long time;
    private long up;
    private long down;

    /**
     * A rate is computed only for the same generation, a later time and counters that have not
     * gone down; otherwise it is (0, 0), as on the first call. Up 1000 to 3000 over 500 time units
     * gives 2000*1000/500 = 4000 per 1000 units. The stored sample is always replaced.
     */
    public ValuePair sample(long generation, long time, long up, long down) {
        long time2 = time - this.time;
        ValuePair rate;
        if (generation == this.generation && time2 > 0L && up >= this.up && down >= this.down) {
            double d = time2;
            rate = new ValuePair(
                    (long) ((up - this.up) * 1000.0 / d),
                    (long) ((down - this.down) * 1000.0 / d)
            );
        } else {
            rate = new ValuePair(0L, 0L);
        }
        this.generation = generation;
        this.time = time;
        this.up = up;
        this.down = down;
        return rate;
    }
}
