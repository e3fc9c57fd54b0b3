/*
 * Runtime class annotation giving the int mode PrefModel passes to getSharedPreferences; it takes
 * effect only together with PrefName.
 */
package com.galratix.android.lib.coresdk.preference.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * SharedPreferencesのModeを指定する
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PrefMode {
    int value();
}
