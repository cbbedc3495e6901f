// Stand-in for the host program: it runs one mivadex.Validator over every XML file named on the
// command line and prints each file's errors and Info.
// Folosire: Exemplu [-extrage] [-bd <url JDBC primar> <optiune> <id declaratie>] fisier.xml...
package validator;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;

import dec.Info;
import mivadex.Validator;

public class Exemplu {
    public static void main(String[] args) throws Exception {
        int i = 0;
        int extrage = 0;
        Connection con = null;
        int optiune = 0;
        long decId = 0;
        if (i < args.length && args[i].equals("-extrage")) {
            extrage = 1;
            i++;
        }
        if (i < args.length && args[i].equals("-bd")) {
            con = DriverManager.getConnection(args[i + 1]);
            con.setAutoCommit(false);
            optiune = Integer.parseInt(args[i + 2]);
            decId = Long.parseLong(args[i + 3]);
            i += 4;
        }
        Validator validator = new Validator();
        for (; i < args.length; i++) {
            Info info = new Info();
            info._decId = decId;
            List<String> erori = validator.parseDocument(args[i], info, extrage, con, optiune);
            System.out.println("== " + args[i] + ": " + erori.size() + " erori");
            for (String eroare : erori)
                System.out.println("  " + eroare);
            if (info._tipPerioada != null)
                System.out.println("  tipPerioada=" + info._tipPerioada + " an=" + info._an + " luna=" + info._luna
                        + " perioada=" + info._perioada);
            if (info._sumaControl != null)
                System.out.println("  sumaControl=" + info._sumaControl + " cif=" + info._cif + " denumire=" + info._denumire);
            for (Map.Entry<String, String> valoare : info._values.entrySet())
                System.out.println("  " + valoare.getKey() + "=" + valoare.getValue());
        }
        if (con != null)
            con.close();
    }
}
