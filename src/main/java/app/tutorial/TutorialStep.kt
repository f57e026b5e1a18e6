package app.tutorial

/** One step of the in-app tutorial; the container app creates none. */
class TutorialStep
