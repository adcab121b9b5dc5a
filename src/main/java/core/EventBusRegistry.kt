package core

import org.greenrobot.eventbus.EventBus

/**
 * Registers subscribers on the default EventBus, once each.
 */
object EventBusRegistry {
    fun register(subscriber: Any) {
        val bus = EventBus.getDefault()
        if (!bus.isRegistered(subscriber)) bus.register(subscriber)
    }

    fun unregister(subscriber: Any) {
        EventBus.getDefault().unregister(subscriber)
    }
}
