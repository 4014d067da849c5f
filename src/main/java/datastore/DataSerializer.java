package datastore;

import base.UnitValue;
import d3.d_2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface DataSerializer<T> {
    /**
     * readFrom declares WrappedException and writeTo declares IOException, so callers must handle
     * both.
     */
    Object readFrom(InputStream input,d_2<? super T> continuousContinuation) throws WrappedException;
    Object writeTo(T t, OutputStream outputStream,d_2<? super UnitValue> continuousContinuation) throws IOException;
    T getDefaultValue();
}
