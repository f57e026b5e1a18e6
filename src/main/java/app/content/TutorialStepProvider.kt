package app.content

import app.tutorial.TutorialState
import app.tutorial.TutorialStep

/** Provider for creating tutorial steps from state. */
interface TutorialStepProvider {
    /** Creates a tutorial step from current state. */
    fun createStep(tutorialState: TutorialState): TutorialStep
}
