/*
 * Checks that zzhg and zzhh, both built on the same Unsafe instance, write and read back a
 * boolean, a float and a double. The fields are reached by offsets from objectFieldOffset. It also
 * checks that writing the boolean leaves the neighbouring byte fields as they were.
 */
package com.google.android.gms.internal.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import sun.misc.Unsafe;

public class UnsafeAccessTest {
    static final class Fields {
        /**
         * before and after hold the known values 7 and 9, which the test checks after the boolean
         * writes.
         */
        byte before = 7;
        boolean flag;
        byte after = 9;
        float single;
        double wide;
    }

    private static Unsafe unsafe() throws Exception {
        // theUnsafe is a private static field, so reflection with setAccessible is how the test
        // gets the instance.
        Field field = Unsafe.class.getDeclaredField("theUnsafe");
        field.setAccessible(true);
        return (Unsafe) field.get(null);
    }

    private static void roundTrip(zzhi access, Unsafe unsafe) throws Exception {
        Fields target = new Fields();
        long flag = unsafe.objectFieldOffset(Fields.class.getDeclaredField("flag"));
        long single = unsafe.objectFieldOffset(Fields.class.getDeclaredField("single"));
        long wide = unsafe.objectFieldOffset(Fields.class.getDeclaredField("wide"));

        // zzc writes and zzf reads the boolean, checked with both true and false.
        access.zzc(target, flag, true);
        assertTrue(target.flag);
        assertTrue(access.zzf(target, flag));
        access.zzc(target, flag, false);
        assertFalse(access.zzf(target, flag));
        // The bytes beside the boolean are left alone.
        assertEquals(7, target.before);
        assertEquals(9, target.after);

        // zze and zzb write and read the float, and zzd and zza the double; a delta of 0 demands
        // the exact value back.
        access.zze(target, single, -1.5f);
        assertEquals(-1.5f, target.single, 0f);
        assertEquals(-1.5f, access.zzb(target, single), 0f);
        access.zzd(target, wide, Math.PI);
        assertEquals(Math.PI, target.wide, 0d);
        assertEquals(Math.PI, access.zza(target, wide), 0d);
    }

    @Test
    public void zzhgAndZzhhRoundTripBooleansFloatsAndDoublesThroughFields() throws Exception {
        Unsafe unsafe = unsafe();
        roundTrip(new zzhg(unsafe), unsafe);
        roundTrip(new zzhh(unsafe), unsafe);
    }
}
