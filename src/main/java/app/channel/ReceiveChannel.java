/*
 * Receive side of a channel: iteration, a non-suspending poll and a suspending receive.
 */
package app.channel;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.channels.ChannelIterator;

public interface ReceiveChannel<E> {
    ChannelIterator<E> iterator();

    Object pollReceive();

    Object receive(Continuation<? super E> continuation);
}
