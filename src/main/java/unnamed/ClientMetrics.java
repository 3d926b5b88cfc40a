package unnamed;

/**
 * The metrics a client reports, field by field as ClientMetricsEncoder writes them.
 */
public final class ClientMetrics {
    public Object window;
    public Object logSourceMetrics;
    public Object globalMetrics;
    public Object appNamespace;
}
