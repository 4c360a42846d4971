package rs.lib.json;

/**
 * Holder of a landscape's options.
 */
public class JsonData {
}
