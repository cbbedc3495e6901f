/*
 * Holds one F4103 element's attributes as the validator reads them. Each attribute has its text, a
 * numeric value for numeric attributes, and an ok flag. The validator calls initialization, then
 * checkTag at the start tag, then aggregation at the end tag, all on one reused instance.
 * DbAccessImpl reads the filled fields for the inserts, and ValidatorImpl.finalizareDocument reads
 * them for Info.
 */
package mivadex.v0;

import dec.DECConst;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public class F4103 extends DataObjectRoot {
    /**
     * Passed to the parent constructor; ID_INT_F4103 (0) is the only tag id this object handles.
     */
    public static final int TAG_COUNT = 1;
    public static final int ID_INT_F4103 = 0;
    /**
     * Per-declaration sets, emptied by initialization so entries never carry over into the next
     * F4103; _listaPerechiSeriaI is a TreeSet, so it keeps its strings sorted.
     */
    Set<String> listaNrAmef = new HashSet<>();
    Set<String> _listaPerechiSeriaI = new TreeSet<>();
    Set<String> _unicitateCertif = new HashSet<>();



    /**
     * Filled from insert_F4103's out parameters by DbAccessImpl.insertF4103, not by validation,
     * and left untouched by initialization.
     */
    long _decId;
    String _nrInregistrare;
    String _dataInregistrare;

    /**
     * Pattern for each attribute: the raw string, the numeric value (_f) where the attribute is
     * numeric, and whether it passed (_ok).
     */
    String _an;
    long _an_f;
    boolean _an_ok;

    String _luna;
    long _luna_f;
    boolean _luna_ok;

    String _totalPlata_A;
    long _totalPlata_A_f;
    boolean _totalPlata_A_ok;

    String _cui;
    boolean _cui_ok;

    String _den;
    boolean _den_ok;

    String _email;
    boolean _email_ok;

    String _telefon;
    long _telefon_f;
    boolean _telefon_ok;

    String _cifP;
    boolean _cifP_ok;

    String _denP;
    boolean _denP_ok;

    String _emailP;
    boolean _emailP_ok;

    String _telP;
    long _telP_f;
    boolean _telP_ok;

    String _calP;
    long _calP_f;
    boolean _calP_ok;


    String _alta_calit;
    boolean _alta_calit_ok;

    String _tip_unitate;
    long _tip_unitate_f;
    boolean _tip_unitate_ok;



    public F4103(ValidatorImpl validator, DataObjectRoot parent) {
        super(validator, parent, TAG_COUNT);
    }

    /**
     * Each next* call leaves its numeric value and verdict in the validator's shared _integerValue
     * and _attributeOK. They must be copied right after that call, before the next one overwrites
     * them. an is checked against 2018 to 2100 and luna against 1 to 12.
     */
    @Override
    public void checkTag(int idTag) {
        startValidation(idTag);

        _an = _validator.nextAttributeInInterval(2018L, 2100L, "an", 0, 1, 1);
        _an_f = _validator._integerValue;
        _an_ok = _validator._attributeOK;

        _luna = _validator.nextAttributeInInterval(1L, 12L, "luna", 0, 1, 1);
        _luna_f = _validator._integerValue;
        _luna_ok = _validator._attributeOK;
        
        // only the period is needed when extracting values
        if(_validator._extractValuesFlag == 1) 
            return;

        _totalPlata_A = _validator.nextAttributeInInterval(DECConst.LONG_0,
                DECConst.LONG_18, "totalPlata_A", 0, 1, 1);
        _totalPlata_A_f = _validator._integerValue;
        _totalPlata_A_ok = _validator._attributeOK;

        _cui = _validator.nextAttributeAsCui("cui", 1);
        _cui_ok = _validator._attributeOK;

        _den = _validator.nextAttribute("den", 200, 4, 1);
        _den_ok = _validator._attributeOK;

        _email = _validator.nextAttributeEmail("email", 200, 1);
        _email_ok = _validator._attributeOK;

        _telefon = _validator.nextAttributeInInterval(DECConst.LONG_0,
                DECConst.LONG_15, "telefon", 0, 1, 1);
        _telefon_f = _validator._integerValue;
        _telefon_ok = _validator._attributeOK;

        _cifP = _validator.nextAttributeAsNif("cifP", 1);
        _cifP_ok = _validator._attributeOK;

        _denP = _validator.nextAttribute("denP", 200, 4, 1);
        _denP_ok = _validator._attributeOK;

        _emailP = _validator.nextAttributeEmail("emailP", 200, 1);
        _emailP_ok = _validator._attributeOK;

        _telP = _validator.nextAttributeInInterval(DECConst.LONG_0,
                DECConst.LONG_15, "telP", 0, 1, 1);
        _telP_f = _validator._integerValue;
        _telP_ok = _validator._attributeOK;

        // calP accepts 1 or 2; aggregation ties the presence of alta_calit to this value.
        _calP = _validator.nextAttributeInInterval(1L,
                2L, "calP", 0, 1, 1);
        _calP_f = _validator._integerValue;
        _calP_ok = _validator._attributeOK;
        
        // Unlike the other attributes, alta_calit passes 0 as the last argument; its presence is
        // checked against calP in aggregation.
        _alta_calit = _validator.nextAttribute("alta_calit", 200, 4, 0);
        _alta_calit_ok = _validator._attributeOK;

        _tip_unitate = _validator.nextAttributeInInterval(1L, 2L, "tip_unitate", 0, 1, 1);
        _tip_unitate_f = _validator._integerValue;
        _tip_unitate_ok = _validator._attributeOK;

        // Reached only when the extract flag is not 1, since the early return above skips it.
        endValidation(idTag);
    }

    /**
     * R03 compares totalPlata_A's numeric value with _cntAMEF. ValidatorImpl resets that count at
     * the F4103 start and increments it at each AMEF end tag, so when this end tag runs it holds
     * the number of AMEF elements. For example, totalPlata_A 3 with two AMEF elements gives an
     * error with parameters 3 and 2.
     */
    @Override
    public void aggregation(int idTag) {

        if(_totalPlata_A_f != _validator._cntAMEF) {
            _validator.addError(1, "R03", "", _validator.fillParams("totalPlata_A (@0@) = numarul de aparitii al tag-ului AMEF (@1@)",
                    new Object[] {_totalPlata_A, String.valueOf(_validator._cntAMEF)}));
        }

        // alta_calit is required when calP is 2 and must be absent when calP is 1; any other
        // _calP_f, such as the 0 set by initialization, triggers neither rule.
        if(_calP_f == 2 && _alta_calit  == null) {
            _validator.addError(1, "R16.1", "", _validator.fillParams("Daca calP == 2 atunci atributul alta_calit trebuie sa fie completat", new Object[] {}));
        }
        if(_calP_f == 1 && _alta_calit  != null) {
            _validator.addError(1, "R16.2", "", _validator.fillParams("Daca calP == 1 atunci atributul alta_calit nu trebuie sa fie completat", new Object[] {}));
        }
    }
    /**
     * Runs at each F4103 start tag before checkTag, so no value from an earlier document can pass
     * for a newly read one.
     */
    public void initialization() {
        this.listaNrAmef.clear();
        this._listaPerechiSeriaI.clear();
        this._unicitateCertif.clear();
        
        _an = null;
        _an_f = 0;
        _an_ok = false;

        _luna = null;
        _luna_f = 0;
        _luna_ok = false;

        _totalPlata_A = null;
        _totalPlata_A_f = 0;
        _totalPlata_A_ok = false;

        _cui = null;
        _cui_ok = false;

        _den = null;
        _den_ok = false;

        _email = null;
        _email_ok = false;

        _telefon = null;
        _telefon_f = 0;
        _telefon_ok = false;

        _cifP = null;
        _cifP_ok = false;

        _denP = null;
        _denP_ok = false;

        _emailP = null;
        _emailP_ok = false;

        _telP = null;
        _telP_f = 0;
        _telP_ok = false;

        _calP = null;
        _calP_f = 0;
        _calP_ok = false;

        _alta_calit = null;
        _alta_calit_ok = false;

        _tip_unitate = null;
        _tip_unitate_f = 0;
        _tip_unitate_ok = false;
    }
}
