package platform;

/**
 * Implemented by enums whose stored value differs from their ordinal.
 */
public interface OQValueToOrdinalMap {

    // maps an enum constant's assigned value to its ordinal

    public int valueToOrdinal();
    public int value();

}
