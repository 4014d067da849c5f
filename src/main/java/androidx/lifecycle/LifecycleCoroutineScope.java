package androidx.lifecycle;

import kotlinx.coroutines.CoroutineScope;

/**
 * Declares no members and adds nothing beyond CoroutineScope.
 */
public abstract class LifecycleCoroutineScope implements CoroutineScope {
}
