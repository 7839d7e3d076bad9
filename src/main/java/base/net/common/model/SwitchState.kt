package base.net.common.model

/** A per-request switch: NONE leaves the choice to the client's setting. */
enum class SwitchState {
    /**
     * Leaves the choice to the client's setting; TRUE or FALSE overrides it.
     */
    NONE,
    TRUE,
    FALSE
}
