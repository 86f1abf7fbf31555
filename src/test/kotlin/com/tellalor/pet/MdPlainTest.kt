/*
 * Checks MdPlain.of on one Markdown sample in which each line tests a different kind of mark.
 */
package com.tellalor.pet

import org.junit.Assert.assertEquals
import org.junit.Test

class MdPlainTest {
    @Test
    fun marksGoTextAndCodeStay() {
        val md = """
            # 标题
            **粗**、_斜_、`code`、snake_case_name、2*3*4、[链接](http://x)、![图](y.png)
            > 引用
            - 项一
            1. 二
            ---
            ```kotlin
            raw **x**
            ```
            | a | b |
            |---|---|
            | 1 | 2 |
        """.trimIndent()
        // Expected: marks and link targets dropped, fenced code kept verbatim, the rule and table
        // separator row gone, and table cells joined by two spaces.
        assertEquals("""
            标题
            粗、斜、code、snake_case_name、2*3*4、链接、图
            引用
            • 项一
            1. 二
            raw **x**
            a  b
            1  2
        """.trimIndent(), MdPlain.of(md))
    }
}
