package datastore;

import androidx.datastore.core.CorruptionException;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface DataSerializer<T> {
    /**
     * readFrom declares CorruptionException and writeTo declares IOException, so callers must handle
     * both.
     */
    Object readFrom(InputStream input,Continuation<? super T> continuation) throws CorruptionException;
    Object writeTo(T t, OutputStream outputStream,Continuation<? super Unit> continuation) throws IOException;
    T getDefaultValue();
}
