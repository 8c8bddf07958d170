// Stand-in for a Play-services auth internal (library internals no served version lets source call, see
// README): byte-wide boolean access through the aligned int that holds the byte. zza tells whether the
// machine is big-endian; zzp/zzq write/read in big-endian lane order, zzs/zzr in little-endian order.
package com.google.android.gms.internal.auth;

import java.lang.reflect.Field;
import java.nio.ByteOrder;

import sun.misc.Unsafe;

final class zzhj {
    static final boolean zza = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;
    private static final Unsafe UNSAFE = unsafe();

    private zzhj() {
    }

    private static Unsafe unsafe() {
        try {
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            return (Unsafe) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte get(Object obj, long j, int shift) {
        return (byte) (UNSAFE.getInt(obj, j & ~3L) >>> shift);
    }

    private static void put(Object obj, long j, int shift, byte value) {
        int word = UNSAFE.getInt(obj, j & ~3L);
        UNSAFE.putInt(obj, j & ~3L, (word & ~(0xff << shift)) | ((value & 0xff) << shift));
    }

    private static int bigEndianShift(long j) {
        return (3 - (int) (j & 3)) * 8;
    }

    private static int littleEndianShift(long j) {
        return (int) (j & 3) * 8;
    }

    static void zzp(Object obj, long j, boolean z) {
        put(obj, j, bigEndianShift(j), (byte) (z ? 1 : 0));
    }

    static boolean zzq(Object obj, long j) {
        return get(obj, j, bigEndianShift(j)) != 0;
    }

    static boolean zzr(Object obj, long j) {
        return get(obj, j, littleEndianShift(j)) != 0;
    }

    static void zzs(Object obj, long j, boolean z) {
        put(obj, j, littleEndianShift(j), (byte) (z ? 1 : 0));
    }
}
