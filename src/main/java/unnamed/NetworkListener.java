/*
 * Single callback receiving an HttpRequest; the implementers shown check success, then parse data.
 */
package unnamed;

/**
 * 网络操作回调
 */
public interface NetworkListener {
    public void onResponse(HttpRequest request);
}
