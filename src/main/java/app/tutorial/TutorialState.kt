package app.tutorial

/** State a tutorial step is created from; the container app has no tutorial steps. */
class TutorialState
