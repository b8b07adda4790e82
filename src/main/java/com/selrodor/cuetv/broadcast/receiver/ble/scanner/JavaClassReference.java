package com.selrodor.cuetv.broadcast.receiver.ble.scanner;

import android.bluetooth.le.ScanRecord;

import kotlin.u.c.l;
import kotlin.u.c.p;

/**
 * Property reference to javaClass, used as the receiver when invoking parseFromBytes
 */
final class JavaClassReference extends l {
    /**
     * LegacyScanner passes this instance as the receiver of its reflective parseFromBytes call.
     */
    public static final kotlin.x.d_2 INSTANCE = new JavaClassReference();

    JavaClassReference() {
    }

    @Override
    public String f() {
        return "javaClass";
    }

    @Override
    public kotlin.x.c_2 g() {
        return p.c(kotlin.u.a.class, "receiver_release");
    }

    @Override
    public Object get(Object obj) {
        // Any object other than a ScanRecord makes this cast throw ClassCastException.
        return kotlin.u.a.a((ScanRecord) obj);
    }

    @Override
    public String j() {
        return "getJavaClass(Ljava/lang/Object;)Ljava/lang/Class;";
    }
}
