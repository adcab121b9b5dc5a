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
        // 执行 step1
        val step1Result = step1()

        // 用 step1 的结果跑 step2
        val shouldContinue = step2(step1Result)
        // False skips both step3 and step4.
        if (!shouldContinue) {
            return@coroutineScope
        }
        // step4 runs alongside step3; the scope waits for both, and a failure in either cancels
        // the other.
        launch { step4(step1Result) }
        step3()
    }
}
