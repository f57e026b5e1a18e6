package app.content

import app.tutorial.TutorialState
import app.tutorial.TutorialStep

/** Stub provider for tutorial steps. */
class StubTutorialStepProvider : TutorialStepProvider {
    /** Not implemented; always throws [NotImplementedError]. */
    override fun createStep(tutorialState: TutorialState): TutorialStep {
        // Callers must not reach this in normal flow, because every call fails before returning a
        // step.
        throw NotImplementedError()
    }
}
