package ca.dorbevan.react.rest

import rx.Observable
import rx.Statement
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

fun <T> Observable<T>.subscribeOnNewThread(): Observable<T> {
    return this.subscribeOn(Schedulers.newThread())
}

fun <T> Observable<T>.observeOnMainThread(): Observable<T> {
    return this.observeOn(AndroidSchedulers.mainThread())
}

fun <T> Observable<T>.subscribeMainThread(onNext: (T) -> Unit) {
    this.observeOnMainThread().subscribe(onNext)
}

fun <T, U, X> Observable<T>.flatMerge(func: (T) -> Observable<U>, func2: (T, U) -> X): Observable<X> {
    val c = this.cache()
    // Pairs results by position: the nth inner item is zipped with the nth source item, and func2
    // gets (source, inner). Both sides read the cache, so the source is subscribed once, and
    // concatMap keeps the inner items in source order.
    return c.concatMap { func(it) }.zipWith(c) { a, b -> func2(b, a) }
}

fun <T> Observable<T>.ifThen(predicate: (T) -> Boolean, ifTrue: Observable<T>, ifFalse: Observable<T> = Observable.empty()): Observable<T> {
    // Decides per item; false yields ifFalse, empty by default.
    return this.flatMap { Statement.ifThen({ predicate(it) }, ifTrue, ifFalse) }
}

fun <T> Observable<Boolean>.ifThen(ifTrue: Observable<T>, ifFalse: Observable<T> = Observable.empty()): Observable<T> {
    return this.flatMap { Statement.ifThen({ it }, ifTrue, ifFalse) }
}

fun <T, U> Observable<T>.switchCase(map: Map<T, Observable<U>>): Observable<U> {
    return this.flatMap { Statement.switchCase({ it }, map) }
}

/**
 * predicate maps each item to the key looked up in map.
 */
fun <T, U> Observable<T>.switchCase(predicate: (T) -> T, map: Map<T, Observable<U>>): Observable<U> {
    return this.flatMap { Statement.switchCase({ predicate(it) }, map) }
}
