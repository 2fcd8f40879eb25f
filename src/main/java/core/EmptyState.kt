package core

/**
 * State of a job that has no handlers yet: new (not active) or active.
 */
class EmptyState(@JvmField val isActive: Boolean) {
    override fun toString() = "Empty{${if (isActive) "Active" else "New"}}"
}
