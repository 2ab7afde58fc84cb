// Stand-in for Firestore's DocumentSnapshot (see FirebaseFirestore.kt): toObject fills a class with a
// no-argument constructor from the document's fields, field by field through reflection, as Firestore's
// class mapper does; fields the document lacks keep their defaults, keys the class lacks are ignored.
package com.google.firebase.firestore

import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import org.json.JSONArray
import org.json.JSONObject

class DocumentSnapshot internal constructor(private val data: JSONObject?) {

    fun exists(): Boolean = data != null

    fun <T> toObject(valueType: Class<T>): T? = data?.let { valueType.cast(fill(it, valueType)) }

    private fun fill(json: JSONObject, type: Class<*>): Any {
        val obj = type.getDeclaredConstructor().newInstance()
        var c: Class<*>? = type
        while (c != null && c != Any::class.java) {
            for (field in c.declaredFields) {
                if (Modifier.isStatic(field.modifiers) || Modifier.isTransient(field.modifiers) || !json.has(field.name)) continue
                field.isAccessible = true
                field.set(obj, convert(json.get(field.name), field.genericType))
            }
            c = c.superclass
        }
        return obj
    }

    private fun convert(value: Any?, type: Type): Any? {
        val t = if (type is WildcardType) type.upperBounds[0] else type
        val raw = (if (t is ParameterizedType) t.rawType else t) as Class<*>
        val args = (t as? ParameterizedType)?.actualTypeArguments
        return when {
            value == null || value == JSONObject.NULL -> null
            raw == Any::class.java -> value
            raw == String::class.java -> value as String
            raw == Boolean::class.javaPrimitiveType || raw == Boolean::class.javaObjectType -> value as Boolean
            raw == Int::class.javaPrimitiveType || raw == Int::class.javaObjectType -> (value as Number).toInt()
            raw == Long::class.javaPrimitiveType || raw == Long::class.javaObjectType -> (value as Number).toLong()
            raw == Double::class.javaPrimitiveType || raw == Double::class.javaObjectType -> (value as Number).toDouble()
            raw == Float::class.javaPrimitiveType || raw == Float::class.javaObjectType -> (value as Number).toFloat()
            List::class.java.isAssignableFrom(raw) -> (value as JSONArray).let { a ->
                ArrayList<Any?>().apply { for (i in 0 until a.length()) add(convert(a.get(i), args?.get(0) ?: Any::class.java)) }
            }
            Map::class.java.isAssignableFrom(raw) -> (value as JSONObject).let { o ->
                LinkedHashMap<String, Any?>().apply { o.keys().forEach { put(it, convert(o.get(it), args?.get(1) ?: Any::class.java)) } }
            }
            else -> fill(value as JSONObject, raw)
        }
    }
}
