/*
 * Converts between literal text and Java values for the SQL query layer: it parses dates in three
 * fixed UTC formats, adds and strips single-quote string quoting, and turns a literal into an
 * object of a given column class. Each date pattern has its own per-thread SimpleDateFormat,
 * because those formatters hold mutable state. parseDate picks a formatter by the value's length,
 * and createColumnObject relies on parseDate for date columns and checks other results against the
 * expected literal type.
 */
package org.bririlio.table.query.sql;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.bririlio.util.PojoUtil;
import org.bririlio.util.UniqueId;

public class Util {
	public static final String FORMAT_DATE="yyyy-MM-dd";
	public static final String FORMAT_DATE_TIME="yyyy-MM-dd HH:mm:ss";
	public static final String FORMAT_DATE_TIME_MS="yyyy-MM-dd HH:mm:ss.SSS";

	/**
	 * Each thread gets its own formatter per pattern, made on first get() and set to UTC, so
	 * parsed instants do not depend on the JVM's default time zone.
	 */
	private static ThreadLocal<SimpleDateFormat> dateFormatterCacheDate =
		new ThreadLocal<SimpleDateFormat>() {
			@Override
			public SimpleDateFormat initialValue() {
				SimpleDateFormat ret=new SimpleDateFormat(FORMAT_DATE);
				ret.setTimeZone(TimeZone.getTimeZone("UTC"));
				return ret;
			}
	};

	private static ThreadLocal<SimpleDateFormat> dateFormatterCacheDateTime =
		new ThreadLocal<SimpleDateFormat>() {
			@Override
			public SimpleDateFormat initialValue() {
				SimpleDateFormat ret=new SimpleDateFormat(FORMAT_DATE_TIME);
				ret.setTimeZone(TimeZone.getTimeZone("UTC"));
				return ret;
			}
	};

	private static ThreadLocal<SimpleDateFormat> dateFormatterCacheDateTimeMs =
		new ThreadLocal<SimpleDateFormat>() {
			@Override
			public SimpleDateFormat initialValue() {
				SimpleDateFormat ret=new SimpleDateFormat(FORMAT_DATE_TIME_MS);
				ret.setTimeZone(TimeZone.getTimeZone("UTC"));
				return ret;
			}
	};

	/**
	 * Parses the value as a UTC date, choosing the format by the length of the value.
	 */
	public static Date parseDate(String value) {
		try{
			// Each pattern is as long as the text it formats (23, 19 and 10 characters), so the
			// length alone selects the formatter, and any other length is rejected without
			// parsing.
			if(value.length()==FORMAT_DATE_TIME_MS.length()){
				return dateFormatterCacheDateTimeMs.get().parse(value);
			}
			if(value.length()==FORMAT_DATE_TIME.length()){
				return dateFormatterCacheDateTime.get().parse(value);
			}
			if(value.length()==FORMAT_DATE.length()){
				return dateFormatterCacheDate.get().parse(value);
			}
			throw new IllegalArgumentException("Can Not Guess Date Format");
		}catch(ParseException e){
			throw new IllegalArgumentException("Bad Date Format",e);
		}

	}
	public static String unquote(String quotedString) {

		// An empty argument makes charAt throw StringIndexOutOfBoundsException, and a
		// one-character argument counts as matching quotes and yields an empty string.
		char begin=quotedString.charAt(0);
		char end=quotedString.charAt(quotedString.length()-1);
		if(begin!=end){
			throw new IllegalArgumentException("Malformed String");
		}
		StringBuffer ret=new StringBuffer(quotedString.length());
		// Inside the quotes, a backslash before the quote mark or before a backslash gives that
		// one character, and a doubled quote gives a single one, so 'it''s' and 'it\'s' both
		// unquote to it's.
		for(int i=1;i<quotedString.length()-1;i++){
			if(quotedString.charAt(i)=='\\'&& (
					quotedString.charAt(i+1)==begin || quotedString.charAt(i+1)=='\\')
					){
				ret.append((quotedString.charAt(i+1)));
				i++; // Skip 2 Characters
				// Reached when the escaped character was the closing quote itself, as in 'ab\',
				// whose backslash would consume the terminator; such input is rejected.
				if(i>=quotedString.length()-1){
					throw new IllegalArgumentException("Malformed String Too Short for '\\'");
				}
			}else if(quotedString.charAt(i)==begin&&(quotedString.charAt(i+1))==begin){
				// '' for SQL Style
				ret.append(begin);
				i++; // Skip 2 Characters
				// Reached when the second quote of a pair is the closing quote, as in 'ab'', which
				// leaves the string unterminated.
				if(i>=quotedString.length()-1){
					throw new IllegalArgumentException("Malformed String Too Short");
				}
			}else {
				ret.append(quotedString.charAt(i));
			}
		}


		return ret.toString();


	}

	/**
	 * Always wraps the text in single quotes and escapes with a backslash rather than doubling, so
	 * unquote reverses it: it's becomes 'it\'s'.
	 */
	public static String quote(String bareString) {
		StringBuffer ret=new StringBuffer(bareString.length());
		ret.append("'");
		for(int i=0;i<bareString.length();i++){
			char at=bareString.charAt(i);
			if(at=='\\'){
				ret.append("\\\\");

			}else if(at=='\''){
				ret.append("\\'");
			}else {
				ret.append(at);
			}
		}
		ret.append("'");
		return ret.toString();
	}

	/**
	 * For date columns, the class needs a public constructor taking a long; a reflective failure
	 * there is rethrown as IllegalArgumentException.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T createColumnObject(String value,Class<T> columnClass,LiteralValueType columnType) {
		T columnObject;
		// Dates go through parseDate to get the fixed UTC formats, then become the column's own
		// class (Timestamp, java.sql.Date, ...) through its long constructor; every other type is
		// built by PojoUtil, and a null result is rejected.
		if(Date.class.isAssignableFrom(columnClass)){
			try{
				columnObject=columnClass.getConstructor(long.class).newInstance(parseDate(value).getTime());
			}catch(ReflectiveOperationException e){
				throw new IllegalArgumentException("Can not create class from Date "+columnClass,e);
			}
		}else{
			columnObject=PojoUtil.createObjectFromString(value, columnClass);
			if(columnObject==null){
				throw new IllegalArgumentException("Can not create class from String "+columnClass);
			}

			// The literal's type is checked against the converted object: a BOOLEAN literal must
			// give a Boolean, and a NUMBER literal is refused if it gives a String or UniqueId;
			// other combinations pass.
			if(columnType==LiteralValueType.BOOLEAN && !(columnObject instanceof Boolean)){
				throw new IllegalArgumentException("Boolean Type Expected");
			}
			if(columnType==LiteralValueType.NUMBER && (columnObject instanceof String)){
				throw new IllegalArgumentException("Numeric Type Expected");
			}
			if(columnType==LiteralValueType.NUMBER && (columnObject instanceof UniqueId)){
				throw new IllegalArgumentException("Numeric Type Expected");
			}

		}
		return columnObject;
	}
}
