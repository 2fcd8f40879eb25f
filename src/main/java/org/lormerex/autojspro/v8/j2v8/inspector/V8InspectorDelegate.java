/*
 * Declares an empty interface, so implementing it requires no methods.
 */
package org.lormerex.autojspro.v8.j2v8.inspector;

public interface V8InspectorDelegate {
}
