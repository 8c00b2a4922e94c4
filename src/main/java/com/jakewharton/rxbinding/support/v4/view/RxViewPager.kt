package com.jakewharton.rxbinding.support.v4.view

import android.support.v4.view.ViewPager

import rx.Observable

/**
 * Create an observable of selected page for this view.
 */
fun ViewPager.pageSelections(): Observable<Int> = RxViewPager.pageSelections(this)
