/*
 * Maps the three supported platform identifiers to display labels: nombre gives full names, corto
 * compact ones.
 */
package pe.seldenex.coder.data

/** Las plataformas soportadas y sus nombres visibles. */
object Plataformas {
    const val CLAUDE = "claude"
    const val CODEX = "codex"
    const val ANTIGRAVITY = "antigravity"

    val todas = listOf(CLAUDE, CODEX, ANTIGRAVITY)

    /**
     * Any unknown identifier is returned unchanged, so nombre("x") is "x"; corto behaves alike.
     */
    fun nombre(cli: String): String = when (cli) {
        CLAUDE -> "Claude Code"
        CODEX -> "Codex"
        ANTIGRAVITY -> "Antigravity"
        else -> cli
    }

    fun corto(cli: String): String = when (cli) {
        CLAUDE -> "Claude"
        CODEX -> "Codex"
        ANTIGRAVITY -> "Antigravity"
        else -> cli
    }
}
