/*
 * Writes a validated declaration to two databases through stored calls in f4103_loader. One is the
 * primary connection handed to connectDB; the other is a secondary connection that connectDB2
 * opens by reflection. Statements on each connection are prepared once and reused for every row.
 * The insert, delete and validation methods each fill their statement's inputs, run it and return
 * the inherited establishResults outcome, and they turn any Throwable into a severity-4 result
 * under the same type label. endDeclaratie closes a declaration by first committing or rolling
 * back the secondary connection and then calling end_declaratie on the primary one.
 */
package mivadex.v0;

import dec.DECDbAccessRoot;
import dec.LogTrace;

import java.lang.reflect.Method;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;

public class DbAccessImpl extends DECDbAccessRoot {
   /**
    * Prepared in connectDB on the primary connection and reused for every later call.
    */
   private CallableStatement cstmtEndDeclaratie;
   private CallableStatement cstmtF4103;
   private CallableStatement cstmtAMEF;
   private CallableStatement cstmtValidariFinale;

   /**
    * Prepared in connectDB2 on the secondary connection; like the two statements below, they stay
    * null until that call gets a connection.
    */
   private CallableStatement cstmtF4103Con2;
   private CallableStatement cstmtAMEFCon2;

   /**
    * Secondary connection; once it is non-null, connectDB2 neither opens nor prepares anything
    * again, so each instance prepares its secondary statements only once.
    */
   private Connection _connection2;
   private CallableStatement cstmtDelCon2;
   private CallableStatement cstmtValidariFinaleCon2;

   /**
    * Calls super.connectDB first so that its result is what gets returned, then prepares the four
    * primary statements on the inherited _connection. Any Throwable, including one from the super
    * call, replaces that result with the exception's text.
    */
   @Override
   public String connectDB(Connection con) {
      String ret = null;
      try {
         ret = super.connectDB(con);
         cstmtEndDeclaratie = _connection.prepareCall("{? = call f4103_loader.end_declaratie(?, ?)}");
         cstmtF4103 = _connection.prepareCall("{? = call f4103_loader.insert_F4103(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}");
         cstmtAMEF = _connection.prepareCall("{? = call f4103_loader.insert_AMEF(?, ?)}");
         cstmtValidariFinale = _connection.prepareCall("{? = call f4103_loader.validari_finale(?)}");

         return ret;
      }
      catch(Throwable ex1) {
         return ex1.toString();
      }
   }

   /**
    * Opens the secondary connection on first use and prepares its four statements. A nonzero
    * option also runs delCon2 for decId, both on the first call and on every later one.
    * ValidatorImpl passes _info._decId and _option here at each F4103 start tag.
    */
   public void connectDB2(long decId, long option) {
      // Already connected: reflection and preparation are skipped and only the optional delete
      // runs.
      if(_connection2 != null) {
        if(option != 0) {
          delCon2(decId);
        }
        return;
      }
      try {
         // the secondary connection is provided by validator.DECConnection, loaded by reflection
         Class cls = Class.forName("validator.DECConnection");
         Method method = cls.getMethod("getConnection", String.class);
         
         // getConnection is invoked as a static method (null target) with the key conAmef; a null
         // return means no connection was obtained.
         _connection2 = (Connection)method.invoke(null, "conAmef");
         if(_connection2 == null) {
            method = cls.getMethod("getEroareConectare");
            String err = (String) method.invoke(null);
            // The fixed message is used when the reported error is null or at most one character
            // after trimming; for example, " x " trims to "x" (length 1) and is replaced.
            if(err == null || err.trim().length() <= 1)
               err = "eroare conexiune secundara";
            // The failure is reported only through establishResults with severity 4. _connection2
            // stays null, so the next call tries to connect again.
            establishResults(err, 4, "conectare la BD secundara");
            return;
         }
         // The secondary insert_F4103 takes one more argument than the primary one:
         // insertF4103Con2 passes the id, number and date that insertF4103 got back, plus
         // _tip_unitate.
         cstmtF4103Con2 = _connection2.prepareCall("{? = call f4103_loader.insert_F4103(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}");
         cstmtAMEFCon2 = _connection2.prepareCall("{? = call f4103_loader.insert_AMEF(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}");
         cstmtDelCon2 = _connection2.prepareCall("{? = call f4103_loader.delete_all(?, ?)}");
         cstmtValidariFinaleCon2 = _connection2.prepareCall("{? = call f4103_loader.validari_finale(?)}");
         // The delete runs only after preparation, because delCon2 uses cstmtDelCon2.
         if(option != 0)
            delCon2(decId);
      }
      catch(Throwable ex1) {
         // Failures in class lookup, reflection or preparation end here as a severity-4 result
         // instead of propagating.
         establishResults(ex1.toString(), 4, "conectare la BD secundara");
      }
   }

   /**
    * Finishes the declaration on both connections and returns the text from end_declaratie or an
    * exception text, which may be null. The secondary connection is committed when option is
    * non-negative and rolled back otherwise. If that throws, option becomes -3 before it is sent
    * to end_declaratie as parameter 3.
    */
   public String endDeclaratie(int option) {
       String errorText = null;
       int typeErr = 0;

       try {
           if(option >= 0 && typeErr <= 1)
               _connection2.commit();
           else
               _connection2.rollback();
       }
       catch(Throwable ex) {
           // A failure here carries forward only through option -3: errorText and typeErr are
           // overwritten if the end_declaratie call below succeeds.
           typeErr = 4;
           option = -3;
           errorText = "connection2: " + ex.toString();
       }

       try {
           cstmtEndDeclaratie.registerOutParameter(1, Types.VARCHAR);
           cstmtEndDeclaratie.registerOutParameter(2, Types.INTEGER);
           cstmtEndDeclaratie.setInt(3, option);
           cstmtEndDeclaratie.execute();
           // Reading the out values has its own catch, so a failure after a successful execute
           // still yields typeErr 4 and the exception text.
           try {
              errorText = cstmtEndDeclaratie.getString(1);
              typeErr = cstmtEndDeclaratie.getInt(2);
           }
           catch(Throwable ex) {
              option = -3;
              typeErr = 4;
              errorText = ex.toString();
           }
       }
       catch(Throwable ex) {
           option = -3;
           typeErr = 4;
           errorText = ex.toString();
       }
       // Only types above 1 are logged, at level 2; for example, typeErr 1 with a message returns
       // the message without logging it.
       if(typeErr > 1)
          LogTrace.log("eroare endDeclaratie: " + errorText, 2);

       return errorText;
   }
   /**
    * Runs insert_F4103 on the primary connection and copies out parameters 16 (BIGINT), 17 and 18
    * into t._decId, t._nrInregistrare and t._dataInregistrare. insertF4103Con2 sends those three
    * fields on, so for the same object it must run after this method.
    */
   public String insertF4103(F4103 t) {
      final String type = "F4103";
      try {
          cstmtF4103.registerOutParameter(1, Types.VARCHAR);
          cstmtF4103.registerOutParameter(2, Types.INTEGER);
          cstmtF4103.registerOutParameter(16, Types.BIGINT);
          cstmtF4103.registerOutParameter(17, Types.VARCHAR);
          cstmtF4103.registerOutParameter(18, Types.VARCHAR);
          
          cstmtF4103.setString(3, t._an);
          cstmtF4103.setString(4, t._luna);
          cstmtF4103.setString(5, t._totalPlata_A);
          cstmtF4103.setString(6, t._cui);
          cstmtF4103.setString(7, t._den);
          cstmtF4103.setString(8, t._email);
          cstmtF4103.setString(9, t._telefon);
          cstmtF4103.setString(10, t._cifP);
          cstmtF4103.setString(11, t._denP);
          cstmtF4103.setString(12, t._emailP);
          cstmtF4103.setString(13, t._telP);
          cstmtF4103.setString(14, t._calP);
          cstmtF4103.setString(15, t._alta_calit);
          
          cstmtF4103.execute();

          // Read only after execute; if execute throws, t keeps whatever values these three fields
          // already held.
          t._decId = cstmtF4103.getLong(16);
          t._nrInregistrare = cstmtF4103.getString(17);
          t._dataInregistrare = cstmtF4103.getString(18);

          return establishResults(cstmtF4103, type);
      }
      catch(Throwable ex) {
          return establishResults(ex.toString(), 4, type);
      }
   }

   /**
    * Positions 3 to 15 carry the same 13 fields as insertF4103. Positions 16 to 19 carry the three
    * values written back by insertF4103, then _tip_unitate.
    */
   public String insertF4103Con2(F4103 t) {
      final String type = "F4103 Con2";
      try {
          cstmtF4103Con2.registerOutParameter(1, Types.VARCHAR);
          cstmtF4103Con2.registerOutParameter(2, Types.INTEGER);

          cstmtF4103Con2.setString(3, t._an);
          cstmtF4103Con2.setString(4, t._luna);
          cstmtF4103Con2.setString(5, t._totalPlata_A);
          cstmtF4103Con2.setString(6, t._cui);
          cstmtF4103Con2.setString(7, t._den);
          cstmtF4103Con2.setString(8, t._email);
          cstmtF4103Con2.setString(9, t._telefon);
          cstmtF4103Con2.setString(10, t._cifP);
          cstmtF4103Con2.setString(11, t._denP);
          cstmtF4103Con2.setString(12, t._emailP);
          cstmtF4103Con2.setString(13, t._telP);
          cstmtF4103Con2.setString(14, t._calP);
          cstmtF4103Con2.setString(15, t._alta_calit);

          cstmtF4103Con2.setLong(16, t._decId);
          cstmtF4103Con2.setString(17, t._nrInregistrare);
          cstmtF4103Con2.setString(18, t._dataInregistrare);
          cstmtF4103Con2.setString(19, t._tip_unitate);

          cstmtF4103Con2.execute();
          return establishResults(cstmtF4103Con2, type);
      }
      catch(Throwable ex) {
          return establishResults(ex.toString(), 4, type);
      }
   }
   
   /**
    * Sends only t._cif_entit on the primary connection; the full set of fields goes to the
    * secondary call in insertAMEFCon2.
    */
   public String insertAMEF(AMEF t) {
      final String type = "AMEF";
      try {
          cstmtAMEF.registerOutParameter(1, Types.VARCHAR);
          cstmtAMEF.registerOutParameter(2, Types.INTEGER);

          cstmtAMEF.setString(3, t._cif_entit);


          cstmtAMEF.execute();
          return establishResults(cstmtAMEF, type);
      }
      catch(Throwable ex) {
          return establishResults(ex.toString(), 4, type);
      }
   }
   
   /**
    * Parameters 3 to 27 carry t's fields in a fixed order that has to match the secondary
    * insert_AMEF; parameter 7 is always sent as null.
    */
   public String insertAMEFCon2(AMEF t) {
      final String type = "AMEF Con2";
      try {
          cstmtAMEFCon2.registerOutParameter(1, Types.VARCHAR);
          cstmtAMEFCon2.registerOutParameter(2, Types.INTEGER);

          cstmtAMEFCon2.setString(3, t._NUI);
          cstmtAMEFCon2.setString(4, t._seriaI);
          cstmtAMEFCon2.setString(5, t._nr_aviz_ICI);
          cstmtAMEFCon2.setString(6, t._data_aviz_ICI);
          cstmtAMEFCon2.setString(7, null);
          cstmtAMEFCon2.setString(8, t._certifFinal);
          cstmtAMEFCon2.setString(9, t._stare_AMEF);
          cstmtAMEFCon2.setString(10, t._factor_AMEF);
          cstmtAMEFCon2.setString(11, t._doc_AMEF);
          cstmtAMEFCon2.setString(12, t._doc_alte_AMEF);
          cstmtAMEFCon2.setString(13, t._seria_doc);
          cstmtAMEFCon2.setString(14, t._nr_doc);
          cstmtAMEFCon2.setString(15, t._data_doc);
          cstmtAMEFCon2.setString(16, t._cif_entit);
          cstmtAMEFCon2.setString(17, t._den_entit);
          cstmtAMEFCon2.setString(18, t._certif);
          cstmtAMEFCon2.setString(19, t._certif1);
          cstmtAMEFCon2.setString(20, t._certif2);
          cstmtAMEFCon2.setString(21, t._bifa_LA);
          cstmtAMEFCon2.setString(22, t._bifa_cor);
          cstmtAMEFCon2.setString(23, t._seria_F);
          cstmtAMEFCon2.setString(24, t._nr_F);
          cstmtAMEFCon2.setString(25, t._data_F);
          cstmtAMEFCon2.setString(26, t._cif_F);
          cstmtAMEFCon2.setString(27, t._den_F);

          cstmtAMEFCon2.execute();
          return establishResults(cstmtAMEFCon2, type);
      }
      catch(Throwable ex) {
          return establishResults(ex.toString(), 4, type);
      }
   }
   /**
    * Runs delete_all on the secondary connection for the declaration id in decId. connectDB2
    * calls it when option is nonzero.
    */
   public String delCon2(long decId) {
      final String type = "del_Con2";
      try {
            cstmtDelCon2.registerOutParameter(1, Types.VARCHAR);
            cstmtDelCon2.registerOutParameter(2, Types.INTEGER);
          
            cstmtDelCon2.setLong(3, decId);

            cstmtDelCon2.execute();
            return establishResults(cstmtDelCon2, type);
      }
      catch(Throwable ex) {
          return establishResults(ex.toString(), 4, type);
      }
   }
   
   /**
    * Takes no input and runs validari_finale on the secondary connection with only its two out
    * parameters registered.
    */
   public String validariFinaleCon2() {
      final String type = "validariFinaleCon2";
      try {
            cstmtValidariFinaleCon2.registerOutParameter(1, Types.VARCHAR);
            cstmtValidariFinaleCon2.registerOutParameter(2, Types.INTEGER);
          
            cstmtValidariFinaleCon2.execute();
            return establishResults(cstmtValidariFinaleCon2, type);
      }
      catch(Throwable ex) {
          return establishResults(ex.toString(), 4, type);
      }
   }   
}
