package annotations

/**
 * Keeps a public field or method out of what scripts see of a Java class.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.FUNCTION)
annotation class JsHidden
