package app.tab

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

object FlowRunner {
    suspend fun <T> runSequence(
        step1: suspend () -> T,      // 获取一个结果 T
        step2: suspend (T) -> Boolean, // 用 step1 的结果做某事，返回条件 b
        step3: suspend () -> Unit,    // 仅在 step2 返回 true 时执行，与 step4 并发
        step4: suspend (T) -> Unit    // 用 step1 的结果并发执行
    ) = coroutineScope {
        // 1. 执行 A
        val resultFromA = step1()

        // 2. 用 A 的结果跑 B
        val shouldRunB2 = step2(resultFromA)
        // False skips both step3 and step4.
        if (!shouldRunB2) {
            return@coroutineScope
        }
        // step4 runs alongside step3; the scope waits for both, and a failure in either cancels
        // the other.
        launch { step4(resultFromA) }
        step3()
    }
}
