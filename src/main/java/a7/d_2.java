/*
 * Each component field stays null until a(Context) runs, which keeps any field already set and
 * fills the rest with defaults. Order matters: i is built before c, d and e read its sizes, and e
 * and h exist before b is built from them.
 */
package a7;

import android.content.Context;

import java.util.Map;

import t7.l_2;

/**
 * Fills in missing components with defaults and creates a {@link c_2}.
 */
public final class d_2 {
    private g7.j_2 b;
    private h7.e_2 c;
    private h7.b_2 d;
    private i7.h_2 e;
    private j7.a_2 f;
    private j7.a_2 g;
    private i7.a_2.a_3 h;
    private i7.i_2 i;
    private t7.d_2 j;
    private l_2.b_2 m;
    private j7.a_2 n;
    private final Map<Class<?>, k<?, ?>> a = new a0.a_2<>();
    private int k = 4;
    private w7.g_2 l = new w7.g_2();
    private boolean o = true;

    public c_2 a(Context context) {
        if (f == null) {
            f = j7.a_2.f();
        }
        if (g == null) {
            g = j7.a_2.d();
        }
        if (n == null) {
            n = j7.a_2.b();
        }
        if (i == null) {
            i = new i7.i_2.a_2(context).i();
        }
        if (j == null) {
            j = new t7.f_2();
        }
        // A positive size from i selects h7.k with that size; zero or a negative size falls back
        // to h7.f_2.
        if (this.c == null) {
            int size = i.c();
            if (size > 0) {
                this.c = new h7.k(size);
            } else {
                this.c = new h7.f_2();
            }
        }
        if (d == null) {
            d = new h7.j_2(i.b());
        }
        if (e == null) {
            e = new i7.g_2(i.e());
        }
        if (h == null) {
            h = new i7.f_2(context);
        }
        if (b == null) {
            b = new g7.j_2(e, h, g, f, j7.a_2.h(), j7.a_2.b(), o);
        }
        // m is still null here if b(...) was never called, and it is passed on as is.
        l_2 factoryHolder = new l_2(m);
        return new c_2(context, b, e, this.c, d, factoryHolder, j, k, l.Q(), a);
    }

    void b(l_2.b_2 factory) {
        this.m = factory;
    }
}
