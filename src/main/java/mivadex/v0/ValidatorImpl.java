/*
 * Validates an F4103 document with repeated AMEF children. It registers both tags and their
 * allowed order with the base validator. At each start and end tag it checks the element and, when
 * _writeDB is set, writes it through DbAccessImpl; at the end it copies header values into Info.
 * The F4103 and AMEF objects are created once and reused for later documents. _cntAMEF carries the
 * AMEF count from the child end tags to the F4103 end-tag check.
 */
package mivadex.v0;

import dec.DECDbAccessRoot;
import dec.DECTag;
import dec.DECValidatorRoot;
import dec.Info;

public class ValidatorImpl extends DECValidatorRoot {

    static final String  DEC_NAMESPACE = "mfp:anaf:dgti:f4103:declaratie:v2";


    static final int ID_F4103 = 0;
    static final int ID_AMEF = 1;
    

    /**
     * Static tables shared by every instance; the constructor hands them to init together with the
     * namespace.
     */
    private static DECTag _taguri[] = {
                                        new DECTag("F4103", ID_F4103, 1, 1, true),
                                        new DECTag("AMEF", ID_AMEF, 1, -1, false)
                                      };
    private static long _tabelPrecedenta[] = {
                                        start(ID_F4103),
                                        startStart(ID_AMEF, ID_F4103),

                                        startEnd(ID_AMEF, ID_AMEF),
                                        endEnd(ID_F4103, ID_AMEF),

                                        endStart(ID_AMEF, ID_AMEF)
                                       };

    /**
     * Set only by getDbAccess; finalizareDocument skips filling Info whenever it is set.
     */
    private DbAccessImpl _dbObj = null;
    
    F4103 _F4103 = null;
    AMEF _AMEF = null;

    /**
     * Reset at each F4103 start and incremented after each AMEF end tag is handled; read by
     * F4103.aggregation.
     */
    int _cntAMEF;


    public ValidatorImpl() {
        init(_taguri, _tabelPrecedenta, DEC_NAMESPACE);
    }

    /**
     * The first document creates F4103 and then AMEF with F4103 as its parent; later documents
     * only call setParams on the existing pair.
     */
    @Override
    public void initializareDocument() {
        if(_F4103 == null) {
            _F4103 = new F4103(this, null);
            _AMEF = new AMEF(this, _F4103);
        }
        else {
            _F4103.setParams();
            _AMEF.setParams();
        }
    }

    /**
     * The period fields are filled before the extract check, so during extraction (flag 1, or 2
     * once validareStartTag has changed it) only the period is set. _luna fills both _luna and
     * _perioada.
     */
    @Override
    public void finalizareDocument(Info info) {
        if(_dbObj != null)
           return;
        info._tipPerioada = "L";
        info._an = adjustString(_F4103._an);
        info._luna = adjustString(_F4103._luna);
        info._perioada = adjustString(_F4103._luna);

        if(_extractValuesFlag != 0) {
            return;
        }

        info._sumaControl = adjustString(_F4103._totalPlata_A);
        info._cif = adjustString(_F4103._cui);
        info._denumire = adjustString(_F4103._den);

        info.setValue("email", adjustString(_F4103._email));
        info.setValue("telefon", adjustString(_F4103._telefon));

        info.setValue("cifP", adjustString(_F4103._cifP));
        info.setValue("denP", adjustString(_F4103._denP));
        info.setValue("emailP", adjustString(_F4103._emailP));
        info.setValue("telP", adjustString(_F4103._telP));
        info.setValue("calP", adjustString(_F4103._calP));
        info.setValue("alta_calit", adjustString(_F4103._alta_calit));
        info.setValue("tip_unitate", adjustString(_F4103._tip_unitate));
        
    }

    @Override
    protected DECDbAccessRoot getDbAccess() {
        _dbObj = new DbAccessImpl();
        return _dbObj;
    }

    /**
     * For F4103 the order matters. The secondary connection is opened, and optionally cleared,
     * before anything is written; the fields are then cleared and read. insertF4103 runs before
     * insertF4103Con2 because the second reuses the id, number and date the first stores in
     * _F4103. Flag 1 becomes 2 once the period is read, and the method always returns 0.
     */
    public int validareStartTag(int tag) {
        switch(tag) {
            case ID_F4103:
                if(_writeDB) {
                    _dbObj.connectDB2(_info._decId, _option);
                }
                _cntAMEF = 0;
                _F4103.initialization();
                _F4103.checkTag(F4103.ID_INT_F4103);
                if(_extractValuesFlag == 1)
                    _extractValuesFlag = 2;
                if(_writeDB) {
                    _dbObj.insertF4103(_F4103);
                }
                if(_writeDB) {
                    _dbObj.insertF4103Con2(_F4103);
                }
                break;

            case ID_AMEF:
                _AMEF.initialization();
                _AMEF.checkTag(AMEF.ID_INT_AMEF);
                break;
        }
        return 0;
    }

    public int validareEndTag(int tag) {
        switch(tag) {
            case ID_AMEF:
                _AMEF.aggregation(AMEF.ID_INT_AMEF);
                if(_writeDB) {
                    _dbObj.insertAMEF(_AMEF);
                }
                if(_writeDB) {
                    _dbObj.insertAMEFCon2(_AMEF);
                }

                // Counted after the inserts, so the count includes this AMEF by the time F4103's
                // end tag is reached.
                _cntAMEF++;
                break;

            case ID_F4103:
                _F4103.aggregation(F4103.ID_INT_F4103);
                break;
        }
        return 0;
    }

    /**
     * The text returned by DbAccessImpl.endDeclaratie is discarded; errors above type 1 are only
     * logged there.
     */
    @Override
    protected void endDeclaratie(int option) {
        _dbObj.endDeclaratie(option);
    }
    
}
