// Stand-in for the host's validation library (dec): base of a declaration's database access.
package dec;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DECDbAccessRoot {
    protected Connection _connection;
    /** Erorile de tip > 1, raportate de biblioteca impreuna cu cele ale documentului. */
    final List<String> _erori = new ArrayList<>();

    public String connectDB(Connection con) {
        _connection = con;
        return null;
    }

    /** Citeste mesajul (parametrul de iesire 1) si tipul erorii (parametrul 2). */
    protected String establishResults(CallableStatement cstmt, String type) throws SQLException {
        return establishResults(cstmt.getString(1), cstmt.getInt(2), type);
    }

    protected String establishResults(String message, int typeErr, String type) {
        if (typeErr > 1) {
            LogTrace.log(type + ": " + message, typeErr);
            _erori.add(type + ": " + message);
        }
        return message;
    }
}
