package com.norvovia.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * One flow of the latest values of all [flows], in their order; it emits once each has a value.
 */
internal class CombinedSources(flows: Array<out Flow<Any?>>) :
    Flow<List<Any?>> by combine(*flows, transform = { it.toList() })
