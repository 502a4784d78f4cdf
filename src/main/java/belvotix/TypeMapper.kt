/*
 * Subclasses implement computeProjection, and substitute passes it only the wrapper's constructor,
 * so the wrapper's arguments are ignored there. TypeFactory turns a constructor and its arguments
 * into a TypeBase, as either a map or paired arrays.
 */
package belvotix

abstract class TypeMapper : TypeBase() {
    final override fun substitute(type: TypeWrapper): TypeProjection {
        return computeProjection(type.typeConstructor)
    }

    abstract fun computeProjection(typeConstructor: TypeConstructor): TypeProjection

    companion object TypeFactory {
        fun fromType(type: TypeWrapper): TypeBase = create(type.typeConstructor, type.arguments)

        fun create(typeConstructor: TypeConstructor, arguments: List<TypeProjection>): TypeBase {
            val parameters = typeConstructor.parameters

            // Only the first parameter decides, and with no parameters the array form is used. zip
            // stops at the shorter list, so two parameters and three arguments give a map with two
            // entries.
            if (parameters.firstOrNull()?.isReified == true) {
                return TypeSubstitutionMap(
                    values = parameters.map { it.typeConstructor }.zip(arguments).toMap(),
                    approximate = false
                )
            }

            return SubstitutedType(
                parameters = parameters.toTypedArray(),
                arguments = arguments.toTypedArray(),
                approximate = false
            )
        }
    }
}
