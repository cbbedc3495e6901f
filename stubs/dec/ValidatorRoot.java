// Stand-in for the host's validation library (dec): base of a declaration's Validator; it picks the
// ValidatorImpl and Parameters named by the version table's last row and runs the parse.
package dec;

import java.io.File;
import java.sql.Connection;
import java.util.List;

public class ValidatorRoot {
    /** Un rand: prima-perioada eticheta-versiune index-impl index-parametri data. */
    private String[] _dateVersionTable;
    /** Creat o singura data, serveste toate documentele. */
    private DECValidatorRoot _impl;

    protected void initialize(String name, String[] dateVersionTable) {
        _dateVersionTable = dateVersionTable;
    }

    /**
     * Valideaza fisierul si completeaza info; extractValuesFlag 1 citeste doar perioada. Cu o
     * conexiune, declaratia se scrie in baza de date cu optiunea data. Intoarce erorile (cod: mesaj).
     */
    public List<String> parseDocument(String fileName, Info info, int extractValuesFlag, Connection con,
            int option) throws Exception {
        int index = _dateVersionTable.length - 1;
        String[] row = _dateVersionTable[index].split(" ");
        if (_impl == null) {
            String pachet = getClass().getPackage().getName();
            _impl = (DECValidatorRoot) Class.forName(pachet + ".v" + row[2] + ".ValidatorImpl")
                    .getDeclaredConstructor().newInstance();
            _impl._params = Class.forName(pachet + ".parameters.Parameters_v" + row[3])
                    .getDeclaredConstructor().newInstance();
        }
        info._indexOfPair = index;
        return _impl.parse(new File(fileName), info, extractValuesFlag, con, option);
    }
}
