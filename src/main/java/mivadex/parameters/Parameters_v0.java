/*
 * Subclass of Parameters that adds no fields or behaviour of its own.
 */
package mivadex.parameters;

import mivadex.Parameters;

public class Parameters_v0 extends Parameters{

}
