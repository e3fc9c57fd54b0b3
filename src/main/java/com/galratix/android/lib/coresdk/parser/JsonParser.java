/*
 * Maps JSON text to model objects and model objects back to JSON by reflection over their instance
 * fields. parse builds an org.json JSONObject and hands it to getModel, which creates the model,
 * walks the fields from getFieldList, names each through getJsonName and converts the value by its
 * ColumnType, recursing into nested models, typed lists and free-form maps. toJsonString takes the
 * reverse path through getJSONObject and getJSONArray, reading the same annotations for names,
 * date patterns, Unix time and explicit nulls. The parser keeps no instance state; the failures it
 * detects are raised as ParseException.
 */
package com.galratix.android.lib.coresdk.parser;

import android.util.Pair;

import com.galratix.android.lib.coresdk.constant.ColumnType;
import com.galratix.android.lib.coresdk.parser.annotation.JsonColumn;
import com.galratix.android.lib.coresdk.parser.annotation.JsonFormat;
import com.galratix.android.lib.coresdk.parser.annotation.JsonIgnore;
import com.galratix.android.lib.coresdk.parser.annotation.JsonNull;
import com.galratix.android.lib.coresdk.parser.annotation.JsonUnixTime;
import com.galratix.android.lib.coresdk.utility.L;
import com.galratix.android.lib.coresdk.utility.StringUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

    /**
     * Names skipped even when an instance field carries them, matched exactly by isSkipField in
     * both directions.
     */
    private static final String[] SKIP_FIELDS = {"serialVersionUID"};

    /**
     * Entry point for text: a syntax error from the JSONObject constructor becomes makeJsonError
     * carrying the whole input, logged before rethrow. The top level must be a JSON object, so
     * text such as "[1,2]" fails here.
     */
    public <T> T parse(String json, Class<T> model) throws ParseException {
        try {
            JSONObject object = new JSONObject(json);
            return parse(object, model);
        } catch (JSONException e) {
            ParseException exception = ParseException.makeJsonError(json, e);
            L.e(exception);
            throw exception;
        }
    }

    /**
     * Wraps getModel so callers see only ParseException: ones raised while mapping pass through
     * unchanged, and any other exception, such as an IllegalArgumentException from Field.set,
     * becomes makeOtherError with it as the cause. A null json fails at toString inside the try
     * and is reported the same way.
     */
    public <T> T parse(JSONObject json, Class<T> model) throws ParseException {
        try {
            L.v("--- parse start."
                    , Pair.<String, Object>create("json", json.toString())
                    , Pair.<String, Object>create("model", model.getName()));

            T obj = getModel(json, model);

            L.v("--- parse end.");
            return obj;
        } catch (ParseException e) {
            L.e(e);
            throw e;
        } catch (Exception e) {
            ParseException exception = ParseException.makeOtherError(e);
            L.e(exception);
            throw exception;
        }
    }

    /**
     * Builds one model from one JSON object: the instance is created first, then each listed field
     * is filled in turn; the first failing field aborts the whole model, and nested models recurse
     * here with the nested object and the field's declared class.
     */
    private <T> T getModel(JSONObject json, Class<T> model) throws ParseException {
        List<Field> fieldList = getFieldList(model);
        T obj = newModel(model);

        for (Field field : fieldList) {
            L.v("field:" + field.getName());
            // Lets private and protected fields be written by reflection.
            field.setAccessible(true);

            // An empty name, from JsonIgnore or from a JsonColumn with an empty value, leaves the
            // field untouched.
            String jsonName = getJsonName(field);
            if (StringUtil.isEmpty(jsonName)) {
                // ignore
                L.v("  ignore");
                continue;
            }
            L.v("  jsonName:" + jsonName);

            Object value = null;
            Class type = field.getType();

            // has() is true for a key holding JSON null, so only a truly absent key takes this
            // branch; an explicit null goes on to the converters below.
            if (!json.has(jsonName)) {
                // A primitive cannot hold null, so an absent key for a field such as int
                // resultCode fails with an assign error whose value is "null".
                if (type.isPrimitive()) {
                    throw ParseException.makeAssignError(field.getName(), type.getName(), "null");
                }
                // Absent keys are written as null even when the field has an initializer, so a
                // default value does not survive parsing.
                setField(field, obj, null);
                L.v("  set null.");
                continue;
            }

            // The converter is chosen by the field's declared class; the ParseUtil converters
            // receive the raw value from opt, which is JSONObject.NULL for a JSON null.
            switch (ColumnType.getColumnType(type)) {
                case Integer:
                    L.v("  int value.");
                    value = ParseUtil.parseInteger(json.opt(jsonName));
                    break;
                case Long:
                    L.v("  long value.");
                    value = ParseUtil.parseLong(json.opt(jsonName));
                    break;
                case Double:
                    L.v("  double value.");
                    value = ParseUtil.parseDouble(json.opt(jsonName));
                    break;
                case Boolean:
                    L.v("  boolean value.");
                    value = ParseUtil.parseBoolean(json.opt(jsonName));
                    break;
                case String:
                    L.v("  string value.");
                    value = ParseUtil.parseString(json.opt(jsonName));
                    break;
                case Date:
                    L.v("  date value.");
                    // Dates pass the field's JsonFormat pattern, null when absent, and whether
                    // JsonUnixTime is present; how they are applied is up to ParseUtil.parseDate.
                    value = ParseUtil.parseDate(json.opt(jsonName), getFormat(field), isJsonUnixTime(field));
                    break;
                case Map: {
                    L.v("  map value.");
                    // optJSONObject returns null for a JSON null or a non-object value, so a
                    // present but null map key fails here, unlike an absent key, which sets null
                    // above.
                    JSONObject jsonObject = json.optJSONObject(jsonName);
                    if (jsonObject == null) {
                        throw ParseException.makeObjectError(field.getName());
                    }
                    // The map is free-form: its values are whatever getMap builds, whatever type
                    // arguments the field declares, since generics are erased at Field.set.
                    value = getMap(jsonObject);
                    break;
                }
                case Array: {
                    L.v("  list value.");

                    // A raw List with no type arguments keeps value null, so the field is set to
                    // null below even though the key is present.
                    if (field.getGenericType() == null
                            || !(field.getGenericType() instanceof ParameterizedType)) {
                        // Nop
                        break;
                    }

                    ParameterizedType listType = (ParameterizedType) field.getGenericType();
                    // A non-array value, including JSON null, fails as an array error.
                    JSONArray jsonArray = json.optJSONArray(jsonName);
                    if (jsonArray == null) {
                        throw ParseException.makeArrayError(field.getName());
                    }
                    // getList returns null for element types it does not convert, which again
                    // leaves the field null.
                    value = getList(jsonArray, listType, field);
                    break;
                }
                case Object:
                    L.v("  object value:" + type.getName());
                    // Any other class is treated as a nested model: it must arrive as a JSON
                    // object and is built recursively under the same rules, including the need for
                    // a no-argument constructor.
                    JSONObject jsonObject = json.optJSONObject(jsonName);
                    if (jsonObject == null) {
                        throw ParseException.makeObjectError(field.getName());
                    }
                    value = getModel(jsonObject, type);
                    break;
                // Types with no handled case skip setField, so unlike an absent key they keep
                // their initializer value.
                default:
                    L.v("  other value.");
                    continue;
            }
            setField(field, obj, value);
            L.v("  set " + value);
        }

        return obj;
    }

    /**
     * The class's own fields come first, then each superclass up to, but excluding, Object. Static
     * fields belong to no model instance and are left out.
     */
    private List<Field> getFieldList(Class clazz) {
        // Reflection gives no fixed order for declared fields within one class, so nothing may
        // depend on it; a subclass field that shadows a superclass field of the same name is
        // listed twice, and both are filled from the same key.
        List<Field> fieldList = new ArrayList<>();
        while (clazz != null) {
            for (Field field : clazz.getDeclaredFields()) {
                // Transient fields, names beginning with "$", and names in SKIP_FIELDS are
                // excluded as well, in both directions.
                if (isSkipField(field.getName())
                        || Modifier.isStatic(field.getModifiers())
                        || Modifier.isTransient(field.getModifiers())
                        || "$".equals(field.getName().substring(0, 1))) {
                    continue;
                }
                fieldList.add(field);
            }
            // Advances to the superclass and stops before Object; a null superclass, as for an
            // interface, ends the loop through the while test.
            if (Object.class.equals(clazz = clazz.getSuperclass())) {
                break;
            }
        }
        return fieldList;
    }

    /**
     * Class.newInstance needs an accessible no-argument constructor, so nested model classes must
     * be static nested classes rather than inner classes; any exception, including one thrown by
     * the constructor, becomes makeModelError naming the class.
     */
    private <T> T newModel(Class<T> model) throws ParseException {
        try {
            return model.newInstance();
        } catch (Exception e) {
            throw ParseException.makeModelError(model.getName(), e);
        }
    }

    /**
     * Only the first type argument is used, and a null or mistyped element fails the whole list
     * for every element type. An inner list gets the outer field, whose annotations it follows.
     */
    private List getList(JSONArray jsonArray, ParameterizedType type, Field field) throws ParseException {
        // For a List<List<Integer>> field holding [[1,2],[3]], the argument is itself
        // parameterized, so the branch further down recurses once per inner array with
        // List<Integer>.
        Type[] types = type.getActualTypeArguments();
        Type classType = types[0];
        List<Object> list = new ArrayList<>();

        // Element classes are switched on as fields are; an unhandled element class returns null
        // instead of throwing, which the field case above turns into a null field.
        if (classType instanceof Class) {
            Class clazz = (Class) classType;
            switch (ColumnType.getColumnType(clazz)) {
                case Integer:
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Integer value = ParseUtil.parseInteger(jsonArray.opt(i));
                        if (value == null) {
                            // The error carries the type name and "null" but no index or field
                            // name.
                            throw ParseException.makeParseError(Integer.class.getSimpleName(), "null", null);
                        }
                        list.add(value);
                    }
                    break;
                case Long:
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Long value = ParseUtil.parseLong(jsonArray.opt(i));
                        if (value == null) {
                            throw ParseException.makeParseError(Long.class.getSimpleName(), "null", null);
                        }
                        list.add(value);
                    }
                    break;
                case Double:
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Double value = ParseUtil.parseDouble(jsonArray.opt(i));
                        if (value == null) {
                            throw ParseException.makeParseError(Double.class.getSimpleName(), "null", null);
                        }
                        list.add(value);
                    }
                    break;
                case Boolean:
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Boolean value = ParseUtil.parseBoolean(jsonArray.opt(i));
                        if (value == null) {
                            throw ParseException.makeParseError(Boolean.class.getSimpleName(), "null", null);
                        }
                        list.add(value);
                    }
                    break;
                case String:
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String value = ParseUtil.parseString(jsonArray.opt(i));
                        if (value == null) {
                            throw ParseException.makeParseError(String.class.getSimpleName(), "null", null);
                        }
                        list.add(value);
                    }
                    break;
                case Date:
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Date value = ParseUtil.parseDate(jsonArray.opt(i), getFormat(field), isJsonUnixTime(field));
                        if (value == null) {
                            throw ParseException.makeParseError(Date.class.getSimpleName(), "null", null);
                        }
                        list.add(value);
                    }
                    break;
                case Map:
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // A list element that is not a JSON object, JSON null included, fails with
                        // the field name.
                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        if (jsonObject == null) {
                            throw ParseException.makeObjectError(field.getName());
                        }
                        list.add(getMap(jsonObject));
                    }
                    break;
                case Object:
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        if (jsonObject == null) {
                            throw ParseException.makeObjectError(field.getName());
                        }
                        // Each element is built through getModel with the element class, so a
                        // missing primitive key in any one element fails the whole field.
                        Object value = getModel(jsonObject, clazz);
                        if (value == null) {
                            throw ParseException.makeObjectError(field.getName());
                        }
                        list.add(value);
                    }
                    break;
                default:
                    return null;
            }
        } else if (classType instanceof ParameterizedType) {
            ParameterizedType typeInner = (ParameterizedType) classType;
            // Only List is followed as an inner raw type; an inner Map<String, X> or any other
            // parameterized type returns null, so a List<Map<String, String>> field ends up null,
            // while a raw element class goes through the switch above.
            if (List.class.equals(typeInner.getRawType())) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONArray jsonArrayInner = jsonArray.optJSONArray(i);
                    if (jsonArrayInner == null) {
                        throw ParseException.makeArrayError(field.getName());
                    }
                    // A null inner result, from an unconverted element type, fails the outer field
                    // rather than adding a null.
                    List listInner = getList(jsonArrayInner, typeInner, field);
                    if (listInner == null) {
                        throw ParseException.makeArrayError(field.getName());
                    }
                    list.add(listInner);
                }
            } else {
                return null;
            }
        } else {
            // A type variable or wildcard argument, such as List<? extends Item>, is neither a
            // Class nor a ParameterizedType and fails with no cause.
            throw ParseException.makeOtherError(null);
        }

        return list;
    }

    /**
     * Converts any JSON object into a HashMap with no target type: nested objects become maps and
     * arrays become lists through the untyped getList, recursively, while scalars are kept as
     * org.json returns them, so a JSON null is stored as JSONObject.NULL, not Java null. Key order
     * is not kept.
     */
    private Map<String, ?> getMap(JSONObject jsonObject) {
        Map<String, Object> map = new HashMap<>();

        Iterator<String> iter = jsonObject.keys();
        while (iter.hasNext()) {
            String jsonKey = iter.next();
            Object object = jsonObject.opt(jsonKey);
            if (object instanceof JSONObject) {
                Map<String, ?> innerMap = getMap((JSONObject) object);
                map.put(jsonKey, innerMap);
            } else if (object instanceof JSONArray) {
                List<?> list = getList((JSONArray) object);
                map.put(jsonKey, list);
            } else {
                map.put(jsonKey, object);
            }
        }

        return map;
    }

    /**
     * Untyped counterpart of getMap for arrays that keeps element order and allows mixed kinds, so
     * [1, {"a": 2}, [3]] becomes a list of a number, a map and a list.
     */
    private List<?> getList(JSONArray jsonArray) {
        List<Object> list = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            Object object = jsonArray.opt(i);
            if (object instanceof JSONObject) {
                Map<String, ?> map = getMap((JSONObject) object);
                list.add(map);
            } else if (object instanceof JSONArray) {
                List<?> innerList = getList((JSONArray) object);
                list.add(innerList);
            } else {
                list.add(object);
            }
        }

        return list;
    }

    private String getJsonName(Field field) {
        String jsonName;

        JsonIgnore ignoreAnnotation = field.getAnnotation(JsonIgnore.class);
        if (ignoreAnnotation != null) {
            return null;
        }

        JsonColumn columnAnnotation = field.getAnnotation(JsonColumn.class);
        if (columnAnnotation != null) {
            jsonName = columnAnnotation.value();
        } else {
            jsonName = field.getName();
        }

        return jsonName;
    }

    /**
     * Returns null when the field has no JsonFormat, which serialization handles the same way as
     * an empty pattern.
     */
    private String getFormat(Field field) {
        String format;

        JsonFormat formatAnnotation = field.getAnnotation(JsonFormat.class);
        if (formatAnnotation != null) {
            format = formatAnnotation.value();
        } else {
            format = null;
        }

        return format;
    }

    private boolean isJsonUnixTime(Field field) {
        JsonUnixTime unixTimeAnnotation = field.getAnnotation(JsonUnixTime.class);
        return (unixTimeAnnotation != null);
    }

    /**
     * Read only when serializing, to write JSON null instead of dropping a null field.
     */
    private boolean isJsonNull(Field field) {
        JsonNull nullAnnotation = field.getAnnotation(JsonNull.class);
        return (nullAnnotation != null);
    }

    /**
     * Only IllegalAccessException is wrapped here; an IllegalArgumentException from a value of the
     * wrong type, or from null into a primitive, propagates to parse, which reports it as an other
     * error.
     */
    private void setField(Field field, Object model, Object value) throws ParseException {
        try {
            field.set(model, value);
        } catch (IllegalAccessException e) {
            throw new ParseException(e);
        }
    }

    private boolean isSkipField(String fieldName) {
        for (String skipField : SKIP_FIELDS) {
            if (skipField.equals(fieldName)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Entry point for writing: model must be non-null, since its class is read before any
     * conversion. The result is compact JSON text from JSONObject.toString, and unlike parse this
     * method wraps no other exceptions.
     */
    public String toJsonString(Object model) throws ParseException {
        L.v("--- toJson start.", Pair.<String, Object>create("model", model.getClass().getName()));

        JSONObject object = getJSONObject(model);

        L.v("--- toJson end.");
        return object.toString();
    }

    /**
     * Mirror of getModel: reads each listed field, turns dates, lists and nested models into JSON
     * forms and puts the rest as they are; a null field is omitted unless it carries JsonNull.
     * Object graphs must not refer back to themselves, since nested models recurse with no record
     * of models already visited.
     */
    private JSONObject getJSONObject(Object model) throws ParseException {
        JSONObject object = new JSONObject();
        List<Field> fields = getFieldList(model.getClass());

        for (Field field : fields) {
            L.v("field:" + field.getName());
            field.setAccessible(true);
            Class type = field.getType();

            String jsonName = getJsonName(field);
            if (StringUtil.isEmpty(jsonName)) {
                // ignore
                L.v("  ignore");
                continue;
            }
            L.v("  jsonName:" + jsonName);

            Object value;
            try {
                value = field.get(model);
            } catch (IllegalAccessException e) {
                throw ParseException.makeOtherError(e);
            }

            // Scalars and maps fall through with the field value unchanged and are put as they
            // are, boxed for primitives.
            switch (ColumnType.getColumnType(type)) {
                case Integer:
                    L.v("  int value.");
                    break;
                case Long:
                    L.v("  long value.");
                    break;
                case Double:
                    L.v("  double value.");
                    break;
                case Boolean:
                    L.v("  boolean value.");
                    break;
                case String:
                    L.v("  string value.");
                    break;
                case Date:
                    L.v("  date value.");
                    if (value == null) {
                        break;
                    }
                    // Unix time is in whole seconds with milliseconds truncated, so a Date of
                    // 1,500 ms becomes 1, put as a Long.
                    if (isJsonUnixTime(field)) {
                        value = ((Date) value).getTime() / 1000;
                        break;
                    }
                    String format = getFormat(field);
                    if (!StringUtil.isEmpty(format)) {
                        // SimpleDateFormat uses the default locale and time zone and is built anew
                        // for each field; an invalid pattern throws IllegalArgumentException,
                        // which is not wrapped.
                        SimpleDateFormat sdf = new SimpleDateFormat(format);
                        value = sdf.format((Date) value);
                    } else {
                        // With neither a pattern nor Unix time, the text is Date.toString(), in
                        // the default time zone.
                        value = value.toString();
                    }
                    break;
                case Map: {
                    L.v("  map value.");
                    break;
                }
                case Array: {
                    L.v("  list value.");

                    // A null list, or a raw List, stays as the field value: null is dropped below,
                    // while a raw List object is put as it is, without conversion.
                    if (value == null || field.getGenericType() == null
                            || !(field.getGenericType() instanceof ParameterizedType)) {
                        break;
                    }

                    ParameterizedType listType = (ParameterizedType) field.getGenericType();
                    // getJSONArray returns null for unconverted element types, so such a list is
                    // omitted or, with JsonNull, written as JSON null.
                    value = getJSONArray((List) value, listType);
                    break;
                }
                case Object: {
                    L.v("  object value");
                    if (value != null) {
                        // Nested models become nested JSON objects built by this same method; a
                        // null nested model stays null.
                        value = getJSONObject(value);
                    }
                    break;
                }
                // Unhandled types skip the put, so their key is absent even with JsonNull.
                default:
                    continue;
            }


            // An InputToken with only grantType set serializes as {"grant_type": "..."} because
            // every other null field is dropped; a field carrying JsonNull would appear as null
            // instead.
            if (isJsonNull(field) && value == null) {
                value = JSONObject.NULL;
            }

            if (value != null) {
                try {
                    // put rejects values JSON cannot hold, such as a NaN or infinite Double, which
                    // become an assign error naming the field, its type and the value text.
                    object.put(jsonName, value);
                    L.v("  set " + value);
                } catch (JSONException e) {
                    throw ParseException.makeAssignError(field.getName(), type.getName(), value.toString());
                }
            }
        }
        return object;
    }

    /**
     * Converts a list for serialization by its first type argument, mirroring the typed getList;
     * it returns null for element classes it does not handle and for inner parameterized types
     * other than List.
     */
    private JSONArray getJSONArray(List list, ParameterizedType type) throws ParseException {
        JSONArray array = new JSONArray();


        Type[] types = type.getActualTypeArguments();
        Type classType = types[0];

        if (classType instanceof Class) {
            Class clazz = (Class) classType;
            switch (ColumnType.getColumnType(clazz)) {
                case Integer:
                case Long:
                case Double:
                case Boolean:
                case String:
                    // Scalar elements are appended unchanged and in order.
                    for (int i = 0; i < list.size(); i++) {
                        array.put(list.get(i));
                    }
                    break;
                // Date and Map element types append nothing, so a List<Date> or List<Map> field is
                // written as an empty array whatever it holds.
                case Date:
                case Map:
                    break;
                case Object:
                    // A null element is written as a JSON null.
                    for (int i = 0; i < list.size(); i++) {
                        array.put(list.get(i) == null ? JSONObject.NULL : getJSONObject(list.get(i)));
                    }
                    break;
                default:
                    return null;
            }
        } else if (classType instanceof ParameterizedType) {
            ParameterizedType typeInner = (ParameterizedType) classType;
            if (List.class.equals(typeInner.getRawType())) {
                // Each inner list is converted with the inner type, so every element must be a
                // non-null List; a null one fails when its size is read.
                for (int i = 0; i < list.size(); i++) {
                    List l = (List) list.get(i);
                    array.put(getJSONArray(l, typeInner));
                }
            } else {
                return null;
            }
        } else {
            // Wildcard and type variable arguments fail here as they do when parsing.
            throw ParseException.makeOtherError(null);
        }

        return array;
    }

}
