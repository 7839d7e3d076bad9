/*
 * Declares an empty class with no members or behaviour.
 */
package httpdns.dao

class Placeholder
