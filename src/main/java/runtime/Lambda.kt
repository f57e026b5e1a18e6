/*
 * Base class for lambdas; it holds the arity and renders toString through Reflection.
 */
package runtime

import java.io.Serializable

public abstract class Lambda<out R>(
    public override val arity: Int
) : FunctionBase<R>, Serializable {
    public override fun toString(): String = Reflection.renderLambdaToString(this)
}
