package app.host.persistence

import java.lang.reflect.Method

/** Answers for JDBC proxies in tests. */
internal object Sql {
    /** The zero value of [method]'s primitive return type (so unboxing never meets null), else null. */
    fun methodDefault(method: Method): Any? = when (method.returnType) {
        // Only these four primitive types are covered; any other return type, primitive or not,
        // gets null.
        Boolean::class.javaPrimitiveType -> false
        Int::class.javaPrimitiveType -> 0
        Long::class.javaPrimitiveType -> 0L
        Double::class.javaPrimitiveType -> 0.0
        else -> null
    }
}
