package common.net.base.plugin

/**
 * The HTTP call an event belongs to.
 */
interface HttpCall
