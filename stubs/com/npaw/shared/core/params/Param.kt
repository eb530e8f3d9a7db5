// Stand-in for the analytics SDK's parameter annotation (com.npaw): not the real SDK. The host
// reads the getters that carry it as the named parameters of a view.
package com.npaw.shared.core.params

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.FUNCTION)
annotation class Param(val key: String, val priority: Int)
