package plist;

/**
 * Exception to be thrown when format of a property list is invalid.
 */
public class PropertyListFormatException extends Exception {

	/**
	 * Carries only a message, with no cause attached.
	 */
	public PropertyListFormatException(String
    	s) { 
    	super(s);
    }
}
