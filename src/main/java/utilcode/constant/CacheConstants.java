package utilcode.constant;

/**
 * <pre>
 *     desc   : 缓存时间
 * </pre>
 */
public interface CacheConstants {
    /**
     * Durations counted in seconds, so SEC is the base unit.
     */
    int SEC = 1;
    int MIN = 60;
    int HOUR = 3600;
    /**
     * 24 × 3600 = 86400.
     */
    int DAY = 86400;
}
