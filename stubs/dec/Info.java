// Stand-in for the host's validation library (dec): the summary of a declaration that the validator fills.
package dec;

import java.util.LinkedHashMap;
import java.util.Map;

public class Info {
    public String _tipPerioada;
    public String _an;
    public String _luna;
    public String _perioada;
    public String _sumaControl;
    public String _cif;
    public String _denumire;
    /** Id-ul declaratiei in sistemul gazdei. */
    public long _decId;
    /** Randul din tabelul de versiuni al validatorului folosit pentru document. */
    public int _indexOfPair;
    /** Valorile puse prin setValue, in ordinea in care au fost puse. */
    public final Map<String, String> _values = new LinkedHashMap<>();

    public void setValue(String name, String value) {
        _values.put(name, value);
    }
}
