/*
 * Abstract base holding Validator's declaration name and a public pair index.
 */
package mivadex;

public abstract class Parameters {
	/** Declaration name */
	public static final String	DECLARATION_name	= Validator.DECLARATION_name;
	public int					_indexOfPair;
}
