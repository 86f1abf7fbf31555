// Plain stand-in for the host's agent (no served package can be it): the reply is built from the
// user's own text; "切到<name>" switches the workspace when one title matches and answers
// switch-miss with the matching titles as candidates when several do.
package com.tellalor.pet.stub

object AgentStandIn {
    class Answer(
        val action: String,
        val say: String,
        val candidates: List<String> = emptyList(),
        val switchTo: HostStandIn.Workspace? = null,
    )

    fun answer(text: String, workspaces: List<HostStandIn.Workspace>): Answer {
        val t = text.trim()
        if (!t.startsWith("切到")) return Answer("chat", reply(t))
        val name = t.removePrefix("切到").trim()
        val hits = workspaces.filter { name.isNotEmpty() && it.title.contains(name) }
        return when (hits.size) {
            0 -> Answer("switch-miss", "没找到叫「$name」的项目。")
            1 -> Answer("switch", "好，切到《${hits[0].title}》了。", switchTo = hits[0])
            else -> Answer("switch-miss", "有 ${hits.size} 个项目都像「$name」，你说哪个？", hits.map { it.title })
        }
    }

    fun reply(text: String) = "你说的是「$text」。我记下了，需要时再叫我！"

    /** The tool row the agent shows before answering a dispatched line. */
    fun toolArgs(text: String) = "notes.md\n$text"
}
