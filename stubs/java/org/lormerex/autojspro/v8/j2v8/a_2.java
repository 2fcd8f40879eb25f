// Stand-in for J2V8's function callback: the body of a V8Function made from Java.
package org.lormerex.autojspro.v8.j2v8;

public interface a_2 {
    Object a(V8Array params);
}
