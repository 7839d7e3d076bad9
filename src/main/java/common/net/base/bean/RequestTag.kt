package common.net.base.bean

/** A request's tag holding the IP its connection went to (set when the connection is acquired). */
class RequestTag(val value: String?)
