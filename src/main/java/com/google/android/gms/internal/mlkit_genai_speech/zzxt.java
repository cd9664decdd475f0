/*
 * Holds five values, copied once from a zzxr builder through its static accessors, and exposes
 * each through a getter tagged with a distinct zzka number (1, 2, 150, 151, 152). All fields are
 * final, so an instance never changes after construction.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzxt {
    private final zzacv zza;
    private final zzxq zzb;
    private final zzacg zzc;
    private final zzack zzd;
    private final zzacd zze;

    public zzxt(zzxr builder, zzxs marker) {
        this.zza = zzxr.zzk(builder);
        this.zzb = zzxr.zza(builder);
        this.zzc = zzxr.zzi(builder);
        this.zzd = zzxr.zzj(builder);
        this.zze = zzxr.zzh(builder);
    }

    @zzka(zza = 2)
    public final zzxq zza() {
        return this.zzb;
    }

    @zzka(zza = 152)
    public final zzacd zzb() {
        return this.zze;
    }

    @zzka(zza = 150)
    public final zzacg zzc() {
        return this.zzc;
    }

    @zzka(zza = 151)
    public final zzack zzd() {
        return this.zzd;
    }

    @zzka(zza = 1)
    public final zzacv zze() {
        return this.zza;
    }
}
