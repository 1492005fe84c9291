package apps.bkgonline;

/**
 * Record read from a fixed binary layout; getType reports a constant tag for it.
 */
public final class AtomRecord implements SignalValue {
    public final int trackId;
    public final int duration;
    public final int timescale;
    public final int sampleCount;
    public final int chunkOffset;

    /**
     * Reads in a fixed order; each skipBytes jumps over unread bytes, so the sequence must match
     * the layout exactly.
     */
    public static AtomRecord parse(SignalBundle atom) {
        int trackId = atom.readInt();
        atom.skipBytes(12);
        int codecPrivate = atom.readInt();
        int width = atom.readInt();
        int height = atom.readInt();
        atom.skipBytes(4);
        int samplerate = atom.readInt();
        int channelCount = atom.readInt();
        atom.skipBytes(8);
        return new AtomRecord(trackId, codecPrivate, width, height, samplerate, channelCount);
    }

    /**
     * The codec argument is accepted but not stored.
     */
    public AtomRecord(int trackId, int codec, int duration, int timescale, int sampleCount, int chunkOffset) {
        this.trackId = trackId;
        this.duration = duration;
        this.timescale = timescale;
        this.sampleCount = sampleCount;
        this.chunkOffset = chunkOffset;
    }

    @Override
    public final int getType() {
        // Fixed type identifier of this record.
        return 1752331379;
    }
}
