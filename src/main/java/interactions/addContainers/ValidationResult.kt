/*
 * Outcome of one input check, with a message when it fails.
 */
package interactions.addContainers

internal class ValidationResult(
  val valid: Boolean,
  val message: String? = null
)
