// Stand-in for a Play-services auth internal (library internals no served version lets source call, see
// README): the raw-memory accessor that zzhg and zzhh implement, holding the Unsafe they use.
package com.google.android.gms.internal.auth;

import sun.misc.Unsafe;

abstract class zzhi {
    final Unsafe zza;

    zzhi(Unsafe unsafe) {
        zza = unsafe;
    }

    public abstract double zza(Object obj, long j);

    public abstract float zzb(Object obj, long j);

    public abstract void zzc(Object obj, long j, boolean z);

    public abstract void zzd(Object obj, long j, double d);

    public abstract void zze(Object obj, long j, float f);

    public abstract boolean zzf(Object obj, long j);
}
