/*
 * Reads the class or method name of one fixed frame of the current thread's stack trace.
 */
package com.fx.baselibrary.util

object TrackUtil {

    /**
     * 获取当前Kotlin语言的类名
     */
    fun currentClass(): String {
        // Index 3 counts frames from the top of the trace, so the frame reached depends on the
        // runtime's own frames and on how this is called; an extra wrapper call shifts the result.
        return Thread.currentThread().stackTrace[3].className
    }

    /**
     * 获取当前正在运行的方法名
     */
    fun currentMethod(): String {
        return Thread.currentThread().stackTrace[3].methodName
    }
}
