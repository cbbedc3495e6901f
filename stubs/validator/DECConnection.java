// Stand-in for the host's named connections (validator.DECConnection): the JDBC URL of a connection
// comes from the system property <name>.url, e.g. -DconAmef.url=jdbc:postgresql://...
package validator;

import java.sql.Connection;
import java.sql.DriverManager;

public class DECConnection {
    private static String _eroareConectare;

    /** Conexiunea cu numele dat, fara autocommit; null daca nu s-a putut deschide. */
    public static Connection getConnection(String name) {
        _eroareConectare = null;
        String url = System.getProperty(name + ".url");
        try {
            if (url == null)
                throw new IllegalStateException("conexiunea " + name + " nu este configurata (" + name + ".url)");
            Connection con = DriverManager.getConnection(url);
            con.setAutoCommit(false);
            return con;
        }
        catch (Exception ex) {
            _eroareConectare = ex.toString();
            return null;
        }
    }

    public static String getEroareConectare() {
        return _eroareConectare;
    }
}
