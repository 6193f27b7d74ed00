package tasks

/** Marks WidgetHelper as a callback of the library tasks it serves; it declares no members of its own. */
interface TaskCallback
