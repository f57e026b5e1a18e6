/*
 * A DeclarationContainer that also exposes its backing Java class.
 */
package runtime

import app.util2.DeclarationContainer

interface ClassContainer : DeclarationContainer {

    val jClass: Class<*>
}
