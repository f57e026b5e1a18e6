package app.content

/** The component published by the application. */
fun component(): BaseComponent = BaseComponentHolder.getComponent()
