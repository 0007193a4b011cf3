package cn.m4399.operate;

/**
 * The CACHE for the data with time limit, it means that the cache will be reloaded
 * when it's expired. Use this if the value should not be reloaded so frequently.
 *
 */
public abstract class TimedCache<T> extends BaseCache<T> {

    public TimedCache(long maxAge) {
        super(maxAge);
    }

    /**
     * Reloads only when expired; a null load keeps the old value and old timestamp, so the next
     * call tries again.
     */
    public T getValue() {
        if (isExpired()) {
            T value = loadValue();
            // Cache the value only when it's loaded successfully.
            if (value != null) {
                this.value = value;
                updateTime = System.currentTimeMillis();
            }
        }

        return this.value;
    }


    /**
     * Loads a fresh value.
     *
     * @return The latest value which will be cached.
     */
    protected abstract T loadValue();
}
