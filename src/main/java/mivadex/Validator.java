package mivadex;

import dec.ValidatorRoot;

/**
 * PLEASE DO NOT MODIFY THIS CODE !!!
 */
public class Validator extends ValidatorRoot {
    public static final String DECLARATION_name = "f4103";

    private static String[] _dateVersionTable = { "2018-01 J2.0.0 0 0 2019-03-22" };
	
public Validator() {
		initialize(DECLARATION_name, _dateVersionTable);
}	//	Validator

} // Validator
