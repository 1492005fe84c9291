// Stand-in for ExoPlayer's package-private AviChunk: a chunk of an AVI file, known by its FourCC type.
package apps.bkgonline;

public interface SignalValue {
    int getType();
}
