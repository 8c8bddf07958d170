// Stand-in for a Play-services auth internal (library internals no served version lets source call, see
// README): the raw-memory accessor that zzhg and zzhh implement, holding the Unsafe they use.
package com.google.android.gms.internal.auth;

import sun.misc.Unsafe;

abstract class zzhi {
    final Unsafe zza;

    zzhi(Unsafe unsafe) {
        zza = unsafe;
    }

    public abstract double zza(Object obj, long offset);

    public abstract float zzb(Object obj, long offset);

    public abstract void zzc(Object obj, long offset, boolean value);

    public abstract void zzd(Object obj, long offset, double value);

    public abstract void zze(Object obj, long offset, float value);

    public abstract boolean zzf(Object obj, long offset);
}
