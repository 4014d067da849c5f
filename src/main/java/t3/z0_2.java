package t3;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.MainCoroutineDispatcher;
import kotlinx.coroutines.Unconfined;

/**
 * Holds the shared coroutine dispatchers.
 */
public final class z0_2 {

    /**
     * Only instance; the constructor is private and every accessor is static.
     */
    public static final z0_2 a = new z0_2();

    private static final CoroutineDispatcher b = kotlinx.coroutines.scheduling.DefaultScheduler.INSTANCE;

    private static final CoroutineDispatcher c = Unconfined.INSTANCE;

    private static final CoroutineDispatcher d = kotlinx.coroutines.scheduling.DefaultIoScheduler.INSTANCE;

    private z0_2() {
    }

    public static final CoroutineDispatcher a() {
        return b;
    }

    public static final CoroutineDispatcher b() {
        return d;
    }

    public static final MainCoroutineDispatcher c() {
        return kotlinx.coroutines.internal.MainDispatcherLoader.dispatcher;
    }
}
