/*
 * Raises a V8 error value as one RuntimeException with its fields formatted.
 */
package app.engine.v8

import org.lormerex.autojspro.v8.j2v8.V8

class V8ExecutionError(message: V8.b_2) :
    RuntimeException("${message.c} (${message.b}:${message.e}:${message.f})\n${message.d}")
