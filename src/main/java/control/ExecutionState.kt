package control

/** The state a script controller reports for its script. */
enum class ExecutionState {
    RUNNING, FAILED, STOPPED, UNKNOWN
}
