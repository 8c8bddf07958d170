package com.google.android.gms.internal.auth;

import sun.misc.Unsafe;

/**
 * Floats and doubles are read and written as raw int or long bit patterns through the inherited
 * Unsafe. Boolean access picks a zzhj routine by the zzhj.zza flag.
 */
final class zzhh extends zzhi {
    zzhh(Unsafe unsafe) {
        super(unsafe);
    }

    @Override
    public final double zza(Object obj, long j) {
        return Double.longBitsToDouble(zza.getLong(obj, j));
    }

    @Override
    public final float zzb(Object obj, long j) {
        return Float.intBitsToFloat(zza.getInt(obj, j));
    }

    @Override
    public final void zzc(Object obj, long j, boolean z) {
        if (zzhj.zza) {
            zzhj.zzp(obj, j, z);
        } else {
            zzhj.zzs(obj, j, z);
        }
    }

    @Override
    public final void zzd(Object obj, long j, double d) {
        // doubleToLongBits turns every NaN into one canonical pattern, so NaN payload bits do not
        // survive a round trip.
        zza.putLong(obj, j, Double.doubleToLongBits(d));
    }

    @Override
    public final void zze(Object obj, long j, float f) {
        zza.putInt(obj, j, Float.floatToIntBits(f));
    }

    @Override
    public final boolean zzf(Object obj, long j) {
        return zzhj.zza ? zzhj.zzq(obj, j) : zzhj.zzr(obj, j);
    }
}
