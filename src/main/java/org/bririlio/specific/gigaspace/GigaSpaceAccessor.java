/*
 * Builds, by reflection, the column access description for a class whose getters carry GigaSpaces
 * annotations. The constructor loads the GigaSpaces annotation and enum types by name and scans
 * the class's getters and setters into name-keyed get/set pairs. It then walks the getters to give
 * each an index type and to pick out the single primary key, the optional thread id and the
 * optional routing (partition id) pair. All state is fixed by the constructor and the accessor
 * methods only return it; a class that breaks these rules makes construction throw
 * IllegalArgumentException.
 */
package org.bririlio.specific.gigaspace;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bririlio.annotation.IndexType;
import org.bririlio.annotation.SpaceRecord;
import org.bririlio.annotation.ThreadId;
import org.bririlio.specific.MethodBasedGetter;
import org.bririlio.specific.MethodBasedSetter;
import org.bririlio.specific.MethodUtils;
import org.bririlio.table.column.Accessor;
import org.bririlio.table.column.GetSetPair;

public class GigaSpaceAccessor<T> implements Accessor<T> {

	/**
	 * Held as names and resolved with Class.forName in the constructor, so the GigaSpaces types
	 * are needed only at run time; if one is absent, construction throws IllegalArgumentException.
	 */
	private final static String SPACE_ID_ANNOTATION = "com.gigaspaces.annotation.pojo.SpaceId";
	
	private final static String SPACE_PROPERTY_ANNOTATION = "com.gigaspaces.annotation.pojo.SpaceProperty";
	
	private final static String SPACE_INDEX_ANNOTATION = "com.gigaspaces.annotation.pojo.SpaceIndex";
	
	private final static String INDEX_TYPE_ENUM = "com.gigaspaces.metadata.index.SpaceIndexType";
	
	private final static String SPACE_ROUTING_ANNOTATION = "com.gigaspaces.annotation.pojo.SpaceRouting";
	
	
	/**
	 * Pair of the getter carrying SpaceId; the constructor guarantees it is set.
	 */
	private GetSetPair<T> primaryKeyGetter;
	
	private GetSetPair<T> threadIdGetter;
	
	/**
	 * Pair of the SpaceRouting getter, or null when there is none; its getter must return Integer.
	 */
	private GetSetPair<T> partitionIdGetter;
	
	private List<GetSetPair<T>> getSetPairs;
	
	/**
	 * Lookup by pair name, used by getGetSetPair and to map each scanned getter back to its pair.
	 */
	private Map<String, GetSetPair<T>> getSetPairsByName = new HashMap<String, GetSetPair<T>>();
	
	
	private Class<T> targetClass;
	
	/**
	 * Both flags come from a SpaceRecord annotation on the class and stay false without it.
	 */
	private boolean localRecord;
	
	private boolean updatableRecord;
	
	public GigaSpaceAccessor(Class<T> targetClass) {
		this.targetClass = targetClass;
		Class<?> partitionIdType = null;
		
		Class<? extends Annotation> spaceIdAnnotation = loadAnnotation(SPACE_ID_ANNOTATION);
		Class<? extends Annotation> spacePropertyAnnotation = loadAnnotation(SPACE_PROPERTY_ANNOTATION);
		Class<? extends Annotation> spaceIndexAnnotation = loadAnnotation(SPACE_INDEX_ANNOTATION);
		Class<? extends Enum<?>> indexTypeEnum = loadEnum(INDEX_TYPE_ENUM);
		Class<? extends Annotation> spaceRoutingAnnotation = loadAnnotation(SPACE_ROUTING_ANNOTATION);
		
		
		// Supplies each getter's SpaceProperty nullValue while the getters are scanned.
		GigaSpaceNullValueExtractor extractor = new GigaSpaceNullValueExtractor(spacePropertyAnnotation);
		
		TreeMap<String, MethodBasedGetter<T>> getters = MethodUtils.scanGetters(targetClass, extractor);
		TreeMap<String, MethodBasedSetter<T>> setters = MethodUtils.scanSetters(targetClass);
		
		getSetPairs = MethodUtils.generateGetSetPairs(getters, setters);
		

		
		for(GetSetPair<T> pair : getSetPairs ) {
			getSetPairsByName.put(pair.getName(), pair);
		}
		
		// Only getters are walked. A getter whose index type resolves to null (SpaceIndex type
		// NONE) is skipped entirely, so it gets no index type and its SpaceId, ThreadId and
		// SpaceRouting marks are not checked.
		for(MethodBasedGetter<T> getter : getters.values()) {
			
			IndexType indexType = getIndexType(getter.getMethod(), spaceIndexAnnotation, indexTypeEnum);

			if(indexType==null) continue;

			getter.setIndexType(indexType);
			
			if(getter.getMethod().getAnnotation(spaceIdAnnotation)!=null) {
				// A second SpaceId getter aborts construction, as does a second ThreadId or
				// SpaceRouting getter below.
				if(primaryKeyGetter!=null) throw new IllegalArgumentException("Class "+targetClass+" multiple primary keys.");
				primaryKeyGetter = getSetPairsByName.get(getter.getName());
			}

			ThreadId threadId = getter.getMethod().getAnnotation(ThreadId.class);
			if(threadId!=null) {
				if(threadIdGetter!=null) throw new IllegalArgumentException("Class "+targetClass+" has multiple ThreadId.");
				threadIdGetter = getSetPairsByName.get(getter.getName());
			}

			if(spaceRoutingAnnotation!=null && getter.getMethod().getAnnotation(spaceRoutingAnnotation)!=null) {
				if(partitionIdGetter!=null) throw new IllegalArgumentException("Class "+targetClass+" has multiple SpaceRouting.");
				partitionIdGetter = getSetPairsByName.get(getter.getName());
				partitionIdType = getter.getReturnType();
			}
		}

		// The comparison is exact, so a routing getter returning primitive int fails here because
		// int.class is not Integer.class.
		if(partitionIdType!=null && !Integer.class.equals(partitionIdType)) {
			throw new IllegalArgumentException("PartitionId is not Integer");
		}
		
		// Checked after the loop, so a class with no SpaceId getter that has an index type is
		// rejected.
		if(primaryKeyGetter==null) {
			throw new IllegalArgumentException("No primary key defined.");
		}
		
		localRecord = false;
		updatableRecord = false;
		if(targetClass.isAnnotationPresent(SpaceRecord.class)) {
			SpaceRecord annotation = targetClass.getAnnotation(SpaceRecord.class);
			localRecord = annotation.local();
			updatableRecord = annotation.updatable();
		}

	}

	/**
	 * Maps a getter to an index type. Without a SpaceIndex annotation the return type decides: a
	 * String getter is Comparable and gets SORTED, while an Object getter gets HASHED.
	 */
	private IndexType getIndexType(Method method, Class<? extends Annotation> spaceIndexClass,
			Class<? extends Enum<?>> indexTypeClass) {
		
		Annotation spaceIndex = method.getAnnotation(spaceIndexClass);
		
		if(spaceIndex==null) {
			if( Comparable.class.isAssignableFrom(method.getReturnType())) {
				return IndexType.SORTED;
			} else {
				return IndexType.HASHED;
			}
		}
		
		// Scans the annotation type's public methods for the one named type, checks that it
		// returns the SpaceIndexType enum, and reads the value by invoking it on the annotation
		// instance.
		for( Method m : spaceIndexClass.getMethods() ) {
			if(m.getName().equals("type")) {
				if(!indexTypeClass.equals(m.getReturnType())) {
					throw new IllegalArgumentException("Expected SpaceIndex type to return IndexType.");
				}
			} else {
				continue;
			}

			Enum<?> ret = null;
			try {
				ret = (Enum<?>)m.invoke(spaceIndex);
			} catch(Exception ex) {
				throw new IllegalArgumentException("SpaceIndex.type getter does not work.", ex);
			}
			// Mapped by constant name: NONE gives null, BASIC gives HASHED, EXTENDED gives SORTED,
			// and any other constant throws.
			String name = ret.name();
			if(name.equals("NONE")) {
				return null;
			} else if(name.equals("BASIC")) {
				return IndexType.HASHED;
			} else if(name.equals("EXTENDED")) {
				return IndexType.SORTED;
			} else {
				throw new IllegalArgumentException("Unhandled SpaceIndex "+ret.name());
			}
			
		}
		
		// Reached only when the annotation type has no method named type.
		throw new IllegalArgumentException("No SpaceIndex.type defined.");
		
	}

	@Override
	public GetSetPair<T> getPrimaryKeyGetSetPair() {
		return primaryKeyGetter;
	}

	@Override
	public GetSetPair<T> getThreadIdGetSetPair() {
		return threadIdGetter;
	}

	@Override
	public GetSetPair<T> getPartitionIdGetSetPair() {
		return partitionIdGetter;
	}
	
	
	/**
	 * Resolves a class by name through Class.forName; a missing class becomes an
	 * IllegalArgumentException that names it.
	 */
	private static Class<? extends Annotation> loadAnnotation(String name) {
		try {
			Class<?> ret = Class.forName(name);
			return (Class<? extends Annotation>)ret;
		} catch(ClassNotFoundException ex) {
			throw new IllegalArgumentException("Can not find annotation "+name);
		} catch(ClassCastException ex) {
			throw new IllegalArgumentException("Annotation expected " + name);
		}
	}
	
	/**
	 * Same lookup as loadAnnotation, used for the index type enum.
	 */
	private static Class<? extends Enum<?>> loadEnum(String name) {
		try {
			Class<?> ret = Class.forName(name);
			return (Class<? extends Enum<?>>)ret;
		} catch(ClassNotFoundException ex) {
			throw new IllegalArgumentException("Can not find annotation "+name);
		} catch(ClassCastException ex) {
			throw new IllegalArgumentException("Annotation expected " + name);
		}
	}

	@Override
	public List<GetSetPair<T>> getGetSetPairs() {
		return getSetPairs;
	}

	@Override
	public GetSetPair<T> getGetSetPair(String name) {
		return getSetPairsByName.get(name);
	}

	@Override
	public Class<T> getTargetClass() {
		return targetClass;
	}
	
	@Override
	public T getBlankObject() {
		return MethodUtils.getBlank(targetClass);
	}

	
	@Override
	public boolean isLocalRecord() {
		return localRecord;
	}

	@Override
	public boolean isUpdatableRecord() {
		return updatableRecord;
	}

	

}
