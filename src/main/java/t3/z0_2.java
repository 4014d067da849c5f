package t3;

/**
 * Holds the shared coroutine dispatchers.
 */
public final class z0_2 {

    /**
     * Only instance; the constructor is private and every accessor is static.
     */
    public static final z0_2 a = new z0_2();

    private static final h0_2 b = kotlinx.coroutines.scheduling.c_2.l;

    private static final h0_2 c = p2_2.f;

    private static final h0_2 d = kotlinx.coroutines.scheduling.b_2.g;

    private z0_2() {
    }

    public static final h0_2 a() {
        return b;
    }

    public static final h0_2 b() {
        return d;
    }

    public static final d2_2 c() {
        return kotlinx.coroutines.internal.s_2.c;
    }
}
