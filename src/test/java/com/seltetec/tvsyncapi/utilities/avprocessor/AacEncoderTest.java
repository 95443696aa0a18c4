/*
 * Checks AacEncoder.create as a javassist method builder. It adds a public static int method named
 * twice to a fresh generated class, loads that class through a javassist Loader and calls the
 * method by reflection, then checks that a body naming an undefined variable throws
 * CannotCompileException. It also checks RpcRequest's isStatic, isAbstract and isInterface against
 * java.lang.reflect.Modifier bits.
 */
package com.seltetec.tvsyncapi.utilities.avprocessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.seltetec.tvsyncapi.utilities.rpc.RpcRequest;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.Loader;

import org.junit.Test;

/** Job 9: AacEncoder.create builds a method with javassist; RpcRequest's modifier checks. */
public class AacEncoderTest {

    @Test
    public void createBuildsAMethodWithItsModifiersThatRuns() throws Exception {
        // ClassPool(true) appends the system class path, so java.io.IOException can be resolved.
        ClassPool pool = new ClassPool(true);
        CtClass declaring = pool.makeClass("generated.Doubler");
        CtClass[] exceptions = {pool.get("java.io.IOException")};
        declaring.addMethod(AacEncoder.create(Modifier.PUBLIC | Modifier.STATIC, CtClass.intType, "twice",
                new CtClass[] {CtClass.intType}, exceptions, "{ return $1 * 2; }", declaring));
        // The javassist Loader defines the class from the pool in its own class loader, so
        // generated.Doubler is loaded there and not by the test's class loader.
        Class<?> doubler = new Loader(pool).loadClass("generated.Doubler");
        Method twice = doubler.getMethod("twice", int.class);
        // twice(21) runs the body $1 * 2, where $1 is the first parameter, and gives 42.
        assertEquals(42, twice.invoke(null, 21));
        assertEquals(java.io.IOException.class, twice.getExceptionTypes()[0]);
        assertTrue(Modifier.isPublic(twice.getModifiers()));
        assertTrue(Modifier.isStatic(twice.getModifiers()));

        assertThrows(CannotCompileException.class, () -> AacEncoder.create(0, CtClass.intType, "broken",
                new CtClass[0], new CtClass[0], "{ return undefinedName; }", pool.makeClass("generated.Broken")));
    }

    @Test
    public void modifierChecksFollowReflectBits() {
        // The checks test single bits, so a mask holding STATIC and ABSTRACT passes both checks
        // but not isInterface.
        int flags = Modifier.STATIC | Modifier.ABSTRACT;
        assertTrue(RpcRequest.isStatic(flags));
        assertTrue(RpcRequest.isAbstract(flags));
        assertFalse(RpcRequest.isInterface(flags));
        assertTrue(RpcRequest.isInterface(Modifier.INTERFACE));
    }
}
