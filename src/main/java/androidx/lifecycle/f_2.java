package androidx.lifecycle;

import coroutines.ScopeHolder;

/**
 * Declares no members and adds nothing beyond ScopeHolder.
 */
public abstract class f_2 implements ScopeHolder {
}
