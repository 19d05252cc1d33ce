/*
 * Reads the nullValue member of a getter's GigaSpaces SpaceProperty annotation, found by name
 * through reflection. The result is null when the getter lacks the annotation, when the annotation
 * type has no nullValue member, or when the value equals "".
 */
package org.bririlio.specific.gigaspace;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import org.bririlio.specific.NullValueExtractor;

public class GigaSpaceNullValueExtractor implements NullValueExtractor {

	Class<? extends Annotation> spacePropertyClass;

	public GigaSpaceNullValueExtractor(Class<? extends Annotation> spacePropertyClass) {
		this.spacePropertyClass = spacePropertyClass;
	}

	@Override
	public String getNullValue(Method getMethod) {
		Annotation spaceProperty = getMethod.getAnnotation(spacePropertyClass);
		if(spaceProperty==null) {
			return null;
		}

		// The member is matched by name and must return String, otherwise IllegalArgumentException
		// is thrown.
		for( Method m : spacePropertyClass.getMethods() ) {
			if(m.getName().equals("nullValue")) {
				if(!String.class.equals(m.getReturnType())) {
					throw new IllegalArgumentException("Expected SpaceProperty nullValue String return type.");
				}
			} else {
				continue;
			}

			Object ret = null;
			try {
				ret = m.invoke(spaceProperty);
			} catch(Exception ex) {
				throw new IllegalArgumentException("SpaceProperty.nullValue getter does not work.", ex);
			}
			String theRet = (String)ret;
			if("".equals(theRet)) {
				return null;
			} else {
				return theRet;
			}
		}
		return null;
	}

}
