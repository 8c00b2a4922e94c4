/*
 * Maps each element through predicate, exactly as map does, which the deprecation points to.
 */
package ca.dorbevan.core.extension

@Deprecated(message = "Useless fonction that already existed", replaceWith = ReplaceWith("this.map(predicate)"))
fun <T, U> List<T>.listOfAttribute(predicate: (T) -> U): List<U> {
    return map(predicate)
}
