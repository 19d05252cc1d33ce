/*
 * Wraps a StringBuffer to build text from strings and other builders. The join methods put
 * separators only between non-empty pieces, and the prefix methods add their separator only when
 * text is already built and the new pieces are not all empty.
 */
package org.bririlio.table.query.sql;

import java.util.List;

public class StringBuilder {
	StringBuffer buffer=new StringBuffer();

	public StringBuilder(){}
	public StringBuilder append(String value){
		buffer.append(value);
		return this;
	}
	public StringBuilder append(StringBuilder in){
		buffer.append(in.buffer);
		return this;
	}

	public int length(){
		return buffer.length();
	}
	public String toString(){
		return buffer.toString();
	}
	/**
	 * Separators go only between the pieces of this call, never before text already in the buffer;
	 * an empty value gets none, so (",", "a", "", "b") appends "a,b".
	 */
	public void join(String separator,String... values){
		if(values.length==0)return;
		StringBuffer ret=new StringBuffer();
		for(int i=0;i<values.length;i++){
			if(ret.length()>0 && values[i].length()!=0){
				ret.append(separator);
			}
			ret.append(values[i]);
		}
		buffer.append(ret);

	}
	public void join(String separator,List<String> values){
		if(values.size()==0)return;
		StringBuffer ret=new StringBuffer();
		for(String value:values){
			if(ret.length()>0 && value.length()!=0){
				ret.append(separator);
			}
			ret.append(value);
		}
		buffer.append(ret);
	}
	/**
	 * Concatenates the values with no separator between them; the prefix is written only if the
	 * buffer already holds text and that concatenation is not empty, so a first call appends just
	 * the values.
	 */
	public void prefix(String prefix,String... values) {
		if(values.length==0)return;
		StringBuffer ret=new StringBuffer();
		for(String value:values){
			ret.append(value);
		}
		if(ret.length()==0)return;
		if(buffer.length()>0){
			buffer.append(prefix);
		}
		buffer.append(ret);
	}

	public void prefix(String prefix ,List<String> values) {
		if(values.size()==0)return;
		StringBuffer ret=new StringBuffer();
		for(String value:values){
			ret.append(value);
		}
		if(ret.length()==0)return;
		if(buffer.length()>0){
			buffer.append(prefix);
		}
		buffer.append(ret);
	}

}
