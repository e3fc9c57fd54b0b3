/*
 * Base for classes whose declared fields are mirrored into SharedPreferences by reflection. The
 * constructor picks the store once from class annotations. load, save and clear then walk the
 * subclass's declared fields, skip those marked PrefIgnore, and key each one by its PrefKey value
 * or else its field name. Values pass through a switch on ColumnType.getColumnType of the field
 * type, so only the Integer, Long, Float, Boolean and String cases are read or written. save and
 * clear gather their changes in one editor and commit them together.
 */
package com.galratix.android.lib.coresdk.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galratix.android.lib.coresdk.constant.ColumnType;
import com.galratix.android.lib.coresdk.preference.annotation.PrefIgnore;
import com.galratix.android.lib.coresdk.preference.annotation.PrefKey;
import com.galratix.android.lib.coresdk.preference.annotation.PrefMode;
import com.galratix.android.lib.coresdk.preference.annotation.PrefName;
import com.galratix.android.lib.coresdk.utility.L;

import java.lang.reflect.Field;

/**
 * SharedPreferencesを管理するベースクラス
 * .定義の記述を行うだけで、使用可能な状態にしてくれる
 */
public abstract class PrefModel {
    /**
     * Fallbacks for the getters; load reads only keys that contains reports present, so these
     * values are normally not returned.
     */
    private static final int DEFAULT_INT = 0;
    private static final long DEFAULT_LONG = 0L;
    private static final float DEFAULT_FLOAT = 0.0F;
    private static final boolean DEFAULT_BOOLEAN = false;
    private static final String DEFAULT_STRING = "";

    private Context context;
    private SharedPreferences pref;

    /**
     * The store is resolved once here and kept, so load, save and clear all act on the same
     * SharedPreferences.
     */
    public PrefModel(Context context) {
        this.context = context;
        this.pref = getPreferences();
    }

    /**
     * A named store is used only when the class carries both PrefName and PrefMode. If either one
     * is missing, the application's default SharedPreferences are returned.
     */
    private SharedPreferences getPreferences() {
        PrefName prefName = this.getClass().getAnnotation(PrefName.class);
        if (prefName == null) {
            // 無い場合はデフォルトSharedPreferences
            return PreferenceManager.getDefaultSharedPreferences(this.context);
        }

        PrefMode prefMode = this.getClass().getAnnotation(PrefMode.class);
        if (prefMode == null) {
            // 無い場合はデフォルトSharedPreferences
            return PreferenceManager.getDefaultSharedPreferences(this.context);
        }

        return this.context.getSharedPreferences(prefName.value(), prefMode.value());
    }

    /**
     * 読み込み
     */
    public void load() {
        // getDeclaredFields returns only the fields declared by the concrete subclass, not
        // inherited ones, so only the most derived class's fields are persisted.
        for (Field field : this.getClass().getDeclaredFields()) {
            if (this.isIgnore(field)) {
                // Ignoreの場合はスキップ
                continue;
            }

            field.setAccessible(true);
            String key = this.getKey(field);

            // SharedPreferencesに存在する場合のみセット
            if (this.pref.contains(key)) {
                ColumnType type = ColumnType.getColumnType(field.getType());
                try {
                    // Reflection unboxes the value for primitive fields, so int and Integer fields
                    // both work. A key stored under another type makes the SharedPreferences
                    // getter throw ClassCastException.
                    switch (type) {
                        case Integer:
                            field.set(this, this.pref.getInt(key, DEFAULT_INT));
                            break;
                        case Long:
                            field.set(this, this.pref.getLong(key, DEFAULT_LONG));
                            break;
                        case Float:
                            field.set(this, this.pref.getFloat(key, DEFAULT_FLOAT));
                            break;
                        case Boolean:
                            field.set(this, this.pref.getBoolean(key, DEFAULT_BOOLEAN));
                            break;
                        case String:
                            field.set(this, this.pref.getString(key, DEFAULT_STRING));
                            break;
                        default:
                            break;
                    }
                } catch (IllegalAccessException e) {
                    // The access failure is rethrown unchecked, which stops the load partway;
                    // fields handled earlier stay set.
                    L.e(e);
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * 保存
     */
    public void save() {
        Field[] fields = this.getClass().getDeclaredFields();
        SharedPreferences.Editor editor = this.pref.edit();

        for (Field field : fields) {
            if (this.isIgnore(field)) {
                // Ignoreの場合はスキップ
                continue;
            }

            field.setAccessible(true);
            String key = this.getKey(field);

            // 値があるもののみ保存
            Object value;
            try {
                value = field.get(this);
            } catch (IllegalAccessException e) {
                L.e(e);
                throw new RuntimeException(e);
            }

            // A null field is skipped, so any value already stored under that key is kept rather
            // than removed. Primitive fields are never null, so they are always written.
            if (value != null) {
                ColumnType type = ColumnType.getColumnType(field.getType());
                switch (type) {
                    case Integer:
                        editor.putInt(key, (Integer) value);
                        break;
                    case Long:
                        editor.putLong(key, (Long) value);
                        break;
                    case Float:
                        editor.putFloat(key, (Float) value);
                        break;
                    case Boolean:
                        editor.putBoolean(key, (Boolean) value);
                        break;
                    case String:
                        editor.putString(key, (String) value);
                        break;
                    default:
                        // 処理なし
                        break;
                }
            }
        }

        // commit writes synchronously and returns a success flag that is ignored here; nothing is
        // stored until this call.
        editor.commit();
    }

    /**
     * 全データ削除
     */
    public void clear() {
        Field[] fields = this.getClass().getDeclaredFields();
        SharedPreferences.Editor editor = this.pref.edit();

        for (Field field : fields) {
            if (this.isIgnore(field)) {
                // Ignoreの場合はスキップ
                continue;
            }

            field.setAccessible(true);
            String key = this.getKey(field);
            // Only the keys of non-ignored fields are removed; other entries in the same store are
            // left untouched.
            editor.remove(key);
        }

        editor.commit();
    }

    private boolean isIgnore(Field field) {
        return field.getAnnotation(PrefIgnore.class) != null;
    }

    /**
     * Example: a field userId marked PrefKey("uid") is stored as uid; without the annotation it is
     * stored as userId.
     */
    private String getKey(Field field) {
        PrefKey prefKey = field.getAnnotation(PrefKey.class);
        if (prefKey == null) {
            return field.getName();
        }
        return prefKey.value();
    }
}
