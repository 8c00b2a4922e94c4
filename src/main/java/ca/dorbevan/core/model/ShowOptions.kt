/*
 * Chainable flags that change and return the same instance; add() defaults to true and backstack()
 * to false, the opposite of the constructor defaults.
 */
package ca.dorbevan.core.model

class ShowOptions(var add: Boolean = false, var backstack: Boolean = true, var force: Boolean = false) {

    fun add(add: Boolean = true): ShowOptions {
        this.add = add
        return this
    }

    fun backstack(backstack: Boolean = false): ShowOptions {
        this.backstack = backstack
        return this
    }

    fun force(): ShowOptions {
        this.force = true
        return this
    }

}
