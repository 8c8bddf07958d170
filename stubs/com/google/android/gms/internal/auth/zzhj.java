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

    private static byte get(Object obj, long offset, int shift) {
        return (byte) (UNSAFE.getInt(obj, offset & ~3L) >>> shift);
    }

    private static void put(Object obj, long offset, int shift, byte value) {
        int word = UNSAFE.getInt(obj, offset & ~3L);
        UNSAFE.putInt(obj, offset & ~3L, (word & ~(0xff << shift)) | ((value & 0xff) << shift));
    }

    private static int bigEndianShift(long offset) {
        return (3 - (int) (offset & 3)) * 8;
    }

    private static int littleEndianShift(long offset) {
        return (int) (offset & 3) * 8;
    }

    static void zzp(Object obj, long offset, boolean value) {
        put(obj, offset, bigEndianShift(offset), (byte) (value ? 1 : 0));
    }

    static boolean zzq(Object obj, long offset) {
        return get(obj, offset, bigEndianShift(offset)) != 0;
    }

    static boolean zzr(Object obj, long offset) {
        return get(obj, offset, littleEndianShift(offset)) != 0;
    }

    static void zzs(Object obj, long offset, boolean value) {
        put(obj, offset, littleEndianShift(offset), (byte) (value ? 1 : 0));
    }
}
