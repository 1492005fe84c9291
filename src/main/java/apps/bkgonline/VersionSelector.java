/*
 * Selects which dynamite module version to load: the remote one whenever zzb reports a nonzero
 * version, otherwise the local one from zza.
 */
package apps.bkgonline;

import android.content.Context;

import com.google.android.gms.dynamite.DynamiteModule;

/**
 * Version policy that prefers the remote module and falls back to the local one.
 */
public final class VersionSelector implements DynamiteModule.VersionPolicy {
    @Override
    public final DynamiteModule.VersionPolicy.SelectionResult selectModule(Context context, String moduleId,
            DynamiteModule.VersionPolicy.IVersions versions) throws DynamiteModule.LoadingException {
        DynamiteModule.VersionPolicy.SelectionResult result = new DynamiteModule.VersionPolicy.SelectionResult();
        result.remoteVersion = versions.zzb(context, moduleId, true);
        if (result.remoteVersion != 0) {
            // Selection 1 takes the remote module, and the local version is not queried.
            result.selection = 1;
        } else {
            result.localVersion = versions.zza(context, moduleId);
            if (result.localVersion != 0) {
                // With both versions 0, selection is left at its initial value.
                result.selection = -1;
            }
        }
        return result;
    }
}
