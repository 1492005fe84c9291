/*
 * Decodes a fixed-size little-endian record from a ParsableByteArray into an immutable SignalValue
 * holding five ints, whose getType returns a constant.
 */
package apps.bkgonline;

import com.google.android.exoplayer2.util.ParsableByteArray;

public final class AtomRecord implements SignalValue {
    public final int trackId;
    public final int duration;
    public final int timescale;
    public final int sampleCount;
    public final int chunkOffset;

    /**
     * Consumes exactly 48 bytes from the current position: an id, 12 skipped bytes, three ints, 4
     * skipped, two ints and 8 skipped. The ints go to the constructor in read order, so the array
     * must be positioned at the record's start.
     */
    public static AtomRecord parse(ParsableByteArray atom) {
        int trackId = atom.readLittleEndianInt();
        atom.skipBytes(12);
        int codecPrivate = atom.readLittleEndianInt();
        int width = atom.readLittleEndianInt();
        int height = atom.readLittleEndianInt();
        atom.skipBytes(4);
        int samplerate = atom.readLittleEndianInt();
        int channelCount = atom.readLittleEndianInt();
        atom.skipBytes(8);
        return new AtomRecord(trackId, codecPrivate, width, height, samplerate, channelCount);
    }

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
