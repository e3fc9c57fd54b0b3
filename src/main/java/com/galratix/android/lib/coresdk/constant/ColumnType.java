/*
 * Classifies a Java class into a coarse column kind by exact class equality, treating each boxed
 * type and its primitive alike.
 */
package com.galratix.android.lib.coresdk.constant;

import java.util.List;

public enum ColumnType {



	Other,
	Integer,
	Long,
	Float,
	Double,
	Boolean,
	String,
	Date,
	Map,
	Array,
	Object

	;

	/**
	 * カラム種類を取得
	 */
	public static ColumnType getColumnType(Class clazz) {

		/**
		 * INTEGER
		 */
		if(Integer.class.equals(clazz) || int.class.equals(clazz)) {
			return Integer;
		}

		/**
		 * LONG
		 */
		if(Long.class.equals(clazz) || long.class.equals(clazz)) {
			return Long;
		}

		/**
		 * FLOAT
		 */
		if(Float.class.equals(clazz) || float.class.equals(clazz)) {
			return Float;
		}

		/**
		 * DOUBLE
		 */
		if(Double.class.equals(clazz) || double.class.equals(clazz)) {
			return Double;
		}


		/**
		 * BOOLEAN
		 */
		if(Boolean.class.equals(clazz) || boolean.class.equals(clazz)) {
			return Boolean;
		}

		/**
		 * String
		 */
		if(String.class.equals(clazz)) {
			return String;
		}


		/**
		 * DateTime
		 */
		if(java.util.Date.class.equals(clazz)) {
			return Date;
		}

		/**
		 * Map
		 */
		if(java.util.Map.class.equals(clazz)) {
			// Matching uses equals, so implementations such as HashMap or ArrayList fall through
			// to Object, not Map or Array.
			return Map;
		}

		/**
		 * Array
		 */
		if(List.class.equals(clazz)) {
			return Array;
		}


		/**
		 * その他、プリミティブ型の特殊型はOtherとする
		 */
		if(clazz.isPrimitive()) {
			// Primitives not matched above, such as char, byte, short or void, land here. A null
			// class passes every equals check and then fails here with NullPointerException.
			return Other;
		}

		/**
		 * その他はオブジェクトとする
		 */
		return Object;

	}

}
