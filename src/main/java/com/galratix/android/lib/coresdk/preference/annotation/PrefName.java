/*
 * Runtime class annotation naming the SharedPreferences file that PrefModel opens; without
 * PrefMode alongside it, the default preferences are used.
 */
package com.galratix.android.lib.coresdk.preference.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * SharedPreferencesを取得する際のName引数に使用するアノテーション
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PrefName {
    String value();
}
