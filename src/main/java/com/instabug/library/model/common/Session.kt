/*
 * One session, told from the next by its id.
 */
package com.instabug.library.model.common

data class Session(val id: String)
