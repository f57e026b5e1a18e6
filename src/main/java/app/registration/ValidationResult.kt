/*
 * Pairs a trimmed field value with its FormValidity outcome. Equality and hashing use both parts,
 * and the class is Serializable so it can be stored inside saved form data.
 */
package app.registration

import ee.almemex.registration.FormValidity
import java.io.Serializable

class ValidationResult(val value: String?, val validation: FormValidity) : Serializable {

    fun isNotBlank(): Boolean {
        return validation != FormValidity.BLANK
    }

    fun isValid(): Boolean {
        return validation == FormValidity.VALID
    }

    fun isValidOrBlank(): Boolean {
        return validation == FormValidity.VALID || validation == FormValidity.BLANK
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is ValidationResult) {
            return false
        }
        if (value != other.value) {
            return false
        }
        if (validation != other.validation) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        // A null value hashes as 0, so hashCode agrees with equals, where two null values count as
        // equal.
        var result = value?.hashCode() ?: 0
        result = 31 * result + validation.hashCode()
        return result
    }

    override fun toString(): String {
        // The label printed here is FieldState, not the class name.
        return "FieldState(value=$value, validation=$validation)"
    }
}
