package nl.jallavan.rdwrijbewijs.utils

import java.util.concurrent.atomic.AtomicBoolean

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

/**
 * A MutableLiveData that delivers each value it is set to once: after one observer got it, no
 * observer gets it again until a new value is set. An initial value counts as set, so the first
 * observer gets it once.
 */
class SingleLiveEvent<T> : MutableLiveData<T> {
    private val pending = AtomicBoolean(false)

    constructor() : super()

    constructor(value: T) : super(value) {
        pending.set(true)
    }

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        super.observe(owner) { value ->
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(value)
            }
        }
    }

    override fun setValue(value: T?) {
        pending.set(true)
        super.setValue(value)
    }
}
