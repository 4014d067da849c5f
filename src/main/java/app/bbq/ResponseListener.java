/*
 * Callback that receives each decoded payload, its event and the parser.
 */
package app.bbq;

public interface ResponseListener {
    void onResult(Object result, BbqEvent cmd, BbqResponseParser responder);
}
