// Stand-in for J2V8's void function callback.
package org.lormerex.autojspro.v8.j2v8;

public interface b_2 {
    void a(V8Array params);
}
