/*
 * Runtime-retained field annotation carrying one string value, the column name to use for that
 * field.
 */
package com.galratix.android.lib.coresdk.parser.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * フィールドにカラム名を定義する
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JsonColumn {
    String value();
}
