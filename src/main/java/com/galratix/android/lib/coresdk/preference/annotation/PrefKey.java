/*
 * Runtime field annotation whose string value replaces the field name as that field's
 * SharedPreferences key in PrefModel.
 */
package com.galratix.android.lib.coresdk.preference.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * フィールドにSharedPreferences上のキーを定義する
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrefKey {
    String value();
}
