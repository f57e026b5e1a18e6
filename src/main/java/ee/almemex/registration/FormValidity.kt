package ee.almemex.registration

/**
 * State of one registration form field: filled in and correct, left empty, or filled in wrongly.
 */
enum class FormValidity {
    /**
     * An empty field is kept apart from a wrong one.
     */
    VALID, BLANK, INVALID
}
