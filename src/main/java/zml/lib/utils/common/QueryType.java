package zml.lib.utils.common;

/**
 * How a query treats the model: QUERY_ONLY scores without changing it, QUERY_THEN_UPDATE scores
 * and then learns the data, UPDATE_THEN_QUERY learns the data and then scores it.
 */
public enum QueryType {
    QUERY_ONLY,
    QUERY_THEN_UPDATE,
    UPDATE_THEN_QUERY
}
