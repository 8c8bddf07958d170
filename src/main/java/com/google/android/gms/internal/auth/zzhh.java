/*
 * Accesses double, float and boolean fields at raw object offsets through the Unsafe instance
 * given to the superclass. A double is read and written as a long, and a float as an int,
 * converted through their IEEE 754 bit patterns. Boolean access goes to zzhj, using zzp and zzq
 * when zzhj.zza is set and zzs and zzr otherwise.
 */
package com.google.android.gms.internal.auth;

import sun.misc.Unsafe;

final class zzhh extends zzhi {
    zzhh(Unsafe unsafe) {
        super(unsafe);
    }

    @Override
    public final double zza(Object obj, long offset) {
        return Double.longBitsToDouble(zza.getLong(obj, offset));
    }

    @Override
    public final float zzb(Object obj, long offset) {
        return Float.intBitsToFloat(zza.getInt(obj, offset));
    }

    @Override
    public final void zzc(Object obj, long offset, boolean value) {
        if (zzhj.zza) {
            zzhj.zzp(obj, offset, value);
        } else {
            zzhj.zzs(obj, offset, value);
        }
    }

    @Override
    public final void zzd(Object obj, long offset, double value) {
        zza.putLong(obj, offset, Double.doubleToLongBits(value));
    }

    @Override
    public final void zze(Object obj, long offset, float value) {
        zza.putInt(obj, offset, Float.floatToIntBits(value));
    }

    @Override
    public final boolean zzf(Object obj, long offset) {
        return zzhj.zza ? zzhj.zzq(obj, offset) : zzhj.zzr(obj, offset);
    }
}
