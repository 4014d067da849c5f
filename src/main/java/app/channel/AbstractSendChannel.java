package app.channel;

import kotlinx.coroutines.internal.b0_2;

import app.function.KeyValue;
import app.util.UnitValue;

public abstract class AbstractSendChannel<E> extends kotlinx.coroutines.internal.o_2 implements SendChannel<E> {
    public abstract void completeSendClosed(ClosedChannel<?> closedChannel);

    @Override
    public b0_2 offerResult() {
        // The default offer outcome is success; ClosedChannel overrides it to return itself.
        return ChannelSymbols.OFFER_SUCCESS;
    }

    /**
     * Null means no handler runs for undelivered elements.
     */
    public KeyValue<Throwable, UnitValue> getUndeliveredHandler(E element) {
        return null;
    }
}
