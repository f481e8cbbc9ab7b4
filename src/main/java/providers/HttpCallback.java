/*
 * Two-method listener that receives either an asynchronous request's success value or its failure
 * exception.
 */
package providers;

public interface HttpCallback<T> {
    void onSuccess(T response);
    void onError(Exception e);
}
