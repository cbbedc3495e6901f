/*
 * Validates one AMEF element of a declaration. checkTag reads the element's attributes from the
 * shared validator in a fixed sequence and keeps three things for each: the raw text, a parsed
 * value where there is one, and an _ok flag. aggregation then applies cross-field rules. It
 * records errors on the validator and uses collections on the F4103 parent to catch duplicates
 * across sibling elements. initialization clears every instance field so one object can be reused,
 * and creates the static certificate verifier. aggregation therefore depends on checkTag having
 * filled the fields and on initialization having created _verifyCertificate.
 */
package mivadex.v0;

import dec.DECConst;
import dec.LogTrace;

import mivadex.Eroare;
import mivadex.VerificareSemnatura;

import java.util.Date;

/**
 * One instance is reused per element. State from the previous element survives until
 * initialization clears it.
 */
public class AMEF extends DataObjectRoot {

   /**
    * Passed to the superclass constructor as the tag count; ID_INT_AMEF is the only tag id
    * declared here.
    */
   final public static int TAG_COUNT = 1;
   
   final public static int ID_INT_AMEF = 0;
   
   /**
    * Written only in aggregation's certificate-only branch, and only when verificare returns no
    * error; otherwise they stay null after initialization.
    */
   String _certifFinal;
   /**
    * Holds characters 3900 to 7800 of the certificate text; _certif2 holds everything from 7800
    * on.
    */
   String _certif1;
   String _certif2;
   
   /**
    * Static, so every AMEF instance shares one verifier. aggregation reads getX509Cert from it
    * right after its own verificare call.
    */
   static VerificareSemnatura _verifyCertificate;
   
   // AMEF
   String _NUI;
   /**
    * Each attribute uses the same pattern: the raw string (null when absent), a parsed _f value
    * where one exists, and an _ok flag copied from the validator right after the read.
    */
   long _NUI_f; boolean _NUI_ok;
   
   String _seriaI;
   boolean _seriaI_ok;
   
   String _nr_aviz_ICI;
   boolean _nr_aviz_ICI_ok;
   
   String _data_aviz_ICI;
   Date _data_aviz_ICI_f; boolean _data_aviz_ICI_ok;
   
   String _certif;
   boolean _certif_ok;

   // sectiunea IV
   String _stare_AMEF;
   long _stare_AMEF_f; boolean _stare_AMEF_ok;
   
   // sectiunea V
   String _factor_AMEF;
   long _factor_AMEF_f; boolean _factor_AMEF_ok;
   
   String _doc_AMEF;
   long _doc_AMEF_f; boolean _doc_AMEF_ok;
   
   String _doc_alte_AMEF;
   boolean _doc_alte_AMEF_ok;
   
   String _seria_doc;
   boolean _seria_doc_ok;
   
   String _nr_doc;
   boolean _nr_doc_ok;
   
   String _data_doc;
   Date _data_doc_f; boolean _data_doc_ok;
   
   String _cif_entit;
   boolean _cif_entit_ok;
   
   String _den_entit;
   boolean _den_entit_ok;
   
   // sectiunea VI
   String _bifa_LA;
   long _bifa_LA_f; boolean _bifa_LA_ok;

   String _bifa_cor;
   long _bifa_cor_f; boolean _bifa_cor_ok;
   
   String _seria_F;
   boolean _seria_F_ok;
   
   String _nr_F;
   boolean _nr_F_ok;
   
   String _data_F;
   Date _data_F_f; boolean _data_F_ok;
   
   String _cif_F;
   long _cif_F_f; boolean _cif_F_ok;
   
   String _den_F;
   boolean _den_F_ok;
   
   public AMEF(ValidatorImpl validator, DataObjectRoot parent) {
      super(validator, parent, TAG_COUNT );
      
   }
   public void checkTag(int idTag) {

      startValidation(idTag);
      
      // The parsed number and the flag are left in _validator._integerValue and
      // _validator._attributeOK. They must be copied before the next nextAttribute call, which
      // overwrites them.
      _NUI = _validator.nextAttributeInInterval(DECConst.LONG_0, DECConst.LONG_10, "NUI", 0, 1, 0);
      _NUI_f = _validator._integerValue;
      _NUI_ok = _validator._attributeOK;
      
      // For string attributes only the text and the flag are kept. No parsed form is read back
      // from the validator.
      _seriaI = _validator.nextAttribute("seriaI", 50, 4, 0);
      _seriaI_ok = _validator._attributeOK;
      
      _nr_aviz_ICI = _validator.nextAttribute("nr_aviz_ICI", 10, 4, 0);
      _nr_aviz_ICI_ok = _validator._attributeOK;
      
      
      // Date attributes take their parsed value from _validator._dateValue, which is also shared
      // and overwritten by the next read.
      _data_aviz_ICI = _validator.nextAttribute("data_aviz_ICI", 0, 3, 0);
      _data_aviz_ICI_f = _validator._dateValue;
      _data_aviz_ICI_ok = _validator._attributeOK;
      
      
      _certif = _validator.nextAttribute("certif", 10000, 4, 0);
      _certif_ok = _validator._attributeOK;
      
      // The interval bounds limit stare_AMEF to 1..8. factor_AMEF is limited to 1..6, and doc_AMEF
      // and bifa_LA to 1..3.
      _stare_AMEF = _validator.nextAttributeInInterval(1L, 8L, "stare_AMEF", 0, 1, 0);
      _stare_AMEF_f = _validator._integerValue;
      _stare_AMEF_ok = _validator._attributeOK;
      
      _factor_AMEF = _validator.nextAttributeInInterval(1L, 6L, "factor_AMEF", 0, 1, 0);
      _factor_AMEF_f = _validator._integerValue;
      _factor_AMEF_ok = _validator._attributeOK;
      
      _doc_AMEF = _validator.nextAttributeInInterval(1L, 3L, "doc_AMEF", 0, 1, 0);
      _doc_AMEF_f = _validator._integerValue;
      _doc_AMEF_ok = _validator._attributeOK;
      
      _doc_alte_AMEF= _validator.nextAttribute("doc_alte_AMEF", 200, 4, 0);
      _doc_alte_AMEF_ok = _validator._attributeOK;
      
      _seria_doc= _validator.nextAttribute("seria_doc", 50, 4, 0);
      _seria_doc_ok = _validator._attributeOK;
      
      _nr_doc = _validator.nextAttribute("nr_doc", 50, 4, 0);
      _nr_doc_ok = _validator._attributeOK;
      
      _data_doc = _validator.nextAttribute("data_doc", 0, 3, 0);
      _data_doc_f = _validator._dateValue;
      _data_doc_ok = _validator._attributeOK;
      
      // A CUI read keeps only the text. cif_F below is read with nextAttributeAsCif and also keeps
      // _integerValue.
      _cif_entit = _validator.nextAttributeAsCui("cif_entit", 0);
      _cif_entit_ok = _validator._attributeOK;
      
      _den_entit= _validator.nextAttribute("den_entit", 200, 4, 0);
      _den_entit_ok = _validator._attributeOK;
      
      _bifa_LA = _validator.nextAttributeInInterval(1L, 3L, "bifa_LA", 0, 1, 0);
      _bifa_LA_f = _validator._integerValue;
      _bifa_LA_ok = _validator._attributeOK;
      
      // An interval of 1..1 means the only accepted value for bifa_cor is 1.
      _bifa_cor = _validator.nextAttributeInInterval(1L, 1L, "bifa_cor", 0, 1, 0);
      _bifa_cor_f = _validator._integerValue;
      _bifa_cor_ok = _validator._attributeOK;
      
      _seria_F= _validator.nextAttribute("seria_F", 50, 4, 0);
      _seria_F_ok = _validator._attributeOK;
      
      _nr_F = _validator.nextAttribute("nr_F", 50, 4, 0);
      _nr_F_ok = _validator._attributeOK;
      
      _data_F = _validator.nextAttribute("data_F", 0, 3, 0);
      _data_F_f = _validator._dateValue;
      _data_F_ok = _validator._attributeOK;
      
      _cif_F = _validator.nextAttributeAsCif("cif_F", 0);
      _cif_F_f = _validator._integerValue;
      _cif_F_ok = _validator._attributeOK;
      
      _den_F= _validator.nextAttribute("den_F", 200, 4, 0);
      _den_F_ok = _validator._attributeOK;
     
      // Ends the validation step opened by startValidation with the same tag id.
      endValidation(idTag);

   }

   public void aggregation(int idTag) {

      // Throws ClassCastException if this element's parent is not an F4103.
      F4103 parinte = (F4103) _parent;
      
      String tripleta = null;
      long nrSectiuni = 0;
      Eroare eroare;
      
      // NUI - optional
      if (_NUI != null) {
         // R19
         if (_NUI.length() < 10){
            // Only a length below 10 triggers R19. For example, "12345" has length 5 and is
            // reported.
            _validator.addError( 1, "R19", "", _validator.fillParams("NUI (@0@) trebuie sa fie format din 10 caractere numerice", new Object[]{_NUI}));    
         }
         // The first occurrence of a NUI is added to the parent's list. Later equal values are
         // reported as R19.1 and not added again.
         if (parinte.listaNrAmef.contains(_NUI)){
            _validator.addError( 1, "R19.1", "", _validator.fillParams("NUI (@0@) trebuie sa fie unic / formular", new Object[]{_NUI}));
         } else {
            parinte.listaNrAmef.add(_NUI);
         }    
      }
      // R19.2
      if(_NUI == null && ( _seriaI == null || _nr_aviz_ICI == null || _data_aviz_ICI == null)) {
         _validator.addError( 1, "R19.2", "", _validator.fillParams("Trebuie sa aveti completat sau NUI (@0@) sau tripleta (seriaI (@1@), nr_aviz_ICI (@2@), data_aviz_ICI (@3@))", new Object[]{_NUI, _seriaI, _nr_aviz_ICI, _data_aviz_ICI}));
      }
      
      // R20 - tripleta trebuie sa fie unica
      if (_seriaI != null && _nr_aviz_ICI != null && _data_aviz_ICI != null) { 
         // The uniqueness key joins the raw texts with "|"; seriaI "AB" and nr_aviz_ICI "7" give
         // "AB|7|" followed by the date text. It is built only when all three parts are present.
         tripleta = _seriaI+"|"+_nr_aviz_ICI+"|"+_data_aviz_ICI;
         if (parinte._listaPerechiSeriaI.contains(tripleta)) {
            _validator.addError( 1, "R20", "ERR – nu puteti avea mai multe aparitii pentru tripleta (seriaI+nr_aviz_ICI+data_aviz_ICI)", _validator.fillParams("tripletul (seriaI (@0@), nr_aviz_ICI (@1@), data_aviz_ICI (@2@)) nu este unic", new Object[]{_seriaI, _nr_aviz_ICI, _data_aviz_ICI}));
         } else {
            parinte._listaPerechiSeriaI.add(tripleta);
         }
         
      }
      
      // R22.1
      if ( _seriaI != null && (_nr_aviz_ICI == null || _data_aviz_ICI == null ) ||
            _nr_aviz_ICI != null && (_seriaI == null || _data_aviz_ICI == null) ||
            _data_aviz_ICI != null && (_seriaI == null || _nr_aviz_ICI == null)) {
         // This fires when one or two parts of the triplet are set but not all three. For example,
         // seriaI and nr_aviz_ICI set with data_aviz_ICI missing makes the first clause true.
         _validator.addError( 1, "R22.1", "", _validator.fillParams("daca unul din elementele  tripletei (seriaI (@0@), nr_aviz_ICI (@1@), data_aviz_ICI (@2@)) este completat atunci toate elementele tripletei trebuie completate", new Object[]{_seriaI, _nr_aviz_ICI, _data_aviz_ICI}));
      }
      
      // exact una din sectiunile certif, IV, V, VI trebuie completata
      nrSectiuni = 0;
      
      // Each of the four sections is counted through one marker attribute: certif, stare_AMEF,
      // factor_AMEF or bifa_LA.
      if (_certif != null) nrSectiuni++;
      if (_stare_AMEF != null) nrSectiuni++;
      if (_factor_AMEF != null) nrSectiuni++;
      if (_bifa_LA != null) nrSectiuni++;
      
      if (nrSectiuni == 0) {
         _validator.addError( 1, "R28.1", "", "Trebuie sa completati pt. fiecare AMEF cel putin una din sectiunile: certif, IV (stare_AMEF), V (factor_AMEF), VI (Livrari/Achizitii)");
      } else if (nrSectiuni > 1) {
         _validator.addError( 1, "R28.1", "", "Trebuie sa completati pt. fiecare AMEF doar una din sectiunile: certif, IV (stare_AMEF), V (factor_AMEF), VI (Livrari/Achizitii)");
      } else if (_factor_AMEF != null) {
         // Section V requires the parent's parsed unit type to be 1.
         if (parinte._tip_unitate_f != 1) {
            _validator.addError( 1, "R33.1", "", "Sectiunea V nu poate fi completata decat de distribuitori autorizati");
         }
         
         // R33
         if (_bifa_cor != null || _seria_F != null || _nr_F !=null || _data_F != null || _cif_F != null || _den_F != null) {
            _validator.addError( 1, "R33", "", "Daca ati completat sectiunea V nu trebuie sa completati elemente din sectiunea VI");
         }
         
         // R34 doc_AMEF
         if (_doc_AMEF == null) {
            _validator.addError( 1, "R34", "", "In sectiunea V doc_AMEF trebuie completat");
         } else if ( _factor_AMEF_f == 5 && _doc_AMEF_f != 3) { 
            _validator.addError( 1, "R34.1", "", _validator.fillParams("In sectiunea V daca factor_AMEF = 5 atunci doc_AMEF (@0@) trebuie trebuie sa fie 3", new Object[]{_doc_AMEF}));
         }
         
         // R35
         if (_doc_AMEF_f == 3 && _doc_alte_AMEF == null) {
            _validator.addError( 1, "R35", "", "daca ati completat sectiunea V si daca doc_AMEF = 3 atunci doc_alte_AMEF trebuie completat");
         }
         
         // R36
         if (_factor_AMEF_f == 2 && _seria_doc == null) {
            _validator.addError( 1, "R36", "", "daca ati completat sectiunea V si daca factor_AMEF_f = 2 atunci seria_doc trebuie completata");
         }
         
         // R37
         if (_doc_AMEF_f != 3 && _nr_doc == null) {
            _validator.addError( 1, "R37", "", _validator.fillParams("In sectiunea V, daca doc_AMEF (@0@) este <> 3 atunci nr_doc trebuie completat", new Object[]{_doc_AMEF}));
         }
         
         // R38
         if (_data_doc == null) {
            _validator.addError( 1, "R38", "", "In sectiunea V data_doc trebuie completata");
         }
         
         // R40
         if (_cif_entit == null) {
            _validator.addError( 1, "R40", "", "In sectiunea V cif_entit trebuie completat");
         } else if (_factor_AMEF_f != 4 && _cif_entit.equals(parinte._cui)) {
            _validator.addError( 1, "R40.1", "", "daca ati completat sectiunea V si daca factor_AMEF_f <> 4 atunci cif_entit trebuie sa fie diferit de CUI-ul declarantului");
         }
         
         // R41 den_entit
         if (_den_entit == null) {
            _validator.addError( 1, "R41", "", "In sectiunea V den_entit trebuie completata");
         }
      
      } else if (_bifa_LA != null) {
         // R43 sectiunea VI
         if (_doc_AMEF != null || _doc_alte_AMEF!= null || _seria_doc != null || _nr_doc != null || _data_doc != null || _cif_entit != null || _den_entit != null) {
            _validator.addError( 1, "R43", "", "Daca ati completat sectiunea VI nu trebuie sa completati elemente din sectiunea V");
         }
         // R43
         if (_nr_F == null || _data_F == null || _cif_F == null || _den_F == null) {
            _validator.addError( 1, "R43", "", "Daca ati completat sectiunea VI atunci trebuie sa completati toate atributele nr_F, data_F, cif_F, den_F");
         }
      } else if (_stare_AMEF != null) {
         // R31.1. Daca ati completat sectiunea IV, nu trebuie sa completati elemente din sectiunea V
         if (_doc_AMEF != null || _doc_alte_AMEF!= null || _seria_doc != null || _nr_doc != null || _data_doc != null || _cif_entit != null || _den_entit != null) {
            _validator.addError( 1, "R31.1", "", "Daca ati completat sectiunea IV nu trebuie sa completati elemente din sectiunea V");
         }
         // R31.2. Daca ati completat sectiunea IV, nu trebuie sa completati elemente din sectiunea VI
         if (_bifa_cor != null || _seria_F!= null || _nr_F != null || _data_F != null || _cif_F != null || _den_F != null) {
            _validator.addError( 1, "R31.2", "", "Daca ati completat sectiunea IV nu trebuie sa completati elemente din sectiunea VI");
         }

      } else {
         
         // varianta doar certif  
         // R28.1
         if (_doc_AMEF != null || _doc_alte_AMEF!= null || _seria_doc != null || _nr_doc != null || _data_doc != null || _cif_entit != null || _den_entit != null) {
            _validator.addError( 1, "R28.1", "", "Daca doriti sa modificati certificatul digital nu trebuie sa completati elemente din sectiunea V");
         }
         
         // R28.2
         if (_bifa_cor != null || _seria_F!= null || _nr_F != null || _data_F != null || _cif_F != null || _den_F != null) {
            _validator.addError( 1, "R28.2", "", "Daca doriti sa modificati certificatul digital nu trebuie sa completati elemente din sectiunea VI");
         }
         
         // R28 pentru certificatul digital
         if (parinte._unicitateCertif.contains(_certif)) {
            // At most the first 50 characters appear in the message. A 60-character certificate
            // shows characters 0 to 49.
            _validator.addError( 1, "R28", "", _validator.fillParams("Atributul certif (@0@...) a mai fost declarat in aceasta declaratie", new Object[]{_certif.substring(0, Math.min(50, _certif.length()))}));
         }  else {
            parinte._unicitateCertif.add(_certif);
         } 
         
         // A null result means verification passed. Otherwise the returned Eroare carries a
         // friendly message, a list of detailed errors, or both.
         eroare = _verifyCertificate.verificare(_certif);
         
         if (eroare != null){
            
            // Without a friendly message, each detailed error is reported as R28.2 with the extra
            // argument 3 and is also logged. With a friendly message, only that message is
            // reported, as R28.1, and the detailed errors are just logged.
            if (eroare.getEroareFrumoasa() == null) {
               if (eroare.getEroriReale() != null) {
                  for (String erM : eroare.getEroriReale()) {
                     _validator.addError( 1, "R28.2", "", erM,3);
                 
                     // The log line carries the declaration id from the validator's info object,
                     // at level 2.
                     LogTrace.log("Erori certificat id="+Long.toString(_validator._info._decId)+": "+erM, 2);
                  }
               }
            }else {  
               _validator.addError( 1, "R28.1", "", eroare.getEroareFrumoasa());
               if (eroare.getEroriReale() != null) {
                  for (String erM : eroare.getEroriReale()) {
                     LogTrace.log("Erori certificat id="+Long.toString(_validator._info._decId)+": "+erM, 2);
                  }
               }
            }
            
         } else { 
            
            // eroare = null - nu am avut probeleme cu verificarea certificatului
            
            // pt lim 3900
            if (_certif.length() > 7800) {
               _certif2 = _certif.substring(7800);
               _certif1 = _certif.substring(3900, 7800);
               _certif = _certif.substring(0, 3900);
            } else if (_certif.length() > 3900) {
               _certif1 = _certif.substring(3900);
               _certif = _certif.substring(0, 3900);
            }
            
            // getCertBase64 is applied to the certificate the shared verifier exposes after the
            // verificare call above. This ties the result to that call having run first.
            _certifFinal = VerificareSemnatura.getCertBase64(_verifyCertificate.getX509Cert());
                
         }  
      }
      
      
   }

   public void initialization() {
      
      // The first instance to be initialized creates the shared verifier. Later instances reuse
      // it.
      if (_verifyCertificate == null) _verifyCertificate = new VerificareSemnatura();
      
      // Every field, including the parsed and flag values, is reset. Without this, values from the
      // previously validated element would leak into absent attributes and into the duplicate and
      // section checks.
      _certif1 = null;
      _certif2 = null;
      _certifFinal = null;
      _NUI = null;
      _NUI_f = 0;
      _NUI_ok = false;
      
      _seriaI = null;
      _seriaI_ok = false;
      
      _nr_aviz_ICI = null;
      _nr_aviz_ICI_ok = false;
      
      _data_aviz_ICI = null;
      _data_aviz_ICI_f = null;
      _data_aviz_ICI_ok = false;
      
      _certif = null;
      _certif_ok = false;
      
      _stare_AMEF = null;
      _stare_AMEF_f = 0;
      _stare_AMEF_ok = false;
      
      _factor_AMEF = null;
      _factor_AMEF_f = 0;
      _factor_AMEF_ok = false;
     
      _doc_AMEF = null;
      _doc_AMEF_f = 0;
      _doc_AMEF_ok = false;
      
      _doc_alte_AMEF = null;
      _doc_alte_AMEF_ok = false;
      
      _seria_doc = null;
      _seria_doc_ok = false;
      
      _nr_doc = null;
      _nr_doc_ok = false;
      
      _data_doc = null;
      _data_doc_f = null;
      _data_doc_ok = false;
      
      _cif_entit = null;
      _cif_entit_ok = false;
      
      _den_entit = null;
      _den_entit_ok = false;
      
      _bifa_LA = null;
      _bifa_LA_f  = 0;
      _bifa_LA_ok = false;
      
      _bifa_cor = null;
      _bifa_cor_f  = 0;
      _bifa_cor_ok = false;
      
      _seria_F = null;
      _seria_F_ok = false;
      
      _nr_F= null;
      _nr_F_ok = false;
      
      _data_F = null;
      _data_F_f = null;
      _data_F_ok = false;
      
      _cif_F = null;
      _cif_F_f  = 0;
      _cif_F_ok = false;
      
      _den_F = null;
      _den_F_ok = false;
      
   }
}
