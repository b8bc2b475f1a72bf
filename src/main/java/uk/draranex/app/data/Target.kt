package uk.draranex.app.data

/** A connect target — a record the user can call. */
data class Target(val target: String, val name: String)
