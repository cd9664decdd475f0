/*
 * Wraps a kind code and a target as a Kotlin function; the target is cast only when invoked, so a
 * target that does not match its kind fails at that point.
 */
package app.beauty


// Function object: kind 0 prompts the user to join an answered call, other kinds run the target.
class JoinPromptTask(private val kind: Int, private val target: Any) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                (target as PeppyConnection).promptToJoin()
            }
        }
    }
}
