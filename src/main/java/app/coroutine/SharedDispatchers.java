/*
 * Gives static access to the default, IO and main coroutine dispatchers, so every caller gets the
 * same instances.
 */
package app.coroutine;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.MainCoroutineDispatcher;
import kotlinx.coroutines.Unconfined;

/**
 * Holds the shared coroutine dispatchers.
 */
public final class SharedDispatchers {

    /**
     * Only instance; the constructor is private and every accessor is static.
     */
    public static final SharedDispatchers INSTANCE = new SharedDispatchers();

    private static final CoroutineDispatcher DEFAULT = kotlinx.coroutines.scheduling.DefaultScheduler.INSTANCE;

    private static final CoroutineDispatcher UNCONFINED = Unconfined.INSTANCE;

    private static final CoroutineDispatcher IO = kotlinx.coroutines.scheduling.DefaultIoScheduler.INSTANCE;

    private SharedDispatchers() {
    }

    public static final CoroutineDispatcher getDefault() {
        return DEFAULT;
    }

    public static final CoroutineDispatcher getIO() {
        return IO;
    }

    public static final MainCoroutineDispatcher getMain() {
        // Unlike the others, this is read from MainDispatcherLoader on each call instead of being
        // held in a static field of this class.
        return kotlinx.coroutines.internal.MainDispatcherLoader.dispatcher;
    }
}
