/*
 * Keeps one view reference for a presenter: attachView sets it, detachView clears it, and
 * checkViewAttached throws while no view is attached.
 */
package com.evronia.aimo1.base

/** Holds the presenter's view from attachView until detachView. */
open class BasePresenter<T> {
    var mRootView: T? = null
        private set

    fun attachView(view: T) {
        mRootView = view
    }

    fun detachView() {
        mRootView = null
    }

    fun checkViewAttached() {
        if (mRootView == null) throw IllegalStateException("attachView must be called before the presenter is used")
    }
}
