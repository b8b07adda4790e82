/*
 * A Kotlin property reference whose get returns the Java class of a ScanRecord. LegacyScanner
 * passes INSTANCE as the receiver of Method.invoke when calling the static parseFromBytes, where
 * reflection ignores the receiver.
 */
package com.selrodor.cuetv.broadcast.receiver.ble.scanner;

import android.bluetooth.le.ScanRecord;

import kotlin.jvm.internal.PropertyReference1;
import kotlin.jvm.internal.Reflection;

/**
 * Property reference to javaClass, used as the receiver when invoking parseFromBytes
 */
final class JavaClassReference extends PropertyReference1 {
    public static final kotlin.reflect.KProperty1 INSTANCE = new JavaClassReference();

    JavaClassReference() {
    }

    @Override
    public String getName() {
        return "javaClass";
    }

    @Override
    public kotlin.reflect.KDeclarationContainer getOwner() {
        return Reflection.getOrCreateKotlinPackage(kotlin.jvm.JvmClassMappingKt.class, "receiver_release");
    }

    @Override
    public Object get(Object obj) {
        // The cast throws ClassCastException if obj is not a ScanRecord.
        return kotlin.jvm.JvmClassMappingKt.getJavaClass((ScanRecord) obj);
    }

    @Override
    public String getSignature() {
        return "getJavaClass(Ljava/lang/Object;)Ljava/lang/Class;";
    }
}
