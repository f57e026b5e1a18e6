/*
 * Returns the boxed Java class for a KClass, mapping primitive classes such as int to their
 * wrapper types and leaving every other class as it is.
 */
package reflect

import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.reflect.KClass

fun <T : Any> KClass<T>.javaObjectType(): Class<T> {
    var clazz: Class<*> = (this as ClassBasedDeclarationContainer).jClass

    // Only primitives are remapped: Int::class gives java.lang.Integer, while String::class stays
    // String.
    if (clazz.isPrimitive) {
        clazz = when (clazz.name) {
            "boolean" -> Boolean::class.javaObjectType
            "char" -> Char::class.javaObjectType
            "double" -> Double::class.javaObjectType
            "int" -> Int::class.javaObjectType
            "long" -> Long::class.javaObjectType
            "short" -> Short::class.javaObjectType
            "float" -> Float::class.javaObjectType
            "byte" -> Byte::class.javaObjectType
            "void" -> Void::class.javaObjectType
            else -> clazz
        }
    }
    return clazz as Class<T>
}
