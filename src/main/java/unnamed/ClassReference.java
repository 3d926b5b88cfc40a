/*
 * Wraps a java.lang.Class and gives it a display name, equality and a text form without Kotlin
 * reflection. simpleName picks the name by the kind of class. Anonymous classes get null, and
 * local classes lose an enclosing-member prefix. Arrays are named after a primitive component or
 * just Array, and other classes first try ConversationRefresher.simpleNameFor. equals and hashCode
 * both go through AppHelpers.boxedClass, so the two stay consistent.
 */
package unnamed;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.*;
import kotlin.text.StringsKt;

public final class ClassReference implements ClassWrapper {
	public final Class jClass;
	
	public ClassReference (Class jClass) {
		this.jClass = jClass;
	}

	@Override
	public final Class jClass() {
		return jClass;
	}

	public final String simpleName() {
		if (jClass.isAnonymousClass()) {
			return null;
		}

		if (jClass.isLocalClass()) {
			String simpleName = jClass.getSimpleName();
			Method enclosingMethod = jClass.getEnclosingMethod(); 
			if (enclosingMethod != null) {
				// substringAfter keeps the text after the first "method$" and returns the whole
				// name when that marker is absent; for a method run and simple name run$Item the
				// result is Item.
				return StringsKt.substringAfter(simpleName, enclosingMethod.getName() + "$", simpleName);
			}

			Constructor enclosingConstructor = jClass.getEnclosingConstructor();
			if (enclosingConstructor != null) {
				return StringsKt.substringAfter(simpleName, enclosingConstructor.getName() + "$", simpleName);
			}

			// With no enclosing method or constructor, everything up to and including the first
			// dollar sign is dropped, so A$B becomes B, and a name without one is kept as is.
			int indexOfDollar = simpleName.indexOf('$', 0);
			return indexOfDollar == -1 ? simpleName : simpleName.substring(indexOfDollar + 1, simpleName.length());
		}

		if (jClass.isArray()) {
			Class componentType = jClass.getComponentType();
			String name = null;
			if (componentType.isPrimitive()) {
				// Only primitive components are looked up; int[] passes "int", and a non-null
				// answer gets Array appended, while object arrays and unmatched primitives fall
				// back to plain Array.
				String primitiveName = ConversationRefresher.simpleNameFor(componentType.getName());
				if (primitiveName != null) {
					name = primitiveName.concat("Array");
				}
			}
			return name != null ? name : "Array";
		}

		// When the helper returns null, the JVM simple name is used instead.
		String name = ConversationRefresher.simpleNameFor(jClass.getName());
		return name == null ? jClass.getSimpleName() : name;
	}

	@Override
	public final boolean equals (Object o) {
		return o instanceof ClassReference && AppHelpers.boxedClass(this).equals(AppHelpers.boxedClass((ClassReference) o));
	}

	@Override
	public final int hashCode () {
		return AppHelpers.boxedClass(this).hashCode();
	}

	@Override
	public final String toString () {
		return jClass + " (Kotlin reflection is not available)";
	}

	static {
		List functionClasses = CollectionsKt.listOf(new Class[]{Function0.class, Function1.class, Function2.class, Function3.class,
				Function4.class, Function5.class, Function6.class, Function7.class, Function8.class, Function9.class,
				Function10.class, Function11.class, Function12.class, Function13.class, Function14.class, Function15.class,
				Function16.class, Function17.class, Function18.class, Function19.class, Function20.class, Function21.class,
				Function22.class});
		ArrayList indexedClasses = new ArrayList(functionClasses.size());
		Iterator iterator = functionClasses.iterator();
		// Pairs each FunctionN interface with its position, Function0 with 0 through Function22
		// with 22; the negative check catches the counter wrapping past Integer.MAX_VALUE.
		int index = 0;
		while (iterator.hasNext()) {
			Object item = iterator.next();
			int nextIndex = index + 1;
			if (index < 0) {
				throw new ArithmeticException("Index overflow has happened.");
			}
			Class functionClass = (Class) item;
			indexedClasses.add(new Pair(functionClass, Integer.valueOf(index)));
			index = nextIndex;
		}
		MapsKt.toMap(indexedClasses);
	}
}
