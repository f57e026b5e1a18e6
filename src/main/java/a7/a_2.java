/*
 * Abstract u7.a_2 subtype: subclasses supply a class set via d(); e() returns null.
 */
package a7;

import java.util.Set;

import t7.l_2;

abstract class a_2 extends u7.a_2 {
    abstract Set<Class<?>> d();

    l_2.b_2 e() {
        return null;
    }
}
