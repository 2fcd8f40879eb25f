// Stand-in for J2V8's JavaCallback: a Java method called from JS with its receiver and arguments.
package org.lormerex.autojspro.v8.j2v8;

public interface JavaCallback {
    Object invoke(V8Object receiver, V8Array parameters);
}
