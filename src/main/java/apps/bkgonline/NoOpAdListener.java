package apps.bkgonline;

import com.google.android.gms.ads.internal.client.zzcx;
import com.google.android.gms.ads.internal.client.zze;

import javax.annotation.Nullable;

/**
 * Bỏ qua mọi callback {@code zze}.
 */
public final class NoOpAdListener extends zzcx {

    /**
     * The callback passed in is not stored, so nothing ever reaches it.
     */
    public NoOpAdListener(AdEventSource callback) {}

    @Override
    public final void zze(@Nullable zze zze) {}
}
